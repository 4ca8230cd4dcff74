package nxm.sys.inc;

import nxm.sys.libg.Layer;

/** A file that can be plotted. */
public interface PlotFile {
	/** Default plot layer for this file. */
	Layer getLayer();
	/** Number of elements (frames for framed files). */
	double getSize();
	/** Abscissa of element 0. */
	double getXStart();
	/** Abscissa step per element. */
	double getXDelta();
	/** Current element position. */
	double seek();
}
