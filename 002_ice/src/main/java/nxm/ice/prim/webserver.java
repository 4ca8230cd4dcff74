package nxm.ice.prim;

import java.io.File;
import java.io.IOException;

import nxm.ice.net.HArchive;
import nxm.ice.net.HFile;
import nxm.ice.net.HServer;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Primitive;

/**
 * Serves the files under the current directory at /arch (HArchive) and the page PAGE at /name
 * (HFile) on PORT, until stopped.
 */
public class webserver extends Primitive {

	private HServer hs;

	@Override
	public int open() {
		String page = MA.getCS("PAGE");
		try {
			hs = new HServer(this, MA.getL("PORT"));
		} catch (IOException e) {
			M.error("Cannot serve on port " + MA.getL("PORT") + ": " + e);
		}
		// Added first, so every request is tried against HArchive before the page.
		hs.addSource(new HArchive("/arch", M));
		// The page is served under its last path part: PAGE=dir/p.html answers at /p.html.
		hs.addSource(new HFile("/" + new File(page).getName(), new BaseFile(M, page)));
		return 0;
	}

	@Override
	public int process() {
		// Keeps serving until the command is stopped; close then stops the server.
		return -1;
	}

	@Override
	public int close() {
		if (hs != null) hs.close();
		return 0;
	}
}
