package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Position;

/**
 * A plot of one layer on a Swing panel: x grows to the right, y upwards; pixel = mxx*x + mxb and
 * myy*y + myb. The cursor readout is shown under the plot; a click goes to a LayerT5.
 */
public class MPlot {
	/**
	 * Longitude span and default bounds, in degrees.
	 */
	public static final double LONGITUDE_RANGE = 360, LONGITUDE_DEFAULT_MIN = -180, LONGITUDE_DEFAULT_MAX = 180;
	/**
	 * Latitude span and default bounds, in degrees.
	 */
	public static final double LATITUDE_RANGE = 180, LATITUDE_DEFAULT_MIN = -90, LATITUDE_DEFAULT_MAX = 90;
	public Graphics gc;
	public final Component panel;
	public Pix pix = new Pix();
	public Theme theme = new Theme();
	public Viewer viewer = new Viewer();
	public boolean is2D = true;
	/** Pixel box; view mode (13 hides points that do not convert, 14 wraps longitude). */
	public int ix1, ix2, ix21, iy1, iy2, iy21, view;
	public double mxb, mxx, myb, myy, rx2;
	private final Layer layer;
	private double x1, x2, y1, y2, rx1, ry1, ry2;
	private int options;
	private String readout = "";

	/** Colour theme. */
	public static class Theme {
		public Color cbg = Color.white;
	}

	/** Converts world coordinates to pixels. */
	public class Viewer {
		/** Converts n (x,y,z) triples at off, stride apart, into p; returns the number converted. */
		public int rwc2pix (double[] c, int off, int stride, int n, Pix p) {
			for (int k = 0; k < n; k++, off += stride) {
				// x and y are taken at off and off+1; z is skipped.
				p.x[k] = (int)(mxx*c[off]+mxb);
				p.y[k] = (int)(myy*c[off+1]+myb);
			}
			// Every triple is converted; the count is always n.
			return n;
		}
	}

	/** A plot of the layer for the file: the layer takes the file and reads its first data. */
	public MPlot (Layer layer, PlotFile pf, Args MA) {
		this.layer = layer;
		// Set before setFile so the layer can reach this plot while taking the file.
		layer.MP = this;
		panel = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent (Graphics g) { super.paintComponent(g); plot(g); }
		};
		panel.setPreferredSize(new Dimension(800,500));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved (MouseEvent e) {
				Position p = new Position();
				// Inverse of the pixel mapping, so the readout is in data units.
				p.x = (e.getX()-mxb)/mxx;
				p.y = (e.getY()-myb)/myy;
				readout = String.format("x=%.6g y=%.6g", p.x, p.y) + layer.getReadOut(p);
				panel.repaint();
			}
			@Override
			public void mouseClicked (MouseEvent e) {
				if (layer instanceof LayerT5) ((LayerT5)layer).click(e.getX(),e.getY());
			}
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		// A rejected file ends construction with an exception.
		if (!layer.setFile(pf,null,MA)) throw new MidasException("The layer does not accept "+pf);
		layer.isReset = true;
		// Scales exist before the first read. The second scale fits the range of the data just
		// read.
		scale();
		layer.getData(0);
		scale();
	}

	/** Range and scales from the layer's range. */
	private void scale() {
		layer.findRange();
		findRange();
		useRange();
		setup();
	}

	private void plot (Graphics g) {
		gc = g;
		// Rescaled on each paint so panel resizes are followed.
		scale();
		g.setColor(theme.cbg);
		g.fillRect(ix1,iy1,ix21,iy21);
		// Width and height +1 so points on the right and bottom edges are not clipped.
		g.setClip(ix1,iy1,ix21+1,iy21+1);
		layer.draw(0);
		g.setClip(null);
		g.setColor(Color.black);
		g.drawRect(ix1,iy1,ix21,iy21);
		g.drawString(String.format("%.6g",rx1),ix1,iy2+15);
		g.drawString(String.format("%.6g",rx2),ix2-60,iy2+15);
		g.drawString(String.format("%.4g",ry2),2,iy1+10);
		g.drawString(String.format("%.4g",ry1),2,iy2);
		g.drawString(readout,ix1,iy2+32);
	}

	/** Draws n pixel points joined by lines. */
	public void drawPixels (int[] x, int[] y, int n, int line) {
		gc.drawPolyline(x,y,n);
	}

	/** Recomputes the plot range from the layer's range. */
	public void findRange() {
		x1 = layer.x1; x2 = layer.x2; y1 = layer.y1; y2 = layer.y2;
	}

	/** Option bit (8 = black background); none is set. */
	public boolean getOption (int bit) { return (options & bit) != 0; }

	public void setColor (Color c) { gc.setColor(c); }

	/** Scales of the pixel box for the view range. */
	public void setup() {
		// Before layout the panel size is 0; the 800x500 preferred size is used then.
		int w = (panel.getWidth() > 0) ? panel.getWidth() : 800, h = (panel.getHeight() > 0) ? panel.getHeight() : 500;
		// Margins: 70 px on the left for y labels, 40 px below for x labels and the readout.
		ix1 = 70; ix2 = w-20; iy1 = 10; iy2 = h-40;
		ix21 = ix2-ix1; iy21 = iy2-iy1;
		// For example, rx 0..10 with w 800 gives ix21 710, mxx 71 and mxb 70.
		mxx = ix21/(rx2-rx1); mxb = ix1-mxx*rx1;
		// myy is negative so that ry1 maps to iy2 (bottom) and y grows upwards.
		myy = -iy21/(ry2-ry1); myb = iy2-myy*ry1;
	}

	/** Takes the plot range as the view (an empty range is widened by 1). */
	public void useRange() {
		// The widening by 1 keeps setup from dividing by zero.
		rx1 = x1; rx2 = (x2 > x1) ? x2 : x1+1;
		ry1 = y1; ry2 = (y2 > y1) ? y2 : y1+1;
	}
}
