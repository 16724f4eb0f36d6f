package unnamed;

/**
 * Reads a Nikon NEF file through LibRaw's tools as RawReader does; ImageLoader takes it when the bundled
 * native converter is not loaded.
 */
public class NikonNefReader extends RawReader {
}
