package unnamed;

/** The clamp the float bilinear X-Trans worker calls under this name. */
class XTransBuffer_ {

	static float clamp(double value, double max) {
		return (float) DemosaicState.clamp(value, max);
	}
}
