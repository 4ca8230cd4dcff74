package nxm.ice.prim;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import nxm.sys.lib.Primitive;
import nxm.sys.libg.MJFrame;

/** Shows a page (a file or a URL) in a window until the window is closed. */
public class browser extends Primitive {

	/** Set by MWBrowser when the window has opened. */
	public volatile boolean windowOpened;
	private MJFrame frame;

	@Override
	public int open() {
		String page = MA.getS("URL");
		JEditorPane pane = null;
		try {
			// A page holding ":/" is taken as a URL, and anything else as a file path, e.g.
			// "docs/a.html".
			pane = new JEditorPane(page.contains(":/") ? new URL(page) : new File(page).toURI().toURL());
		} catch (IOException e) {
			M.error("Cannot show "+page+": "+e);
		}
		pane.setEditable(false);
		frame = new MJFrame(page);
		frame.addWindowListener(new MWBrowser(this));
		frame.addWindowListener(new MWB(frame));
		frame.add(new JScrollPane(pane));
		frame.setSize(700,500);
		frame.display(1);
		return 0;
	}

	/**
	 * Returns -1 while the window is open and 9 once it is no longer displayable, which happens
	 * after it is disposed.
	 */
	@Override
	public int process() { return frame.isDisplayable() ? -1 : 9; }

	@Override
	public int close() {
		// frame is still null when open did not get this far.
		if (frame != null) frame.dispose();
		return 0;
	}
}
