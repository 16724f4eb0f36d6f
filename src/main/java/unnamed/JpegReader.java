package unnamed;

/**
 * Reads a JPEG file through ImageIO as TiffReader does, with the camera's EXIF tags.
 */
public class JpegReader extends TiffReader {
}
