/*
 * Writes small type-1000 input files into a shared temporary directory once, before any test runs.
 * Each test then runs one core through ICECORE with Shell.execute via run(), reads the output body
 * with rd() and checks its length and sample values. The static dir and rand are shared by all
 * tests, so inputs() must run first. capture() redirects System.out so that printed messages can
 * be checked.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One run per core through ICECORE (JOBS.md 4), on small inputs written here. */
public class icecoreTest {

	@TempDir
	static Path dir;
	/**
	 * Seeded with 1 so the bytes repeat on every run; fecRecTec uses them both as input and as the
	 * expected decoded output.
	 */
	static byte[] rand = new byte[512];

	@BeforeAll
	static void inputs() throws IOException {
		new Random(1).nextBytes(rand);
		mk("tone011", "CI", tone(0.11, 4096));
		mk("tone001", "CI", tone(0.01, 1024));
		mk("rand", "SB", rand);
		byte[] ramp = new byte[4096];
		// Ramp of 1024 little-endian ints 0..1023, 4 bytes each, so 4096 bytes; absolute puts make
		// a fresh wrapper per index harmless.
		for (int i = 0; i < 1024; i++) le(ramp).putInt(4 * i, i);
		mk("ramp", "SL", ramp);
		// Ten 320-byte packets, each copied into a 368-byte frame after 20+20+8 header bytes, so
		// 3200 and 3680 bytes.
		byte[] frames = new byte[3680], pkts = new byte[3200];
		for (int s = 0; s < 10; s++) {
			ByteBuffer p = le(pkts);
			p.position(320 * s);
			// Byte 4 of each packet header holds the packet index s.
			p.put(new byte[] { 0x65, 0x66, 0x67, 0, (byte)s, 0, 0, 0 }).putInt(256).putInt(0).putInt(1 << 24);
			p.position(320 * s + 64);
			// The payload starts at byte 64 and holds 128 shorts from 128*s to 128*s+127, so the
			// ten payloads in order form one ramp 0..1279.
			for (int i = 0; i < 128; i++) p.putShort((short)(128 * s + i));
			ByteBuffer f = le(frames);
			f.position(368 * s);
			f.put(new byte[] { 0x55, 0x55, 0x55, 0x55, 0x55, (byte)0xD5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 6, 8, 0 });
			f.put(new byte[] { 0x45, 0, 1, 0x5C, 0, 0, 0, 0, 64, 17, 0, 0, 127, 0, 0, 1, 127, 0, 0, 1 });
			f.put(new byte[] { 0x13, (byte)0x88, 0x13, (byte)0x89, 1, 0x48, 0, 0 }).put(pkts, 320 * s, 320);
		}
		mk("eth", "SB", frames);
		mk("icepkts", "SB", pkts);
	}

	@Test
	public void ddc() throws IOException {
		// Every run in these tests is expected to return 9 from Shell.execute.
		assertEquals(9, run("tone011 ddc DDC FS=1e6 FREQ=-100e3 DEC=4"));
		// DEC=4 turns 4096 samples into 1024; the tone at 0.11 shifted by -100e3/1e6 sits at 0.01
		// and becomes 0.04 after decimation. 11585 is 16384/sqrt(2).
		checkTone("ddc", 1024, 0.04, 11585);
		// The output xdelta at header offset 264 is the input 1e-6 times DEC 4.
		assertEquals(4e-6, le(Files.readAllBytes(dir.resolve("ddc.tmp"))).getDouble(264), 1e-15);
	}

	@Test
	public void duc() throws IOException {
		assertEquals(9, run("tone001 duc DUC FS=1e6 FSYM=250e3 FREQ=100e3 /OXD=1e-6"));
		// FS/FSYM = 4 upsamples, so 0.01 becomes 0.0025, plus 100e3/1e6 = 0.1, giving 0.1025.
		checkTone("duc", 4094, 0.1025, 11585);
		assertEquals(9, run("tone001 duc2x DUC FS=1e6 FSYM=500e3 FREQ=0 /OLEN=4096")); // phase step 1.0 loads each pass
		// FS/FSYM = 2 halves the step from 0.01 to 0.005 and doubles 1024 samples to 2048.
		checkTone("duc2x", 2048, 0.005, 11585);
	}

	@Test
	public void duc2() throws IOException {
		assertEquals(9, run("tone001 duc2 DUC2 FCNY=1"));
		checkTone("duc2", 2048, 0.255, 16384);
	}

	@Test
	public void wbr() throws IOException {
		assertEquals(9, run("tone001 wbr WBR RATIO=0.5"));
		// RATIO=0.5 halves the rate, so the step doubles from 0.01 to 0.02.
		checkTone("wbr", 511, 0.02, 16384);
		assertEquals(9, run("tone001 wbr1 WBR RATIO=1")); // bypass copies
		assertArrayEquals(rd("tone001"), rd("wbr1"));
	}

	@Test
	public void awgAndMod() throws IOException {
		assertEquals(9, run("rand awg AWG MOD=QPSK FS=1e6 FSYM=250e3 /OFMT=CI"));
		assertEquals(8189, rd("awg").length / 4); // 4 samples per 2-bit symbol
		assertEquals(9, run("ramp mod MOD MOD=QPSK FS=1e6 FSYM=250e3 /OFMT=CI"));
		assertTrue(rd("mod").length / 4 >= 4096);
	}

	@Test
	public void fecRecTec() throws IOException {
		mk("ffff", "SB", rep(new byte[] { -1, -1, 0, 0 }, 16));
		assertEquals(9, run("ffff fec FEC FEC=REP2"));
		// Each input byte appears twice in the output: 64 bytes become 128.
		assertArrayEquals(rep(new byte[] { -1, -1, -1, -1, 0, 0, 0, 0 }, 16), rd("fec"));
		assertEquals(9, run("rand v27 FEC FEC=V27"));
		// Output is twice the 512-byte input.
		assertEquals(1024, rd("v27").length);
		String out = capture("v27 rec REC FEC=V27");
		assertTrue(out.contains("errors=0"), out);
		assertArrayEquals(rand, rd("rec"));
		out = capture("rand tec TEC FEC=V27");
		assertTrue(out.contains("errors=0"), out);
		byte[] t = rd("tec");
		// TEC output may be shorter than the input, so only its prefix is compared.
		assertArrayEquals(Arrays.copyOf(rand, t.length), t);
		assertTrue(t.length >= 510);
	}

	@Test
	public void fmc() throws IOException {
		byte[] e4 = new byte[64];
		Arrays.fill(e4, (byte)0xE4);
		mk("e4", "SB", e4);
		assertEquals(9, run("e4 fmc FMC MOD=QPSK SCR=NONE MAP=LINEAR /OFMT=CI"));
		ByteBuffer b = le(rd("fmc"));
		assertEquals(1024, b.capacity());
		// 64 bytes at four 2-bit symbols each give 256 CI samples of 4 bytes, 1024 bytes; the four
		// symbols of 0xE4 repeat the sx/sy pattern.
		int[] sx = { 1, -1, -1, 1 }, sy = { 1, 1, -1, -1 };
		for (int i = 0; i < 256; i++) {
			assertEquals(sx[i % 4] * 16384, b.getShort(4 * i), 4);
			assertEquals(sy[i % 4] * 16384, b.getShort(4 * i + 2), 4);
		}
	}

	@Test
	public void lrs() throws IOException {
		mk("zero", "CI", new byte[4096]);
		assertEquals(9, run("zero lrs LRS GAIN=-12"));
		ByteBuffer b = le(rd("lrs"));
		double s2 = 0;
		for (int i = 0; i < 2048; i++) {
			double v = b.getShort(2 * i) / 32768.0;
			// Noise from an all-zero input stays within plus or minus 0.25 of full scale.
			assertTrue(v >= -0.25 && v < 0.25);
			s2 += v * v;
		}
		assertEquals(0.144, Math.sqrt(s2 / 2048), 0.01);
	}

	@Test
	public void mfpp() throws IOException {
		ByteBuffer p = le(new byte[4096]);
		// Each 256-float frame holds 10 at bins 50-52 and 20 at bins 150-153, 1 elsewhere; 1024
		// floats give 4 frames.
		for (int i = 0; i < 1024; i++) p.putFloat(4 * i, (i % 256 >= 50 && i % 256 <= 52) ? 10 : (i % 256 >= 150 && i % 256 <= 153) ? 20 : 1);
		mk("peaks", "SF", p.array());
		assertEquals(9, run("peaks mfpp MFPP WIDTH=16 NTOP=8 /OFMT=SL"));
		ByteBuffer b = le(rd("mfpp"));
		// Four output frames of 272 ints each.
		assertEquals(1088 * 4, b.capacity());
		for (int f = 0; f < 4; f++) {
			int o = 272 * 4 * f;
			assertEquals(65536, b.getInt(o));
			assertEquals(3, b.getInt(o + 1028));
			// 30 and 80 are the peak sums, 3*10 and 4*20, scaled by 65536.
			assertEquals(30 * 65536, b.getInt(o + 1032));
			// Low half 0x32 = 50 and high half 0x35 = 53 span the first peak's bins 50-52 plus
			// one; 0x96/0x9A do the same for 150-153.
			assertEquals(0x00350032, b.getInt(o + 1036));
			assertEquals(80 * 65536, b.getInt(o + 1040));
			assertEquals(0x009A0096, b.getInt(o + 1044));
		}
	}

	@Test
	public void smooth() throws IOException {
		ByteBuffer c = le(new byte[2048]);
		for (int i = 0; i < 512; i++) c.putInt(4 * i, 100);
		mk("c100", "SL", c.array());
		assertEquals(9, run("c100 sm Smooth NEXP=1 /OFMT=SF"));
		ByteBuffer b = le(rd("sm"));
		assertEquals(2048, b.capacity());
		for (int i = 0; i < 512; i++) assertEquals(40.0f, b.getFloat(4 * i), 1e-4);
	}

	@Test
	public void noneAndNoop() throws IOException {
		assertEquals(9, run("ramp none None"));
		assertArrayEquals(rd("ramp"), rd("none"));
		assertEquals(9, run("ramp noop Noop DEC=3"));
		ByteBuffer b = le(rd("noop"));
		// DEC=3 keeps indexes 0, 3, ..., 1023, which is 342 samples.
		assertEquals(342 * 4, b.capacity());
		for (int i = 0; i < 342; i++) assertEquals(3 * i, b.getInt(4 * i));
	}

	@Test
	public void pkt2dat() throws IOException {
		assertEquals(9, run("eth pkt PKT2DAT PT=UDP MCIP=-1"));
		assertArrayEquals(rd("icepkts"), rd("pkt"));
		assertEquals(9, run("eth pkti PKT2DAT PT=ICE MCIP=-1"));
		checkRamp("pkti");
		byte[] f = rd("eth");
		// 368*5 is the start of frame 5 and 48 skips its headers, so 14 is a byte inside the
		// packet header.
		f[368 * 5 + 48 + 14] = 1; // frame 5 carries stream id 1: dropped, the run goes on
		mk("eth5", "SB", f);
		assertEquals(9, run("eth5 pkt5 PKT2DAT PT=ICE MCIP=-1 MCID=0"));
		ByteBuffer b = le(rd("pkt5"));
		assertEquals(2304, b.capacity());
		// Dropping frame 5 removes values 640..767, leaving 9*128 = 1152 shorts; from index 640
		// the values sit 128 higher.
		for (int i = 0; i < 1152; i++) assertEquals(i < 640 ? i : i + 128, b.getShort(2 * i));
	}

	@Test
	public void udp2dat() throws IOException {
		assertEquals(9, run("icepkts udp UDP2DAT /OFMT=SI")); // all 10 payloads
		checkRamp("udp");
	}

	@Test
	public void hocAndUserRunUntilAborted() throws Exception {
		Midas M = new Midas();
		String out = capture(() -> {
			// /BG with /ID runs the core in the background under a name that REGISTRY ABORT uses
			// to stop it.
			Shell.execute(M, "icecore " + p("ramp") + " " + p("hoc") + " HOC /ILEN=-1 /BG /ID=H1");
			Shell.execute(M, "icecore " + p("ramp") + " " + p("user") + " User DECIMATION=2 /ILEN=-1 /BG /ID=U1");
			sleep(500);
			// 512 bytes is the header size alone.
			assertEquals(512, Files.size(dir.resolve("hoc.tmp"))); // open, no data moved
			assertEquals(512, Files.size(dir.resolve("user.tmp"))); // the key is taken
			Shell.execute(M, "REGISTRY ABORT H1");
			Shell.execute(M, "REGISTRY ABORT U1");
		});
		assertFalse(out.contains("ERROR"), out);
	}

	@Test
	public void dumpAndStatusFile() throws IOException {
		String out = capture("tone001 w WBR RATIO=0.5 NTAP=40 /DUMP=1 /CSF={FN=" + p("csf")
				+ ",FMT=\"NTAP|SL,RATIO|SD\",DT=0.001,KEYS=(L:NTAP,D:RATIO)}");
		assertTrue(out.contains("Key=NTAP Value=40 Hex=0x"), out);
		assertTrue(out.contains("Key=RATIO Value=0.5 "), out); // read back as the D it was given
		ByteBuffer b = le(rd("csf")); // one field after the other
		assertTrue(b.capacity() >= 12);
		assertEquals(40, b.getInt(0));
		assertEquals(0.5, b.getDouble(4));
	}

	@Test
	public void errors() {
		String out = capture("ramp x Bogus");
		// For an unknown core the message names the class it looked for.
		assertTrue(out.contains("nxm.ice.core.Bogus$JVM"), out);
		out = capture("ramp x None /CORE=CPU");
		assertTrue(out.contains("ERROR"), out); // no native library
		out = capture("ramp x None FOO=1");
		assertTrue(out.contains("Problem setting key=L:FOO to value=1"), out);
	}

	// ---- helpers ----

	static int run(String args) {
		String[] a = args.split(" ", 3);
		// Splits into input, output and the rest; both names are resolved in dir and /ILEN=-1 is
		// appended.
		return Shell.execute(new Midas(), "icecore " + p(a[0]) + " " + p(a[1]) + " " + a[2] + " /ILEN=-1");
	}

	static String capture(String args) {
		return capture(() -> run(args));
	}

	interface Body {
		void run() throws Exception;
	}

	static String capture(Body b) {
		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Autoflush keeps output in bo; finally restores System.out even when the body throws, and
		// checked exceptions are rethrown unchecked.
		System.setOut(new PrintStream(bo, true));
		try {
			b.run();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			System.setOut(old);
		}
		return bo.toString();
	}

	static void sleep(int ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	static String p(String name) {
		return dir.resolve(name).toString();
	}

	static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] rep(byte[] b, int n) {
		byte[] r = new byte[b.length * n];
		for (int i = 0; i < n; i++) System.arraycopy(b, 0, r, i * b.length, b.length);
		return r;
	}

	static byte[] tone(double f, int n) {
		ByteBuffer b = le(new byte[4 * n]);
		for (int i = 0; i < n; i++) {
			b.putShort((short)Math.round(16384 * Math.cos(2 * Math.PI * f * i)));
			b.putShort((short)Math.round(16384 * Math.sin(2 * Math.PI * f * i)));
		}
		return b.array();
	}

	/** Writes a type-1000 file: 512-byte header (EEEI, data start/size, type, format, xdelta 1e-6). */
	static void mk(String name, String fmt, byte[] data) throws IOException {
		ByteBuffer h = le(new byte[512 + data.length]);
		// Data start at 32, size at 40, type at 48, format at 52 and xdelta at 264; rd reads back
		// the same offsets.
		h.put(0, "BLUEEEEIEEEI".getBytes()).putDouble(32, 512).putDouble(40, data.length).putInt(48, 1000);
		h.put(52, fmt.getBytes()).putDouble(264, 1e-6).put(512, data);
		Files.write(dir.resolve(name + ".tmp"), h.array());
	}

	static byte[] rd(String name) throws IOException {
		ByteBuffer b = le(Files.readAllBytes(dir.resolve(name + ".tmp")));
		int start = (int)b.getDouble(32);
		// Only the body between the header's start and size is returned.
		return Arrays.copyOfRange(b.array(), start, start + (int)b.getDouble(40));
	}

	/** Checks length, phase step (cycles/sample) and magnitude over the second half. */
	static void checkTone(String name, int n, double f, double mag) throws IOException {
		ByteBuffer b = le(rd(name));
		assertEquals(n, b.capacity() / 4);
		// Skips the last sample because each step needs sample i+1.
		for (int i = n / 2; i < n - 1; i++) {
			double x0 = b.getShort(4 * i), y0 = b.getShort(4 * i + 2), x1 = b.getShort(4 * i + 4), y1 = b.getShort(4 * i + 6);
			assertEquals(mag, Math.hypot(x0, y0), 3, name + " |x| at " + i);
			// The angle of conj(z0)*z1 divided by 2*pi is the phase step in cycles per sample.
			assertEquals(f, Math.atan2(y1 * x0 - x1 * y0, x1 * x0 + y1 * y0) / (2 * Math.PI), 1e-3, name + " step at " + i);
		}
	}

	static void checkRamp(String name) throws IOException {
		ByteBuffer b = le(rd(name));
		assertEquals(2560, b.capacity());
		// 2560 bytes are 1280 shorts, the ten 128-short payloads in order.
		for (int i = 0; i < 1280; i++) assertEquals(i, b.getShort(2 * i));
	}
}
