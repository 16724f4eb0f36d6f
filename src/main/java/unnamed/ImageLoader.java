/*
 * Loads an image file through a reader chosen by the targetType string and keeps the reader's
 * metadata in fields for the getters. loadImage builds the reader and calls its load. On success
 * it copies size, model, CFA pattern, color info, histogram, grey flag, timestamp and other
 * values, then calls the reader's clear(). On failure it returns an Object[2] whose first slot is
 * false; that array comes either from the reader or is built here with a JTextArea message. After
 * a success it derives colorMode from colorInfo when none was given and returns {true, null}.
 * getFrameType maps the stored frame type to a standard tag.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;

import javax.swing.JTextArea;

/**
 * Fields persist between calls on the same instance and are only overwritten by the branch that
 * handles the current load.
 */
public class ImageLoader {

    private double width, height;
    private String model, cfaPattern, colorInfo, greyFlag, timestamp;
    private int[] histogram;
    /**
     * Set only by the TIFF, JPEG and PNG cases. Other cases leave the value from any earlier load
     * on this instance, and the same holds for comment.
     */
    private int bitDepth;
    /**
     * bayered and linear come from the FITS reader and are false after any other successful load.
     */
    private boolean bayered, loaded, linear;
    /**
     * frameType and colorMode are null after any non-FITS load until the colorMode step at the end
     * of loadImage, or getFrameType, fills them.
     */
    private String frameType, colorMode, comment;
    /**
     * Tone curves copied only from the FITS reader and released by clear().
     */
    private double[] redCurve, blueCurve;

    /**
     * targetType must be non-null, since equals is called on it. Fields are assigned only after a
     * success check, so after a failed call the getters still report the previous image.
     */
    public Object[] loadImage(File fileToOpen, String targetType) {

        Object[] imageLoaded = new Object[2];

        // The exact string unsupported image and any string that matches no case both give the
        // same false result with the same message.
        if (!targetType.equals("unsupported image")) {

            switch (targetType) {
                // Only this case takes curves, the bayer and linear flags, the loaded state, the
                // frame type and the color mode from its reader.
                case "FITS image" -> {
                    FitsReader imageReader = new FitsReader();
                    imageLoaded = imageReader.load(fileToOpen);

                    // The reader's array must hold a Boolean at index 0, or the unboxing here
                    // fails.
                    if ((Boolean) imageLoaded[0]) {

                        width = imageReader.getWidth();
                        height = imageReader.getHeight();
                        model = imageReader.getModel();
                        cfaPattern = imageReader.getCfaPattern();
                        colorInfo = imageReader.getColorInfo();
                        histogram = (imageReader.getHistogram());
                        greyFlag = imageReader.getGreyFlag();
                        timestamp = imageReader.getTimestamp();
                        redCurve = imageReader.getRedCurve();
                        blueCurve = imageReader.getBlueCurve();
                        bayered = imageReader.isBayered();
                        linear = imageReader.isLinear();
                        // isLoaded() on this class reports this value. No other case assigns it.
                        loaded = imageReader.isLoaded();
                        frameType = imageReader.getFrameType();
                        colorMode = imageReader.getColorMode();
                        // Every needed value is read before the reader's clear() call, and the
                        // reader reference is then dropped.
                        imageReader.clear();
                        imageReader = null;
                    } else {
                        imageReader.clear();
                        imageReader = null;
                        return imageLoaded;
                    }
                }
                case "TIFF image" -> {
                    TiffReader imageReader = new TiffReader();
                    // Unlike the other readers, the TIFF reader's load result is ignored, and
                    // success is read from isLoaded() instead.
                    imageReader.load(fileToOpen);

                    if (imageReader.isLoaded()) {
                        width = imageReader.getWidth();
                        height = imageReader.getHeight();
                        model = imageReader.getModel();
                        cfaPattern = imageReader.getCfaPattern();
                        colorInfo = imageReader.getColorInfo();
                        histogram = (imageReader.getHistogram());
                        greyFlag = imageReader.getGreyFlag();
                        timestamp = imageReader.getTimestamp();
                        bitDepth = imageReader.getBitDepth();
                        comment = imageReader.getComment();
                        // TIFF, raw, JPEG and PNG loads supply no bayer, linear, frame type or
                        // color mode data, so these are reset to false or null in each of those
                        // branches.
                        bayered = false;
                        linear = false;
                        frameType = null;
                        colorMode = null;
                        imageReader.clear();
                        imageReader = null;
                    } else {
                        JTextArea textArea = new JTextArea();
                        textArea.append("This TIFF file is unsupported or locked by another process." + System.lineSeparator()
                                + System.lineSeparator()
                                + "Please send it to support@imaging.example if loading keeps failing.");
                        // This array is built here rather than taken from the reader, so its
                        // second slot is always a JTextArea.
                        imageLoaded[0] = false;
                        imageLoaded[1] = textArea;
                        return imageLoaded;
                    }
                }
                case "Canon CR2 image" -> {
                    // TalbeVik.useRawReader picks the shared RawReader over the format-specific
                    // reader for this case and the next one.
                    if (TalbeVik.useRawReader) {
                        RawReader imageReader = new RawReader();
                        imageLoaded = imageReader.load(fileToOpen);

                        if ((Boolean) imageLoaded[0]) {
                            width = imageReader.getWidth();
                            height = imageReader.getHeight();
                            model = imageReader.getModel();
                            cfaPattern = imageReader.getCfaPattern();
                            colorInfo = imageReader.getColorInfo();
                            histogram = (imageReader.getHistogram());
                            greyFlag = imageReader.getGreyFlag();
                            timestamp = imageReader.getTimestamp();
                            bayered = false;
                            linear = false;
                            frameType = null;
                            colorMode = null;
                            imageReader.clear();
                            imageReader = null;
                        } else {
                            imageReader.clear();
                            imageReader = null;
                            return imageLoaded;
                        }
                    } else {
                        // Same copy-then-clear sequence as the RawReader path; only the reader
                        // type differs.
                        CanonCr2Reader imageReader = new CanonCr2Reader();
                        imageLoaded = imageReader.load(fileToOpen);

                        if ((Boolean) imageLoaded[0]) {
                            width = imageReader.getWidth();
                            height = imageReader.getHeight();
                            model = imageReader.getModel();
                            cfaPattern = imageReader.getCfaPattern();
                            colorInfo = imageReader.getColorInfo();
                            histogram = (imageReader.getHistogram());
                            greyFlag = imageReader.getGreyFlag();
                            timestamp = imageReader.getTimestamp();
                            bayered = false;
                            linear = false;
                            frameType = null;
                            colorMode = null;
                            imageReader.clear();
                            imageReader = null;
                        } else {
                            imageReader.clear();
                            imageReader = null;
                            return imageLoaded;
                        }
                    }
                }
                case "Nikon NEF image" -> {
                    if (TalbeVik.useRawReader) {
                        RawReader imageReader = new RawReader();
                        imageLoaded = imageReader.load(fileToOpen);
                        // This path tests success before copying, while the format-specific path
                        // below returns early on failure; both end in the same state.
                        if ((Boolean) imageLoaded[0]) {
                            width = imageReader.getWidth();
                            height = imageReader.getHeight();
                            model = imageReader.getModel();
                            cfaPattern = imageReader.getCfaPattern();
                            colorInfo = imageReader.getColorInfo();
                            histogram = (imageReader.getHistogram());
                            greyFlag = imageReader.getGreyFlag();
                            timestamp = imageReader.getTimestamp();
                            bayered = false;
                            linear = false;
                            frameType = null;
                            colorMode = null;
                            imageReader.clear();
                            imageReader = null;
                        } else {
                            imageReader.clear();
                            imageReader = null;
                            return imageLoaded;
                        }
                    } else {
                        NikonNefReader imageReader = new NikonNefReader();
                        // A failed load returns the reader's own result. The JPEG and PNG branches
                        // do the same.
                        imageLoaded = imageReader.load(fileToOpen);
                        if (!(Boolean) imageLoaded[0]) {
                            imageReader.clear();
                            imageReader = null;
                            return imageLoaded;
                        }
                        width = imageReader.getWidth();
                        height = imageReader.getHeight();
                        model = imageReader.getModel();
                        cfaPattern = imageReader.getCfaPattern();
                        colorInfo = imageReader.getColorInfo();
                        histogram = (imageReader.getHistogram());
                        greyFlag = imageReader.getGreyFlag();
                        timestamp = imageReader.getTimestamp();
                        bayered = false;
                        linear = false;
                        frameType = null;
                        colorMode = null;
                        imageReader.clear();
                        imageReader = null;
                    }
                }
                // All these raw formats share one RawReader path with no format-specific option.
                case "Sony ARW image", "Adobe DNG image", "Canon CR3 image", "Pentax PEF image", "Olympus ORF image",
                     "Leica RWL image", "Panasonic RW2 image", "Hasselblad FFF image", "Hasselblad 3FR image",
                     "RAW image", "Fujifilm RAF image" -> {
                    RawReader imageReader = new RawReader();
                    imageLoaded = imageReader.load(fileToOpen);

                    if ((Boolean) imageLoaded[0]) {
                        width = imageReader.getWidth();
                        height = imageReader.getHeight();
                        model = imageReader.getModel();
                        cfaPattern = imageReader.getCfaPattern();
                        colorInfo = imageReader.getColorInfo();
                        histogram = (imageReader.getHistogram());
                        greyFlag = imageReader.getGreyFlag();
                        timestamp = imageReader.getTimestamp();
                        bayered = false;
                        linear = false;
                        frameType = null;
                        colorMode = null;
                        imageReader.clear();
                        imageReader = null;
                    } else {
                        imageReader.clear();
                        imageReader = null;
                        return imageLoaded;
                    }
                }
                case "JPEG image" -> {
                    JpegReader imageReader = new JpegReader();
                    imageLoaded = imageReader.load(fileToOpen);
                    if (!(Boolean) imageLoaded[0]) {
                        imageReader.clear();
                        imageReader = null;
                        return imageLoaded;
                    }
                    // Reached only when load reported success, so every value comes from a loaded
                    // reader.
                    width = imageReader.getWidth();
                    height = imageReader.getHeight();
                    model = imageReader.getModel();
                    cfaPattern = imageReader.getCfaPattern();
                    colorInfo = imageReader.getColorInfo();
                    histogram = (imageReader.getHistogram());
                    greyFlag = imageReader.getGreyFlag();
                    timestamp = imageReader.getTimestamp();
                    // JPEG and PNG, like TIFF, also supply bitDepth and comment.
                    bitDepth = imageReader.getBitDepth();
                    comment = imageReader.getComment();
                    bayered = false;
                    linear = false;
                    frameType = null;
                    colorMode = null;
                    imageReader.clear();
                    imageReader = null;
                }
                case "PNG image" -> {
                    PngReader imageReader = new PngReader();
                    imageLoaded = imageReader.load(fileToOpen);
                    if (!(Boolean) imageLoaded[0]) {
                        imageReader.clear();
                        imageReader = null;
                        return imageLoaded;
                    }
                    width = imageReader.getWidth();
                    height = imageReader.getHeight();
                    model = imageReader.getModel();
                    cfaPattern = imageReader.getCfaPattern();
                    colorInfo = imageReader.getColorInfo();
                    histogram = (imageReader.getHistogram());
                    greyFlag = imageReader.getGreyFlag();
                    timestamp = imageReader.getTimestamp();
                    bitDepth = imageReader.getBitDepth();
                    comment = imageReader.getComment();
                    bayered = false;
                    linear = false;
                    frameType = null;
                    colorMode = null;
                    imageReader.clear();
                    imageReader = null;
                }
                // Case labels are matched exactly, so a string that differs only in case or
                // spacing ends up here.
                default -> {
                    JTextArea textArea = new JTextArea();
                    textArea.append("This file type is unsupported or locked by another process");
                    imageLoaded[0] = false;
                    imageLoaded[1] = textArea;
                    return imageLoaded;
                }
            }

        } else {
            JTextArea textArea = new JTextArea();
            textArea.append("This file type is unsupported or locked by another process");
            imageLoaded[0] = false;
            imageLoaded[1] = textArea;
            return imageLoaded;
        }

        // in case colorMode wasn't set by the reader, set it from the color model
        if (colorMode == null) {
            // Only successful loads reach this step, since every failure path returned above.
            // colorInfo must be non-null here, and so must greyFlag when colorInfo contains GRAY,
            // or a NullPointerException escapes.
            if (colorInfo.contains("GRAY")) {
                // Grey data flagged no stays MONO. Any other flag treats the image as RGB and
                // rewrites colorInfo, so 8-bit GRAY becomes 8-bit RGB and any text after GRAY is
                // dropped.
                if (greyFlag.equals("no")) {
                    colorMode = "MONO";
                } else {
                    colorMode = "RGB";
                    colorInfo = colorInfo.substring(0, colorInfo.indexOf("GRAY")) + "RGB";
                }
            } else if (colorInfo.contains("sRGB") | colorInfo.contains("sRGB") | colorInfo.contains("Adobe RGB") | colorInfo.contains("RGB")) {
                // Every test in the condition above matches any colorInfo containing RGB, so such
                // strings give RGB and all others give UNKNOWN.
                colorMode = "RGB";
            } else {
                colorMode = "UNKNOWN";
            }
        }

        // A fresh array replaces the reader's, so a success returns {true, null} whatever the
        // reader placed in its array.
        imageLoaded = new Object[2];
        imageLoaded[0] = true;

        return imageLoaded;
    }

    /**
     * The getters return the values from the last successful load, or from the one before it after
     * a failed call.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public String getColorInfo() {
        return colorInfo;
    }

    public int[] getHistogram() {
        return histogram;
    }

    public double getWidth() {
        return width;
    }

    public String getComment() {
        return comment;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public double getHeight() {
        return height;
    }

    public String getModel() {
        return model;
    }

    public String getGreyFlag() {
        return greyFlag;
    }

    public String getCfaPattern() {
        return cfaPattern;
    }

    /**
     * Boxed from the primitive field, so this never returns null.
     */
    public Boolean isBayered() {
        return bayered;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Boolean isLinear() {
        return linear;
    }

    public String getColorMode() {
        return colorMode;
    }

    /**
     * Rewrites the stored frameType through the parallel arrays TalbeVik.frameTypeNames and
     * TalbeVik.standardFrameTypes: a name at index i becomes the standard tag at the same index.
     * The loop does not stop at a match, so later entries are compared with the new value. A null
     * frameType, as after every non-FITS load, is stored and returned as frameTypeNotFound.
     * Because the field is overwritten, each call works on the result of the previous one.
     */
    public String getFrameType() {

        if (frameType != null) {
            for (int i = 0; i < TalbeVik.frameTypeNames.length; i++) {
                if (frameType.equals(TalbeVik.frameTypeNames[i])) {
                    frameType = TalbeVik.standardFrameTypes[i]; // set standard frame tag
                }
            }
        } else {
            frameType = "frameTypeNotFound";
        }

        return frameType;
    }

    /**
     * Drops the string and array references but keeps width, height, bitDepth, the flags,
     * frameType, colorMode and comment.
     */
    public void clear() {
        model = null;
        cfaPattern = null;
        colorInfo = null;
        histogram = null;
        greyFlag = null;
        timestamp = null;
        redCurve = null;
        blueCurve = null;
    }
}
