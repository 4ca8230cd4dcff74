package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.CsvFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;

/**
 * A plot layer: the data of one file drawn in an MPlot. This base draws the samples of its file as
 * lines (one per column of a CSV file or record file, the real parts of other files), so a layer
 * without code of its own plots that way.
 */
public class Layer {

	/**
	 * Line k of a layer is drawn in COLORS[(color+k) % 6], so traces beyond six reuse the colours.
	 */
	private static final Color[] COLORS = { Color.blue, Color.red, Color.green.darker(), Color.magenta, Color.orange, Color.cyan.darker() };
	/** Layer type name, e.g. "1D" or "TV". */
	protected String type;
	public MPlot MP;
	public PlotFile pf;
	public Data data;
	protected int a1, a2, line, ndata, color, frame, nframes;
	protected double fseek, fx1, fx2, fy1, fy2, x1, x2, y1, y2, xdelta = 1, xstart;
	protected boolean isDone, isPaged, isReset, needRefresh, realtime;
	/** Samples read by getData, one row per line drawn. */
	private double[][] trace = new double[0][0];

	public Layer (String type) { this.type = type; }

	/** Draws the layer; flag 2 = incremental. */
	public void draw (int flag) {
		needRefresh = false;
		Pix p = MP.pix;
		// One polyline per trace; a trace with ndata 0 draws nothing.
		for (int k = 0; k < trace.length; k++) {
			MP.setColor(COLORS[(color+k)%COLORS.length]);
			for (int i = 0, j = 0; i < ndata; i++) {
				p.x[j] = (int)(MP.mxx*(xstart+i*xdelta)+MP.mxb);
				p.y[j] = (int)(MP.myy*trace[k][i]+MP.myb);
				// Points are sent in chunks of the Pix size. A chunk is flushed when the buffer is
				// full or at the last sample.
				if (++j == p.x.length || i == ndata-1) {
					MP.drawPixels(p.x,p.y,j,line);
					// The last point is carried to slot 0 so the next chunk joins the previous
					// one. With 1024 slots, sample 1023 ends one chunk and starts the next.
					p.x[0] = p.x[j-1]; p.y[0] = p.y[j-1]; j = 1;
				}
			}
		}
	}

	/** Full range of the file: fx1, fx2, fy1, fy2. */
	public void findFullRange() {
		findRange();
		fx1 = x1; fx2 = x2; fy1 = y1; fy2 = y2;
	}

	/** Range of the data held: x1, x2, y1, y2. */
	public void findRange() {
		// For example, xstart 0, xdelta 0.5 and ndata 5 give x 0..2. With no data, x2 = x1 =
		// xstart.
		x1 = xstart; x2 = xstart + Math.max(ndata-1,0)*xdelta;
		y1 = Double.MAX_VALUE; y2 = -Double.MAX_VALUE;
		for (double[] t : trace) for (int i = 0; i < ndata; i++) { y1 = Math.min(y1,t[i]); y2 = Math.max(y2,t[i]); }
		// With no samples the y range stays inverted; it is set to 0..0 here and widened by
		// MPlot.useRange.
		if (y1 > y2) y1 = y2 = 0;
	}

	/** Reads the whole file once: 0 ok. */
	public int getData (int flag) {
		// The file is read once; isDone stops later calls from reading again.
		if (isDone || pf == null) return 0;
		int n = (int)pf.getSize();
		if (pf instanceof CsvFile) {
			CsvFile c = (CsvFile)pf;
			trace = new double[c.getNames().length][n];
			for (int k = 0; k < trace.length; k++) for (int i = 0; i < n; i++) trace[k][i] = c.getValue(i,k);
		} else if (((DataFile)pf).getTypeCodeClass() == 3 || ((DataFile)pf).getTypeCodeClass() == 6) {
			DataFile df = (DataFile)pf;
			String[] keys = (n > 0) ? df.getDataTable(0).getKeys() : new String[0];
			trace = new double[keys.length][n];
			for (int i = 0; i < n; i++) {
				Table t = df.getDataTable(i);
				for (int k = 0; k < keys.length; k++) trace[k][i] = (t.get(keys[k]) instanceof Number) ? ((Number)t.get(keys[k])).doubleValue() : 0;
			}
		} else {
			DataFile df = (DataFile)pf;
			setData(df.getDataBuffer(n));
			// A negative read result is taken as 0 samples. The count read times getFrameSize
			// gives the values held.
			n = Math.max(df.read(data,n),0) * df.getFrameSize();
			trace = new double[1][n];
			// Only the first value of each element (stride spa) is kept.
			for (int i = 0; i < n; i++) trace[0][i] = data.getD(i*data.spa);
		}
		ndata = n;
		isDone = true;
		return 0;
	}

	/** Readout text at a cursor position (none here). */
	public String getReadOut (Position p) { return ""; }

	/** Asks for a redraw. */
	public void refresh() {
		// Only marks the layer and repaints; the data is not read again.
		needRefresh = true;
		if (MP != null) MP.panel.repaint();
	}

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
