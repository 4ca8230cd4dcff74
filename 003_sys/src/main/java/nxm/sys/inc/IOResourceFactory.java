package nxm.sys.inc;

import nxm.sys.lib.IOResource;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/** Makes IOResources for the URLs of one scheme. */
public interface IOResourceFactory {

	/** @return the resource for urlstr in direction dir (1 write, &lt;=0 read), or null when this factory cannot resolve it */
	public IOResource getResourceFor(Midas M, int type, String urlstr, int dir, Table quals);
}
