package nxm.sys.libg;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Window listener that passes window events to process(). */
public class MWindow extends WindowAdapter {

	public MWindow() { }

	/** Window event hook: "WINDOW" with info 0 = window opened. */
	public int process (String name, int info, Object data) { return 0; }

	@Override
	public void windowOpened (WindowEvent e) { process("WINDOW",0,e); }
}
