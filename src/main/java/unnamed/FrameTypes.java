package unnamed;

import talbeVik.TalbeVik;

/** Frame-type labels named outside TalbeVik.frameTypes; each is one of its entries. */
public class FrameTypes {

	public static final String calibratedLightFrame = TalbeVik.frameTypes[11];
}
