package nxm.sys.libg;

/** A control holding one value. */
public class GValue extends GWidget {
	/**
	 * Adds nothing to GWidget; the type alone marks a single-value control.
	 */
	public GValue(String label, String value, int flags) { super(label, value, flags); }
}
