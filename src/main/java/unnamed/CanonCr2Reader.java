package unnamed;

/**
 * Reads a Canon CR2 file through LibRaw's tools as RawReader does; ImageLoader takes it when the bundled
 * native converter is not loaded.
 */
public class CanonCr2Reader extends RawReader {
}
