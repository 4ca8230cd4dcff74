package nxm.sys.libg;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;

/**
 * A plot layer: the data of one file drawn in an MPlot. Here only its state and hooks; the plot
 * gives them their drawing.
 */
public class Layer {

	/** Layer type name, e.g. "1D" or "TV". */
	protected String type;
	public MPlot MP;
	public PlotFile pf;
	public Data data;
	protected int a1, a2, line, ndata, color, frame, nframes;
	protected double fseek, fx1, fx2, fy1, fy2, x1, x2, y1, y2, xdelta = 1, xstart;
	protected boolean isDone, isPaged, isReset, needRefresh, realtime;

	public Layer (String type) { this.type = type; }

	/** Draws the layer; flag 2 = incremental. */
	public void draw (int flag) { }

	/** Full range of the file: fx1, fx2, fy1, fy2. */
	public void findFullRange() { }

	/** Range of the data held: x1, x2, y1, y2. */
	public void findRange() { }

	/** Reads new data: 0 ok, 2 more pages, -1 stream ended. */
	public int getData (int flag) { return 0; }

	/** Readout text at a cursor position. */
	public String getReadOut (Position p) { return ""; }

	/** Asks for a redraw. */
	public void refresh() { needRefresh = true; }

	public void setColor (int c) { color = c; }

	public void setData (Data d) { data = d; }

	/** Base setup for a file. */
	public void setFile (PlotFile f) {
		pf = f;
		setXAxis(f.getXStart(),f.getXDelta());
	}

	/** Called by the plot; true when the file is accepted. */
	public boolean setFile (PlotFile f, Table options, Args args) {
		setFile(f);
		return true;
	}

	/** Elements per frame or page. */
	public void setFrame (int n) { frame = n; }

	/** Number of frames. */
	public void setSize (int n) { nframes = n; }

	public void setXAxis (double start, double delta) { xstart = start; xdelta = delta; }

	public void setXStart (double start) { xstart = start; }

	public void setYAxis (double y1, double y2) { this.y1 = y1; this.y2 = y2; }
}
