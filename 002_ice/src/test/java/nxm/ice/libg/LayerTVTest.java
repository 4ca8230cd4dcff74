/*
 * Checks LayerTV, which shows each bit, or each named bit field, of integer samples as its own
 * row. A readout position picks the sample from x and the row from y. Files are written and
 * reopened by mk. Trace configurations rename and group bits, and a long file is read one page at
 * a time.
 */
package nxm.ice.libg;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.libg.MPlot;
import nxm.sys.prim.plot;

/** LayerTV, plot layer "TV" (JOBS.md section 9): bit rows, readouts, trace configuration, pages. */
class LayerTVTest {
	@TempDir Path dir;
	Midas M = new Midas();

	/** n samples of value v (or the ramp 0..n-1 when v < 0) in format fmt. */
	DataFile mk (String name, String fmt, int n, int v, double xstart) {
		// Files are type 1000 with xdelta 1e-3, except that the file named big has xdelta 1, so x
		// counts samples directly.
		DataFile o = new DataFile(M, dir.resolve(name).toString(), "1000", fmt, 0);
		o.setXStart(xstart);
		o.setXDelta(name.equals("big") ? 1 : 1e-3);
		o.open();
		double[] d = new double[n];
		for (int i = 0; i < n; i++) d[i] = (v < 0) ? i : v;
		o.write(new Data(d));
		o.close();
		DataFile df = new DataFile(M, dir.resolve(name).toString());
		df.open();
		return df;
	}

	static String at (LayerTV tv, double x, double y) {
		Position p = new Position();
		p.x = x;
		p.y = y;
		return tv.getReadOut(p);
	}

	/** bits = SI, 100 x 0x0005, xdelta 1e-3, xstart x0; read by a LayerTV. */
	LayerTV bits (double x0) {
		LayerTV tv = new LayerTV();
		// getData(0) returns 0 once the file is set.
		assertTrue(tv.setFile(mk("bits", "SI", 100, 5, x0), null, null));
		assertEquals(0, tv.getData(0));
		return tv;
	}

	@Test
	void plotWithLayerSwitchShowsBitRows() throws Exception {
		// The plot needs a display, so the test is skipped when the environment is headless.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		mk("bits", "SI", 100, 5, 0).close();
		assertEquals(9, Shell.execute(M, "PLOT IN=" + dir.resolve("bits") + " /LAYER=TV /BG /ID=P"));
		plot p = null;
		// The plot runs in the background, so the test polls up to 100 times, 50 ms apart, until
		// it is registered and its panel is showing.
		for (int i = 0; i < 100 && (p == null || p.MP == null || !p.MP.panel.isShowing()); i++) {
			Thread.sleep(50);
			p = (plot) M.registry.get("P");
		}
		LayerTV tv = (LayerTV) p.layer;
		assertEquals(16, tv.getNChan());
		assertEquals(" TV (Bit2=1)", at(tv, 1.5e-3, 2.5));
		p.setState("FINISH");
		// After FINISH the test waits for state 4 before the plot is left behind.
		for (int i = 0; i < 100 && p.state != 4; i++) Thread.sleep(50);
		assertEquals(4, p.state);
	}

	@Test
	void readsOutSetAndClearBitsFromSampleZero() {
		LayerTV tv = bits(0);
		assertEquals(16, tv.getNChan());
		for (int k = 0; k < 3; k++) {
			double x = (k + .5) * 1e-3;
			// Each sample holds 5, binary 101, so rows 0 and 2 read 1 and row 1 reads 0; the row
			// is the integer part of y.
			assertEquals(" TV (Bit0=1)", at(tv, x, 0.5), "k=" + k);
			assertEquals(" TV (Bit1=0)", at(tv, x, 1.5), "k=" + k);
			assertEquals(" TV (Bit2=1)", at(tv, x, 2.5), "k=" + k);
		}
		// Row 20 lies above the 16 bits of an SI sample and reads 0.
		assertEquals(" TV (Bit20=0)", at(tv, 1.5e-3, 20));
	}

	@Test
	void readoutIndexCountsFromTheFileStart() {
		LayerTV tv = bits(0.5);
		// With xstart 0.5, x = 0.5 + 1.5e-3 falls in sample 1, because the index is counted from
		// the file's start.
		assertEquals(" TV (Bit0=1)", at(tv, 0.5 + 1.5e-3, 0.5));
		assertEquals(" TV (Bit1=0)", at(tv, 0.5 + 1.5e-3, 1.5));
	}

	@Test
	void traceConfigurationRules() {
		LayerTV tv = bits(0);
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// setTraceConfig reports its result on System.out. The output is captured to check it, and
		// the finally block always restores the stream.
		System.setOut(new PrintStream(b, true));
		try {
			tv.setTraceConfig("{HI[15:8],LO[7:0]}");
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString().contains("TraceConfig {HI[15:8],LO[7:0]} nchan=2 Bits=16"), b.toString());
		assertEquals(2, tv.getNChan());
		// Row 0 is LO, bits 7 to 0, and reads the whole 5. HI holds bits 15 to 8 and reads 0.
		assertEquals(" TV (LO[7:0]=0x5)", at(tv, 1.5e-3, 0.5));
		assertEquals(" TV (HI[15:8]=0x0)", at(tv, 1.5e-3, 1.5));
		// NONE leaves the earlier configuration in place, so there are still 2 channels.
		tv.setTraceConfig("NONE");
		assertEquals(2, tv.getNChan());
		// Most significant name first: Y is bit 0, X[7:4] takes 4 bits from bit 1 (0b101 >> 1 = 2).
		tv.setTraceConfig("X[7:4],Y");
		assertEquals(" TV (Y=1)", at(tv, 1.5e-3, 0.5));
		assertEquals(" TV (X[7:4]=0x2)", at(tv, 1.5e-3, 1.5));
	}

	@Test
	void longFileIsShownOnePageAtATime() {
		DataFile df = mk("big", "SL", 40000, -1, 0);
		LayerTV tv = new LayerTV();
		new MPlot(tv, df, null);
		// Sample 32767 is 0x7FFF, so bit 14 reads 1. The next check reads sample 32768, the first
		// sample past the first 32768, and expects bit 15 to read 0.
		assertEquals(" TV (Bit14=1)", at(tv, 32767.5, 14.5));
		assertEquals(" TV (Bit15=0)", at(tv, 32768.5, 15.5));
	}
}
