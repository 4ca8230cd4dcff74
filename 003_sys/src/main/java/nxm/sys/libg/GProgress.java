package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import nxm.sys.lib.Command;

/** A progress window with a bar and buttons; a button sends its name as a state request to the listener. */
public class GProgress {
	private final JFrame frame;
	private final JLabel label = new JLabel(" ");
	/**
	 * The bar runs 0..1000, so progress shows in tenths of a percent: 0.4567 gives 456.
	 */
	private final JProgressBar bar = new JProgressBar(0, 1000);

	/** owner and listener are commands; buttons is a comma list ("Run,Pause,Abort"); text is shown above the bar. */
	public GProgress(Object owner, String title, String buttons, String text, int x, int y, int flags, Object listener) {
		frame = new JFrame(title);
		JPanel bp = new JPanel(new FlowLayout());
		for (String b : buttons.split(",")) {
			JButton jb = new JButton(b);
			// The button text itself is the request, and a Primitive upper-cases it. A listener
			// that is not a Command ignores the press.
			jb.addActionListener(e -> { if (listener instanceof Command) ((Command) listener).setState(b); });
			bp.add(jb);
		}
		bar.setStringPainted(true);
		frame.add(new JLabel(text), BorderLayout.NORTH);
		frame.add(bar, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(label, BorderLayout.NORTH);
		south.add(bp, BorderLayout.SOUTH);
		frame.add(south, BorderLayout.SOUTH);
		frame.pack();
		frame.setLocation(x, y);
		frame.setVisible(true);
	}

	public void close() {
		// These updates go through invokeLater, so any thread may call them.
		SwingUtilities.invokeLater(frame::dispose);
	}

	public void setLabel(String s) {
		SwingUtilities.invokeLater(() -> label.setText(s));
	}

	/** @param f fraction done, 0..1 */
	public void setProgress(double f) {
		SwingUtilities.invokeLater(() -> bar.setValue((int) (f * 1000)));
	}
}
