/*
 * Tests for LayerT5 and Point3D. The first writes a type-5000 file of three named points, plots it
 * in the background, clicks Tokyo's pixel and waits for a pop-up frame titled with that name. The
 * second checks how Point3D wraps geodetic positions and keeps them unchanged when geodetic is
 * off.
 */
package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/** LayerT5 with Point3D (JOBS.md section 9): a type-5000 file of points, a click pops up a point's table. */
class LayerT5Test {
	@TempDir Path dir;
	Midas M = new Midas();

	@Test
	void clickOnPointOfType5000FileOpensPopUp() throws Exception {
		// The click test opens real windows, so it is skipped where no display exists.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		DataFile o = new DataFile(M, dir.resolve("geo").toString(), "5000", "SD", 0);
		// Each record holds a two-character NAME and a three-double POS: two coordinates and 100
		// as the third.
		o.setSubRecords("NAME|2A,POS|3D");
		o.open();
		Object[][] pts = { { "Paris", 2.35, 48.86 }, { "Tokyo", 139.69, 35.69 }, { "Sydney", 151.21, -33.87 } };
		for (Object[] q : pts) {
			Table t = new Table();
			t.put("NAME", q[0]);
			t.put("POS", new double[] { (Double) q[1], (Double) q[2], 100 });
			o.writeDataTable(t);
		}
		o.close();
		// /BG returns at once with 9 while the plot runs on. /ID=P registers it so the loop below
		// can fetch it from M.registry.
		assertEquals(9, Shell.execute(M, "PLOT IN=" + dir.resolve("geo") + " /BG /ID=P"));
		plot p = null;
		// Polls up to 100 times at 50 ms, about 5 s, until the plot exists and its panel is
		// showing.
		for (int i = 0; i < 100 && (p == null || p.MP == null || !p.MP.panel.isShowing()); i++) {
			Thread.sleep(50);
			p = (plot) M.registry.get("P");
		}
		assertTrue(p.layer instanceof LayerT5);
		MPlot mp = p.MP;
		// Painting once into an off-screen image comes before reading the mapping fields used on
		// the next line.
		mp.panel.paint(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).getGraphics());
		// Pixel = scale times value plus offset, for Tokyo's 139.69 and 35.69.
		int ix = (int) (mp.mxx * 139.69 + mp.mxb), iy = (int) (mp.myy * 35.69 + mp.myb);
		mp.panel.dispatchEvent(new MouseEvent(mp.panel, MouseEvent.MOUSE_CLICKED, 0, 0, ix, iy, 1, false));
		Frame pop = null;
		// Waits up to about 2 s, 40 tries of 50 ms, for a showing Frame whose title equals the
		// point name.
		for (int i = 0; i < 40 && pop == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().equals("Tokyo")) pop = (Frame) w;
		}
		assertNotNull(pop, "pop-up of Tokyo");
		assertEquals(mp.panel.getLocationOnScreen(), pop.getLocationOnScreen());
		assertTrue(pop.getWidth() >= 250 && pop.getWidth() <= 600 && pop.getHeight() >= 200 && pop.getHeight() <= 600);
		pop.dispose();
		p.setState("FINISH");
		// After FINISH the plot is expected to reach state 4 within about 5 s.
		for (int i = 0; i < 100 && p.state != 4; i++) Thread.sleep(50);
		assertEquals(4, p.state);
	}

	@Test
	void geodeticPositionsWrapIntoTheDefaultRanges() {
		LayerT5 l = new LayerT5();
		l.bVec = -1;
		Point3D p = new Point3D(l);
		p.setPos(0, 10, 370);
		assertEquals(10, p.getPosLon(), 1e-12);
		p.setPosp(0, 11, 372);
		assertEquals(12, p.pospLon, 1e-12);
		assertTrue(p.pospSet);
		// Second argument is latitude, third longitude. Latitude 100 wraps by 180 to -80 and
		// longitude -190 wraps by 360 to 170, while the first argument, 5, stays as altitude.
		p.setPos(5, 100, -190);
		assertEquals(170, p.getPosLon(), 1e-12);
		assertEquals(-80, p.getPosLat(), 1e-12);
		assertEquals(5, p.getPos().getAlt(), 0);
		l.geodetic = false;
		p = new Point3D(l);
		// With geodetic off, 100 and 370 are kept as given.
		p.setPos(0, 100, 370);
		assertEquals(370, p.getPosLon(), 0);
		assertEquals(100, p.getPosLat(), 0);
	}
}
