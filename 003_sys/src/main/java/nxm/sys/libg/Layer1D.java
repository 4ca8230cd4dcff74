package nxm.sys.libg;

/** Plot layer "1D" (drawn by the base Layer). */
public class Layer1D extends Layer {
	/**
	 * Adds only the type name.
	 */
	public Layer1D() { super("1D"); }
}
