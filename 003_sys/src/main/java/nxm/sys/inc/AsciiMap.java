package nxm.sys.inc;

/** Marks a class that maps names to ASCII text (no members). */
public interface AsciiMap {
}
