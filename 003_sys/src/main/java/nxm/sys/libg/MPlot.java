package nxm.sys.libg;

import java.awt.Component;
import java.awt.Graphics;

/** The plot a layer belongs to (its drawing comes with the plot). */
public class MPlot {
	public static final double LONGITUDE_RANGE = 360, LONGITUDE_DEFAULT_MIN = -180, LONGITUDE_DEFAULT_MAX = 180;
	public static final double LATITUDE_RANGE = 180, LATITUDE_DEFAULT_MIN = -90, LATITUDE_DEFAULT_MAX = 90;
	public Graphics gc;
	public Component panel;
	public Pix pix = new Pix();
	public boolean is2D;
	public int ix1, ix2, ix21, iy1, iy2, iy21, view;
	public double mxb, mxx, myb, myy, rx2;
}
