/*
 * Writes synthetic input files into the temporary directory, runs SIGSTATISTICS and REGISTRY
 * through Shell.execute with standard output captured, and checks the exit status, the results
 * table and the FFT and statistics files. The inputs are a 12512.5 Hz sine in seeded Gaussian
 * noise, or complex integers. Every test shares the one Midas context M, whose results table
 * carries values from one command to the next. run() stores each exit status in the status field,
 * which the assertions read after the call. frames() reads an FFT output back and finds the peak
 * of each frame.
 */
package nxm.dsp.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/** SIGSTATISTICS run through the shell on a sine in noise, its variants, and REGISTRY on it in the background. */
class SigStatisticsTest {

	@TempDir Path dir;
	private final Midas M = new Midas();
	/**
	 * Sample spacing of 1/102400 s: with NFFT=1024 the bins are 102400/1024 = 100 Hz wide,
	 * matching the asserted XDelta of 100, so 12512.5 Hz lands in bin 125. Each 1024-sample block
	 * spans 0.01 s.
	 */
	private static final double DT = 9.765625e-6;
	private int status;

	private String f (String n) { return dir.resolve(n).toString(); }

	/** Type 1000 SF (or CI) file: n samples of sin(2 pi freq t) for t < ns*DT, then Gaussian noise of sigma. */
	private String write (String n, String fmt, int len, int ns, double sigma) {
		// The fixed seed gives the same noise on every run, so the expected dB levels can be
		// checked with a tolerance of only 1.
		Random r = new Random(1);
		DataFile o = new DataFile(M,f(n),"1000",fmt,0);
		o.setXDelta(DT);
		o.open();
		Data d = o.getDataBuffer(len);
		for (int i = 0; i < len; i++) {
			// Only the first ns samples carry the sine; later ones start from zero, so for SF they
			// are noise alone.
			double s = (i < ns) ? Math.sin(2*Math.PI*12512.5*i*DT) : 0;
			// CI input gets the sine scaled by 1000 as the 16-bit value at the start of each
			// 4-byte element, with no noise added.
			if (fmt.equals("CI")) Convert.packI(d.buf,4*i,(short)(1000*s));
			else Convert.packF(d.buf,4*i,(float)(s+sigma*r.nextGaussian()));
		}
		o.write(d);
		o.close();
		return f(n);
	}

	private String run (String line) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b,true));
		// Shell output is collected in b, and finally puts the real System.out back even when
		// execute throws.
		try { status = Shell.execute(M,line); }
		finally { System.setOut(old); }
		return b.toString();
	}

	private DataFile open (String n) {
		DataFile df = new DataFile(M,f(n));
		df.open();
		return df;
	}

	/** Peak bin and level of each frame of an FFT output. */
	private double[][] frames (String n) {
		DataFile df = open(n);
		Data d = df.getDataBuffer(1);
		// One row per frame: column 0 is the peak bin, column 1 its level.
		double[][] p = new double[(int)df.getSize()][2];
		for (int k = 0; k < p.length; k++) {
			assertEquals(1,df.read(d));
			// Starting at -1e9 lets any real level replace it; with the strict > below, ties keep
			// the lower bin.
			p[k][1] = -1e9;
			for (int i = 0; i < df.getSubSize(); i++) {
				double v = Convert.unpackF(d.buf,4*i);
				if (v > p[k][1]) { p[k][0] = i; p[k][1] = v; }
			}
		}
		df.close();
		return p;
	}

	@Test
	void sineInNoise() {
		String in = write("sine","SF",20480,20480,0.1);
		String out = run("SIGSTATISTICS IN="+in+" FFT="+f("fft")+" OUT="+f("stat")+" NFFT=1024 FREQ=12512.5 /NAVG=5 /OVER=0 /IF /RES=STATS");
		// Status 9 is the success code that every test expects.
		assertEquals(9,status,out);
		assertTrue(out.contains("No receiver RVCR_BW given, assuming full-band."),out);
		Table s = (Table)M.results.get("STATS");
		assertEquals(28,s.size());
		for (String k : s.getKeys()) assertTrue(s.get(k) instanceof Integer,k);
		String[] keys = { "PEAK_SIGNAL_FREQ","NOISE_FLOOR","NOISE_THRESHOLD","SIGNAL_STRENGTH","SIGNAL_SNR","PEAK_SIGNAL_STRENGTH","PEAK_SIGNAL_SNR" };
		int[] want = { 12500, -80, -84, -38, 42, -38, 41 };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(want[i],s.getL(keys[i]),1,keys[i]);
			assertEquals(want[i],s.getL("AVG_"+keys[i]),1,"AVG_"+keys[i]);
		}

		DataFile fft = open("fft");
		assertEquals(2000,fft.getType());
		assertEquals("SF",fft.getFormat());
		assertEquals(512,fft.getSubSize());
		assertEquals(0,fft.getXStart());
		assertEquals(100,fft.getXDelta(),1e-9);
		assertEquals(3,fft.getXUnits());
		assertEquals(0.025,fft.getYStart(),1e-9);
		assertEquals(0.05,fft.getYDelta(),1e-9);
		fft.close();
		double[][] p = frames("fft");
		// 20480 samples make 20 blocks, and /NAVG=5 gives 4 frames spaced 0.05 s apart, with the
		// first at 0.025 s.
		assertEquals(4,p.length);
		for (double[] q : p) assertEquals(125,q[0]);

		DataFile st = open("stat");
		assertEquals(6000,st.getType());
		assertEquals(0.025,st.getXStart(),1e-9);
		assertEquals(0.05,st.getXDelta(),1e-9);
		assertEquals(4,st.getSize());
		// The 14 fields of 4 bytes each make 56 bytes; the 28 results are those 14 keys plus their
		// AVG_ forms.
		assertEquals(56,st.getBPE());
		assertEquals(13,st.findRec("AVG_PEAK_SIGNAL_SNR"));
		Table last = st.getDataTable(3);
		assertEquals(14,last.size());
		// The last record equals the results table, so the results hold the values of the final
		// frame.
		for (String k : last.getKeys()) assertEquals(s.get(k),last.get(k),k);
	}

	@Test
	void noSignalFrequency() {
		String in = write("sine","SF",20480,20480,0.1);
		run("SIGSTATISTICS IN="+in+" FREQ=-1 /OVER=0 /IF /RES=S");
		assertEquals(9,status);
		Table s = (Table)M.results.get("S");
		for (String k : new String[] { "SIGNAL_STRENGTH","SIGNAL_SNR","AVG_SIGNAL_STRENGTH","AVG_SIGNAL_SNR" }) assertEquals(0,s.getL(k),k);
		assertEquals(12500,s.getL("PEAK_SIGNAL_FREQ"));
	}

	@Test
	void complexInputAndOddSizesAreErrors() {
		String out = run("SIGSTATISTICS IN="+write("cx","CI",4096,4096,0)+" FFT="+f("fft")+" OUT="+f("st")+" FREQ=12512.5");
		assertNotEquals(9,status);
		assertTrue(out.contains("SIGSTATISTICS currently does not support complex input."),out);
		out = run("SIGSTATISTICS IN="+write("sine","SF",4096,4096,0.1)+" NFFT=1023");
		assertNotEquals(9,status);
		assertTrue(out.contains("Invalid FFT size parameter: 1023"),out);
	}

	@Test
	void partialBlocks() {
		// 1024 samples of sine then 512 of faint noise: the short last block is zero padded
		String part = write("part","SF",1536,1024,1e-3);
		String cmd = "SIGSTATISTICS IN="+part+" FFT="+f("fft")+" NFFT=1024 FREQ=-1 /NAVG=1 /OVER=0 /IF /PARTIAL=";
		run(cmd+"ALL");
		double[][] p = frames("fft");
		assertEquals(2,p.length);
		// Frame 0 holds the sine; frame 1 is faint noise padded with zeros, so its peak falls
		// below -90.
		assertTrue(p[0][1] > -45 && p[1][1] < -90,p[0][1]+" "+p[1][1]);
		run(cmd+"NONE");
		assertEquals(1,frames("fft").length);
		run(cmd+"START");
		assertEquals(1,frames("fft").length);
		// a file shorter than NFFT: only START (and ALL) process it
		String shrt = write("short","SF",512,512,0);
		cmd = "SIGSTATISTICS IN="+shrt+" FFT="+f("fft")+" NFFT=1024 FREQ=-1 /NAVG=1 /IF /PARTIAL=";
		run(cmd+"START");
		assertEquals(1,frames("fft").length);
		run(cmd+"NONE");
		assertEquals(0,frames("fft").length);
		// two blocks under /NAVG=5: the closing average is over those two, at the level of one block
		cmd = "SIGSTATISTICS IN="+write("two","SF",2048,2048,0)+" FFT="+f("fft")+" NFFT=1024 FREQ=-1 /OVER=0 /IF /PARTIAL=ALL /NAVG=";
		run(cmd+"1");
		double one = frames("fft")[0][1];
		run(cmd+"5");
		// Under /NAVG=5 the closing average covers only the two blocks, so its level stays within
		// 0.2 of a single block's.
		assertEquals(one,frames("fft")[0][1],0.2);
	}

	@Test
	void overlapRemovalOfTheMeanAndAFrequencyOnABin() {
		String in = write("sine","SF",20480,20480,0.1);
		run("SIGSTATISTICS IN="+in+" FFT="+f("fft")+" NFFT=1024 FREQ=12500 /NAVG=5 /OVER=0.5 /IF /AC /RES=S");
		assertEquals(9,status);
		assertEquals(-38,((Table)M.results.get("S")).getL("SIGNAL_STRENGTH"),1);
		DataFile fft = open("fft");
		assertEquals(0.025,fft.getYDelta(),1e-9);
		// /OVER=0.5 halves the frame spacing to 0.025 s and raises the frame count from 4 to 7.
		assertEquals(7,fft.getSize());
		fft.close();
	}

	@Test
	void registryRunControlOnABackgroundRun() {
		String in = write("sine","SF",20480,20480,0.1);
		run("SIGSTATISTICS IN="+in+" FREQ=12512.5 /OVER=0 /IF /RES=R /WAITFORPIPE /BG /ID=X");
		assertEquals(9,status);
		Command c = (Command)M.registry.getCommand("X",0);
		assertNotNull(c);
		run("REGISTRY WAIT X");
		assertTrue(c.state >= 2);
		run("REGISTRY PAUSE X");
		// The pause takes effect asynchronously, so the state is polled for up to 50 × 0.05 = 2.5
		// s.
		for (int i = 0; i < 50 && c.state != 3; i++) Time.sleep(0.05);
		assertEquals(3,c.state);
		String out = run("REGISTRY RUN X");
		assertFalse(out.contains("timed out"),out);
		assertEquals(2,c.state);
		out = run("REGISTRY FINISH X");
		assertFalse(out.contains("timed out"),out);
		assertEquals(4,c.state);
		assertEquals(12500,((Table)M.results.get("R")).getL("PEAK_SIGNAL_FREQ"));
		run("REMOVE R");
		assertEquals(9,status);
		assertNull(M.results.get("R"));
	}
}
