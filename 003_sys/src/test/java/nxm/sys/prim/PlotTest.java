/*
 * Tests PLOT run through the shell in the background. A sine type-1000 file must give a Layer1D
 * and a CSV file must give a LayerMulti, each checked by sampling painted colours inside the plot
 * box. An unknown /LAYER must fail with -9. start, colours and stop are shared with the window
 * tests: launch and wait, paint and sample, finish and wait.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.libg.Layer1D;
import nxm.sys.libg.LayerMulti;

/** PLOT (JOBS.md section 9) run through the shell: a window with the layer the file chooses. */
class PlotTest {
	@TempDir Path dir;
	Midas M = new Midas();

	/**
	 * Every test here opens windows, so the whole class is skipped on a headless machine.
	 */
	@BeforeEach
	void display() { assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display"); }

	/** Runs PLOT in the background and waits until its window shows. */
	static plot start (Midas M, String line) throws Exception {
		// /ID=P is the registry name the polling loop looks up. 9 is the shell's success status.
		assertEquals(9, Shell.execute(M, line + " /BG /ID=P"));
		plot p = null;
		// Polls up to 100 times at 50 ms, about 5 s, until the panel is on screen.
		for (int i = 0; i < 100 && (p == null || p.MP == null || !p.MP.panel.isShowing()); i++) {
			Thread.sleep(50);
			p = (plot) M.registry.get("P");
		}
		assertTrue(p.MP.panel.isShowing());
		return p;
	}

	/** Colours painted in the plot box. */
	static Set<Integer> colours (plot p) {
		BufferedImage img = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
		p.MP.panel.paint(img.getGraphics());
		Set<Integer> c = new HashSet<>();
		// Scans only the inside of the box, one pixel in from ix1/iy1 and excluding ix2/iy2, and
		// masks off alpha so values compare with Color RGB.
		for (int x = p.MP.ix1 + 1; x < p.MP.ix2; x++) for (int y = p.MP.iy1 + 1; y < p.MP.iy2; y++) c.add(img.getRGB(x, y) & 0xffffff);
		return c;
	}

	static void stop (plot p) throws Exception {
		p.setState("FINISH");
		// FINISH should bring the plot to state 4 within about 5 s and hide its panel.
		for (int i = 0; i < 100 && p.state != 4; i++) Thread.sleep(50);
		assertEquals(4, p.state);
		assertFalse(p.MP.panel.isShowing());
	}

	@Test
	void plotsType1000FileAsLine() throws Exception {
		DataFile o = new DataFile(M, dir.resolve("sine").toString(), "1000", "SF", 0);
		// 500 samples spaced 1e-3 apart put the last x at 0.499, the expected right edge rx2.
		o.setXDelta(1e-3);
		o.open();
		double[] v = new double[500];
		// 5e-3 cycles per sample gives 2.5 periods over the file.
		for (int i = 0; i < v.length; i++) v[i] = Math.sin(2 * Math.PI * 5e-3 * i);
		o.write(new Data(v));
		o.close();
		plot p = start(M, "PLOT IN=" + dir.resolve("sine"));
		assertTrue(p.layer instanceof Layer1D);
		assertEquals(0.499, p.MP.rx2, 1e-9);
		assertTrue(colours(p).contains(Color.blue.getRGB() & 0xffffff));
		stop(p);
	}

	@Test
	void plotsCsvColumnsAsLines() throws Exception {
		StringBuilder sb = new StringBuilder("a,b,c\n");
		// Three numeric columns named a, b and c, 50 rows.
		for (int i = 0; i < 50; i++) sb.append(i).append(',').append(Math.sin(i / 5.0) * 10).append(',').append(-i).append('\n');
		Files.writeString(dir.resolve("d.csv"), sb);
		plot p = start(M, "PLOT IN=" + dir.resolve("d.csv"));
		assertTrue(p.layer instanceof LayerMulti);
		Set<Integer> c = colours(p);
		for (Color k : new Color[] { Color.blue, Color.red, Color.green.darker() }) assertTrue(c.contains(k.getRGB() & 0xffffff), k.toString());
		stop(p);
	}

	@Test
	void unknownLayerIsAnError() throws Exception {
		Files.writeString(dir.resolve("d.csv"), "a\n1\n2\n");
		// The shell returns -9 here rather than 9, so no window is started.
		assertEquals(-9, Shell.execute(M, "PLOT IN=" + dir.resolve("d.csv") + " /LAYER=NOPE"));
	}
}
