/*
 * Chooses the default plot layer for a data file. getLayer() passes plot type 0 to getLayer(int),
 * which decides from the file type, its type-code class, whether it is a single non-stream frame,
 * and the plot type. Implementers supply getTypeCodeClass and findRec along with the getType,
 * getSize and isStream the choice uses.
 */
package nxm.sys.lib;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.LimitedFutureSupport;
import nxm.sys.inc.PlotFileNH;
import nxm.sys.libg.Layer;
import nxm.sys.libg.Layer1D;
import nxm.sys.libg.Layer2D;
import nxm.sys.libg.LayerMulti;
import nxm.sys.libg.LayerPoly;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.LayerXY;

/** 
 * Plot-related API exposed for {@link DataFile}.
 */
@SuppressWarnings("javadoc")
interface DataFileModSwapInterface extends PlotFileNH
{
    
    //--------------------------
    // LAYER METHOD(s)
    //--------------------------
    /** Return the Layer for the default plot type. */
    @Override
    @LimitedFutureSupport("plot now uses a registry to find the appropriate getLayer method, rather than accessing a PlotFile instance method")
    default Layer getLayer()
    {
    		return getLayer(0);
    }
    
    /** Return the Layer matching the file type and the given plot type. */
    @Deprecated
    @InternalUseOnly    
    default Layer getLayer(int plotType)
    {
    	// Types 1998 and 1999 return a polygon layer before any other check.
    	switch (this.getType())
    	{
    	case 1998:
    		return new LayerPoly (8);
    	case 1999:
    		return new LayerPoly (8);
    	}
    	
    	// For class 2, a single frame or a line plot gives Layer1D, otherwise Layer2D; plot type 5
    	// on a 100-frame file gives Layer1D.
    	boolean oneFrame = (this.getSize() == 1) && !this.isStream();
    	// plot types 1, 5 and 6 draw lines rather than rasters
    	boolean isLinePlot = plotType == 1 
    			|| plotType == 5
    			|| plotType == 6; 
    	
    	Layer layer = null;
    	
    	switch (this.getTypeCodeClass())
    	{
    	case 1:
    		layer = new Layer1D();
    		break;
    	case 2:
    		if (oneFrame || isLinePlot)
    			layer = new Layer1D();
    		else
    			layer = new Layer2D();
    		break;
    	case 3:
    	case 6:
    		// findRec below zero means the record is absent, so only a file with neither ABSC nor
    		// TIME gets LayerMulti.
    		if (this.findRec("ABSC") < 0 && this.findRec("TIME") < 0)
    			layer = new LayerMulti();
    		else
    			layer = new LayerXY();
    		break;
    	case 5:
    		layer = new LayerT5();
    	}
    	
    	// A class not matched above, such as 4, returns null.
    	return layer;
    }
    
    public int getTypeCodeClass();
    
    public int findRec(String tag);
    
}
