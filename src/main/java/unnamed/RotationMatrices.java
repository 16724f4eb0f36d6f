package unnamed;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.geometry.euclidean.threed.RotationConvention;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

/**
 * Rotation parameters to 3×3 rotation matrices and back. The parameters are a rotation vector:
 * the axis, scaled by the angle in radians.
 */
public class RotationMatrices {

	public static double[][] toMatrix(final double[] parameters) {
		double angle = Math.sqrt(parameters[0] * parameters[0] + parameters[1] * parameters[1] + parameters[2] * parameters[2]);
		if (angle == 0.0) {
			return ArrayUtils.identity(3);
		}
		return new Rotation(new Vector3D(parameters), angle, RotationConvention.VECTOR_OPERATOR).getMatrix();
	}

	static double[] toParameters(final double[][] matrix) {
		Rotation rotation = new Rotation(matrix, 1e-6);
		return rotation.getAxis(RotationConvention.VECTOR_OPERATOR).scalarMultiply(rotation.getAngle()).toArray();
	}
}
