/*
 * Window listener that sets the owning browser's windowOpened flag when a WINDOW event arrives
 * with info zero.
 */
package nxm.ice.prim;

import nxm.sys.libg.MWindow;

class MWBrowser extends MWindow {
	browser owner;
	public MWBrowser(browser owner) {
		this.owner = owner;
	}
	public int process(String name, int info, Object data) {
		if (name.equals("WINDOW")) {
			if (info == 0) {
				owner.windowOpened = true;
			}
		}
		return 0;
	}
}
