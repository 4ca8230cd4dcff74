package nxm.sys.libg;

/** Plot layer "2D" (drawn by the base Layer). */
public class Layer2D extends Layer {
	/**
	 * Adds only the type name.
	 */
	public Layer2D() { super("2D"); }
}
