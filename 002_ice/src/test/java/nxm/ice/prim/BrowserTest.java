/*
 * Runs BROWSER through the shell in the background on a temporary HTML page, then polls the
 * registry until the job reports its window open. It then checks that the frame carries both MWB
 * and MWBrowser listeners and asks the job to finish. A second test drives MWB alone against an
 * MJFrame subclass that counts display(-3) calls. The BeforeEach assumption skips every test when
 * the JVM is headless.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.libg.MJFrame;

/** BROWSER with its window listeners MWBrowser and MWB (JOBS.md section 9). */
class BrowserTest {
	@TempDir Path dir;
	Midas M = new Midas();

	@BeforeEach
	void display() { assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display"); }

	@Test
	void showsPageAndItsListenersFire() throws Exception {
		Path page = dir.resolve("p.html");
		Files.writeString(page, "<html><body><h1>Hello</h1></body></html>");
		// Status 9 is what every passing shell run in these tests returns. /BG returns before the
		// window exists, so the test must poll, and /ID=B is the registry key read in the loop.
		assertEquals(9, Shell.execute(M, "BROWSER URL=" + page + " /BG /ID=B"));
		browser b = null;
		// Polls at most 100 times at 50 ms, about five seconds, because the job registers itself
		// and opens its window on another thread; b stays null until the registry holds key B.
		for (int i = 0; i < 100 && (b == null || !b.windowOpened); i++) {
			Thread.sleep(50);
			b = (browser) M.registry.get("B");
		}
		assertTrue(b.windowOpened);
		Frame f = null;
		// The frame is found by its title, which must equal the page path; the cast assumes each
		// showing window is a Frame.
		for (Window w : Window.getWindows()) if (w.isShowing() && ((Frame) w).getTitle().equals(page.toString())) f = (Frame) w;
		List<Class<?>> l = new ArrayList<>();
		for (WindowListener w : f.getWindowListeners()) l.add(w.getClass());
		assertTrue(l.contains(MWB.class) && l.contains(MWBrowser.class));
		b.setState("FINISH");
		// Waits up to about five seconds for state 4 after FINISH; the frame must no longer be
		// displayable by then.
		for (int i = 0; i < 100 && b.state != 4; i++) Thread.sleep(50);
		assertEquals(4, b.state);
		assertFalse(f.isDisplayable());
	}

	@Test
	void onlyWindowOpenedReachesTheFrame() {
		// A one-element array lets the anonymous subclass increment a counter captured from this
		// method.
		int[] calls = { 0 };
		MJFrame f = new MJFrame("t") {
			private static final long serialVersionUID = 1L;
			@Override
			public void display (int mode) { if (mode == -3) calls[0]++; }
		};
		MWB w = new MWB(f);
		// A WINDOW event with value 1 and an event of another name both return 0 without calling
		// display; only WINDOW with value 0 reaches display(-3).
		assertEquals(0, w.process("WINDOW", 1, null));
		assertEquals(0, w.process("OTHER", 0, null));
		assertEquals(0, calls[0]);
		assertEquals(0, w.process("WINDOW", 0, null));
		assertEquals(1, calls[0]);
		f.dispose();
	}
}
