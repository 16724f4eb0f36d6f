package unnamed;

/**
 * Reads a PNG file (8 or 16 bits, grey or colour) through ImageIO as TiffReader does.
 */
public class PngReader extends TiffReader {
}
