package nxm.sys.libg;

/** Plot layer "XY" (drawn by the base Layer). */
public class LayerXY extends Layer {
	public LayerXY() { super("XY"); }
}
