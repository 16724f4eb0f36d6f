package unnamed;

import talbeVik.TalbeVik;

/** Registration settings; the demosaic algorithms for Bayer and X-Trans frames follow TalbeVik.interpolationCombo. */
public class Registration {

	public static String demosaicAlgorithm = TalbeVik.interpolations[0], xTransDemosaic = TalbeVik.interpolations[0];
}
