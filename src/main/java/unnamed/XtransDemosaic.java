package unnamed;

/** The clamp the double bilinear X-Trans worker calls under this name. */
class XtransDemosaic {

	static double clamp(double value, double max) {
		return DemosaicState.clamp(value, max);
	}
}
