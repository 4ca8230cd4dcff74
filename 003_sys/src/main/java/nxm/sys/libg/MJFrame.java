package nxm.sys.libg;

import javax.swing.JFrame;

/** A program window; closing it disposes it. */
public class MJFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public MJFrame (String title) {
		super(title);
		// After disposal isDisplayable() is false, which plot.process uses to end.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/** Display request: shows the window and raises it (the meaning of the codes is not visible to callers). */
	public void display (int mode) {
		// The mode is not read; every call shows and raises the window.
		setVisible(true);
		toFront();
	}
}
