package nxm.sys.libg;

/** Pixel work area. */
public class Pix {
	/**
	 * 1024 points per polyline chunk; Layer.draw splits longer traces.
	 */
	public int[] x = new int[1024];
	public int[] y = new int[1024];
}
