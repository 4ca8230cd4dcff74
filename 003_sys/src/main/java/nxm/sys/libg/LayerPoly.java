package nxm.sys.libg;

/** Plot layer "POLY" of polygon files (types 1998, 1999). */
public class LayerPoly extends Layer {
	/** Points per polygon element. */
	protected int npts;
	/**
	 * Adds the type name and the points per element.
	 */
	public LayerPoly (int npts) { super("POLY"); this.npts = npts; }
}
