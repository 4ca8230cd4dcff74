package nxm.sys.libg;

/** Plot layer "MULTI" (drawn by the base Layer). */
public class LayerMulti extends Layer {
	/**
	 * Adds only the type name.
	 */
	public LayerMulti() { super("MULTI"); }
}
