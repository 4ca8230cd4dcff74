package nxm.sys.lib;

import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerMulti;

/** 
 * Plot-related API exposed for {@link CsvFile}.
 */
interface CsvFileModSwapInterface extends PlotFile {
	
	    //--------------------------
	    // DEFAULT METHODS
	    //--------------------------
		
		// CSV files are always plotted as a multi-column layer
	   @Override
	    default Layer getLayer() {
	    	// A new layer is created on every call. Nothing is shared between plots.
	    	return new LayerMulti();
	    }
}
