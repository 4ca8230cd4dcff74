/*
 * Window listener that, on a WINDOW event whose info is zero, asks the held frame to display(-3).
 */
package nxm.ice.prim;

import nxm.sys.libg.MJFrame;
import nxm.sys.libg.MWindow;

class MWB extends MWindow {
	MJFrame mjf;
	public MWB(MJFrame mjf) {
		this.mjf = mjf;
	}
	public int process(String name, int info, Object data) {
		if (name.equals("WINDOW")) {
			if (info == 0) {
				mjf.display(-3);
			}
		}
		return 0;
	}
}
