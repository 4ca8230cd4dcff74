/*
 * Builds spectra and sample files through FileJobs, runs ICEMEASURE with a function, OUT and
 * arguments, and compares named fields of OUT's type-3000 records within 1e-4. measure() fails
 * with the printed text unless the status is 9. Most spectra are one 1024-bin frame of 1.0 with a
 * few raised bins, so expected levels are 10·log10 ratios, such as 30 dB for 1000. With fs 1e6
 * each bin spans fs/2/1024 = 488.28125 Hz, which turns bins into the frequencies passed and
 * expected.
 */
package nxm.ice.prim;

import static nxm.ice.prim.FileJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/** ICEMEASURE file functions (JOBS.md section 3): one type-3000 record per frame in OUT. */
class IcemeasureTest {
    @TempDir Path dir;
    Midas M = new Midas();

    String p(String name) {
        return dir.resolve(name).toString();
    }

    /** Runs "ICEMEASURE func out args" and returns OUT's records. */
    Table[] measure(String func, String args) {
        Object[] r = run(M, "ICEMEASURE " + func + " " + p("out") + " " + args);
        assertEquals(9, r[0], (String) r[1]);
        return records(M, dir.resolve("out"));
    }

    /** Runs a command line that must fail; returns what it printed. */
    String fails(String line) {
        Object[] r = run(M, line);
        assertNotEquals(9, r[0]);
        return (String) r[1];
    }

    static void assertRec(Table t, Object... kv) {
        // The arguments alternate between a field name and its expected number; a failure message
        // names the field and prints the whole record.
        for (int i = 0; i < kv.length; i += 2) assertEquals(((Number) kv[i + 1]).doubleValue(), t.getD((String) kv[i]), 1e-4, kv[i] + " in " + t);
    }

    /** spec1: 1.0 everywhere, 1000 at bin 300, 10 at bin 600. */
    void spec1() {
        frame(M, dir.resolve("spec1"), bins(300, 1000, 600, 10));
    }

    @Test
    void bandwidth() {
        spec1();
        // The arguments are fs 1e6, fractional bandwidth 0.8 and threshold 10.
        Table[] t = measure("Bandwidth", p("spec1") + " 1e6 0.8 10");
        assertEquals(1, t.length);
        assertRec(t[0], "MEDIAN", 0, "IN", 0.25, "OUT", 0);
        frame(M, dir.resolve("spec1b"), bins(300, 1000, 600, 10, 50, 100));
        // An added 100 at bin 50 makes OUT nonzero.
        assertRec(measure("Bandwidth", p("spec1b") + " 1e6 0.8 10")[0], "OUT", 0.097656);
    }

    @Test
    void characterize() {
        spec1();
        // 146484.375 is bin 300, the 1000 tone, giving SIG 30 dB. The largest spur is the 10 at
        // bin 600, which is 292968.75 Hz and 10 dB, so SFDR is 30 - 10 = 20.
        assertRec(measure("Characterize", p("spec1") + " 1e6 0.8 10 146484.375")[0], "SNR", 56.8867, "SFDR", 20, "NF", -26.8867,
                "THRESH", 0.125, "SIG", 30, "MAXSPUR", 10, "MAXSPURFREQ", 292968.75);
    }

    @Test
    void harmonics() {
        frame(M, dir.resolve("harm"), bins(100, 1e6, 150, 1e4, 200, 10, 300, 100));
        Table t = measure("Harmonics", p("harm") + " 1e6 10 48828.125 73242.1875 3")[0];
        // The tones at bins 100 and 150 are 60 and 40 dB, so S1S2 is 20. The largest spur is the
        // 100 at bin 300, which is 20 dB, so SFDR is 60 - 20 = 40.
        assertRec(t, "SNR", 86.89, "S1S2", 20, "SFDR", 40, "NF", -26.89, "THRESH", 0.2, "MAXSPURFREQ", 146484, "MAXSPUR", 20);
        String[] spur = {"H2F1", "H2F2", "I2A", "I2B", "H3F1", "H3F2", "I3A", "I3B", "I3C", "I3D"};
        // Each product maps to a bin, for example 2·f1 is bin 200 and 2·f2 is bin 300. Only bins
        // 200 and 300 are raised, so those products read 10 or 20 dB and the rest 0. DBC subtracts
        // the 60 dB tone at f1.
        double[] f = {97656, 146484, 24414, 122070, 146484, 219726, 24414, 97656, 170898, 195312};
        double[] pow = {10, 20, 0, 0, 20, 0, 0, 10, 0, 0};
        assertEquals(7 + 3 * spur.length, t.getKeys().length);
        for (int i = 0; i < spur.length; i++) assertRec(t, spur[i] + "FREQ", f[i], spur[i] + "POW", pow[i], spur[i] + "DBC", pow[i] - 60);
        // complex data (negative xstart): bin 0 is -fs/2, so the bin-300 spur is at 300*fs/1024-fs/2
        mk(M, dir.resolve("harmc"), 2000, "SF", 1024, -1, 1, bins(100, 1e6, 150, 1e4, 200, 10, 300, 100));
        // With bin 0 at -fs/2 the bin width is fs/1024, so the tone arguments are bins 100 and
        // 150, and bin 300 lands at -500000 + 292968.75.
        assertRec(measure("Harmonics", p("harmc") + " 1e6 10 -402343.75 -353515.625 3")[0], "MAXSPURFREQ", -207031);
    }

    @Test
    void histogram() {
        double[] v = new double[32];
        // The real parts 0..15 set each of their four bits in 8 of the 16 samples. The imaginary 5
        // is binary 0101, so IM1 and IM3 count all 16 samples and IM2 and IMMSB count none.
        for (int i = 0; i < 16; i++) { v[2 * i] = i; v[2 * i + 1] = 5; }
        mk(M, dir.resolve("hist"), 1000, "CI", 0, 0, 1, v);
        assertRec(measure("Histogram", p("hist") + " 4 0 /TL=16")[0], "REMSB", 8, "IMMSB", 0, "RE1", 8, "IM1", 16, "RE2", 8, "IM2", 0,
                "RE3", 8, "IM3", 16);
    }

    @Test
    void mse() {
        double[] a = new double[1024], b = new double[1024];
        java.util.Arrays.fill(a, 4.0);
        java.util.Arrays.fill(b, 1.0);
        frame(M, dir.resolve("a"), a);
        frame(M, dir.resolve("b"), b);
        assertRec(measure("Mse", p("a") + " " + p("b") + " 4")[0], "AVERAGE", 0, "WORST", 0);
        java.util.Arrays.fill(b, 10, 261, 4.0);
        frame(M, dir.resolve("b2"), b);
        // Samples 10 to 260 of b2 now equal a, and the other samples stay at 1.0.
        assertRec(measure("Mse", p("a") + " " + p("b2") + " 4")[0], "AVERAGE", 30.12, "WORST", 90.36);
    }

    @Test
    void noiseFloor() {
        spec1();
        assertRec(measure("NoiseFloor", p("spec1") + " 1e6 0.8 10")[0], "NF", -26.8867, "THRESH", 0.375, "MAXSPUR", 30,
                "MAXSPURFREQ", 146484.375);
        frame(M, dir.resolve("tone"), bins(300, 1000));
        // With the bin-600 spur removed, THRESH drops from 0.375 to 0.25.
        assertRec(measure("NoiseFloor", p("tone") + " 1e6 0.8 10")[0], "THRESH", 0.25);
    }

    @Test
    void notch() {
        // spec2: 0.01 at bins 460-510 and 513-563 around a tone of 1000 at 511-512
        double[] s = bins(511, 1000, 512, 1000);
        java.util.Arrays.fill(s, 460, 511, 0.01);
        java.util.Arrays.fill(s, 513, 564, 0.01);
        frame(M, dir.resolve("spec2"), s);
        assertRec(measure("Notch", p("spec2") + " 1e6 50000 0.5")[0], "MEDIAN", 0, "NOTCH", -20, "TONE", 30);
        // the notch is the two pieces beside the tone: with the upper one at 0.001 its median is -30 dB
        java.util.Arrays.fill(s, 513, 564, 0.001);
        frame(M, dir.resolve("spec2b"), s);
        assertRec(measure("Notch", p("spec2b") + " 1e6 50000 0.5")[0], "MEDIAN", 0, "NOTCH", -30, "TONE", 30);
    }

    @Test
    void npr() {
        double[] s = bins();
        java.util.Arrays.fill(s, 308, 359, 0.01);
        frame(M, dir.resolve("spec3"), s);
        // Bins 308 to 358 at 0.01 sit 20 dB below the 1.0 floor.
        assertRec(measure("Npr", p("spec3") + " 0.1 0.1 0.5 0.3 0.3 0.05")[0], "SIGNAL", 0, "NOTCH", 20);
        assertRec(measure("Npr", p("spec3") + " 0.1 0.1 0.8 0.3 0.3 0.05")[0], "SIGNAL", 0, "NOTCH", 20);	// a passband past the frame ends at its last bin
    }

    @Test
    void sonet() {
        double[] s2 = new double[4096], s1 = new double[4352];
        Random rnd = new Random(1);
        // s1 is s2 behind 256 leading zeros, which is the offset the job must report in SOFF; 4096
        // samples make 16 records.
        for (int i = 0; i < s2.length; i++) s1[256 + i] = s2[i] = rnd.nextInt(256) - 128;
        mk(M, dir.resolve("s2"), 1000, "SB", 0, 0, 1, s2);
        mk(M, dir.resolve("s1"), 1000, "SB", 0, 0, 1, s1);
        Table[] t = measure("Sonet", p("s1") + " " + p("s2") + " 0 256 2 SOFF");
        assertEquals(256, M.results.get("SOFF"));
        assertEquals(16, t.length);
        for (Table r : t) assertRec(r, "ERRORS", 0, "PROC", 256, "BER", 0);
        // The flip always changes the value, and index 1256 of s1 is index 1000 of s2, which falls
        // in record 3 of 256 samples.
        s1[1256] = s1[1256] == 0 ? 1 : 0;
        mk(M, dir.resolve("s1"), 1000, "SB", 0, 0, 1, s1);
        t = measure("Sonet", p("s1") + " " + p("s2") + " 0 256 2 SOFF");
        assertRec(t[3], "ERRORS", 1, "PROC", 256, "BER", 0.39);
        assertRec(t[4], "ERRORS", 0);
    }

    @Test
    void udp() {
        double[] r = new double[1024], r100 = new double[1024];
        for (int i = 0; i < 1024; i++) { r[i] = i % 256; r100[i] = (i + 100) % 256; }
        mk(M, dir.resolve("r"), 1000, "SI", 0, 0, 1, r);
        // 1024 samples in 256-wide frames give the 4 records checked.
        Table[] t = measure("Udp", p("r") + " 8");
        assertEquals(4, t.length);
        for (Table x : t) assertRec(x, "MAXDELTA", 1, "ERRORS", 0);
        // the wrap 255 -> 0 inside a frame is no error
        mk(M, dir.resolve("r100"), 1000, "SI", 0, 0, 1, r100);
        for (Table x : measure("Udp", p("r100") + " 8")) assertRec(x, "MAXDELTA", 1, "ERRORS", 0);
    }

    @Test
    void argumentChecks() {
        spec1();
        // The argument lines start with OUT and spec1; each case below leaves out a value or
        // breaks a range and must fail with the quoted message.
        String in = " " + p("out") + " " + p("spec1") + " ";
        assertTrue(fails("ICEMEASURE Bandwidth" + in + "1e6 0.8").contains(
                "Error! Incorrect number of arguments for function: Bandwidth! i.e. icemeasure band <out> <in1> <fs> <fbw> <thresh>"));
        assertTrue(fails("ICEMEASURE Udp" + in).contains("UDP! i.e. icemeasure udp <out> <in1> <levels>"));
        assertTrue(fails("ICEMEASURE Characterize" + in + "1e6 0.8 10 2e6").contains("Specified frequency is outside of sampling rate!"));
        assertTrue(fails("ICEMEASURE Harmonics" + in + "0 10 48828.125 73242.1875 3").contains("You must supply a valid sampling rate!"));
        assertTrue(fails("ICEMEASURE NoiseFloor" + in + "1e6 1.5 10").contains("Fractional bandwidth (FBW) must be between 0.0 and 1.0!"));
    }
}
