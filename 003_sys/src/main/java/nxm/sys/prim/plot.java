package nxm.sys.prim;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.CsvFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libg.Layer;
import nxm.sys.libg.MJFrame;
import nxm.sys.libg.MPlot;

/**
 * Plots a file (a name ending in .csv is a CSV file) in a window until the window is closed, with
 * the layer the file chooses or the one named by /LAYER=1D|2D|MULTI|T5|XY|TV.
 */
public class plot extends Primitive {

	private static final Table LAYERS = new Table("{1D=nxm.sys.libg.Layer1D,2D=nxm.sys.libg.Layer2D,MULTI=nxm.sys.libg.LayerMulti,"
		+ "T5=nxm.sys.libg.LayerT5,XY=nxm.sys.libg.LayerXY,TV=nxm.ice.libg.LayerTV}");
	/** The plot and its layer. */
	public MPlot MP;
	public Layer layer;
	private PlotFile pf;
	private MJFrame frame;

	@Override
	public int open() {
		String name = MA.getS("IN"), lt = MA.getU("/LAYER","");
		// The .csv test ignores case.
		if (name.toLowerCase().endsWith(".csv")) {
			CsvFile c = new CsvFile(M,name);
			if (!c.open(1)) M.error("Cannot read "+name);
			pf = c;
		} else {
			DataFile df = MA.getDataFile("IN");
			df.open();
			pf = df;
		}
		// A /LAYER value must be a key of LAYERS; anything else is an error before any class is
		// made.
		if (lt.length() > 0 && LAYERS.getS(lt) == null) M.error("Unknown layer "+lt);
		// /LAYER overrides the layer chosen by the file.
		layer = (lt.length() > 0) ? (Layer)Shell.getInstanceForClassName(LAYERS.getS(lt)) : pf.getLayer();
		if (layer == null) M.error("No plot layer for "+name);
		MP = new MPlot(layer,pf,MA);
		frame = new MJFrame(name);
		frame.add(MP.panel);
		frame.pack();
		frame.display(1);
		return 0;
	}

	@Override
	public int process() { return frame.isDisplayable() ? -1 : 9; }

	@Override
	public int close() {
		if (frame != null) frame.dispose();
		// The file is closed through BaseFile.
		if (pf != null) ((BaseFile)pf).close();
		return 0;
	}
}
