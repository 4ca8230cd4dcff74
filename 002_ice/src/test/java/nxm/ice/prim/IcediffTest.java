/*
 * Runs ICEDIFF through FileJobs.run between a fresh SI ramp 0..1023 and variants of it. It checks
 * the printed report and the difference count that /STAT stores in the results table under the
 * given name. diff() fails with the printed text as its message unless the status is 9. The cases
 * are changed words, shifted copies found by the offset search, unrelated data with a different
 * xdelta, and identical files compared with /ALL.
 */
package nxm.ice.prim;

import static nxm.ice.prim.FileJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;

/** ICEDIFF (JOBS.md section 6) run through the shell. */
class IcediffTest {
    @TempDir Path dir;
    Midas M = new Midas();

    /** ramp = SI 0..1023, xdelta 1e-3. */
    @BeforeEach
    void ramp() {
        // BeforeEach rewrites ramp before every test, so a test may not rely on another test's
        // files.
        mk(M, dir.resolve("ramp"), 1000, "SI", 0, 0, 1e-3, ramp(0, 1024));
    }

    static double[] ramp(int from, int n) {
        double[] r = new double[n];
        for (int i = 0; i < n; i++) r[i] = from + i;
        return r;
    }

    String diff(String in2, String more) {
        Object[] r = run(M, "ICEDIFF IN1=" + dir.resolve("ramp") + " IN2=" + dir.resolve(in2) + " " + more);
        assertEquals(9, r[0], (String) r[1]);
        return (String) r[1];
    }

    @Test
    void findsTwoChangedWords() {
        double[] bad = ramp(0, 1024);
        // Samples 500 and 501 fall in one 32-bit word of two SI values, and 700 in another, so
        // three changed samples count as two differences. The first word reads 0x01F501F4, that is
        // 501 and 500, against 0x00090009.
        bad[500] = bad[501] = bad[700] = 9;
        mk(M, dir.resolve("ramp_bad"), 1000, "SI", 0, 0, 1e-3, bad);
        String out = diff("ramp_bad", "/STAT=ND /SHOW=10");
        assertTrue(out.contains("b1=0x01F501F4 b2=0x00090009 xor=0x01FC01FD at 0x000001F4 or 500"), out);
        assertTrue(out.contains(" or 700\n"), out);
        assertTrue(out.contains("Total of 2 differences found in 1024.0 samples"), out);
        assertEquals(2, M.results.get("ND"));
        assertFalse(out.contains("WARNING"), out);
    }

    @Test
    void offsetSearchAlignsShiftedCopies() {
        // IN2 late by 5: the rest is compared aligned (955 samples)
        double[] late = new double[1024];
        // Zeros fill the first five samples of IN2, and the ramp follows from index 5.
        System.arraycopy(ramp(0, 1019), 0, late, 5, 1019);
        mk(M, dir.resolve("late"), 1000, "SI", 0, 0, 1e-3, late);
        String out = diff("late", "/STAT=ND");
        assertTrue(out.contains("WARNING: Files appear to be offset by 5 samples"), out);
        assertTrue(out.contains("Total of 0 differences found in 955.0 samples"), out); // odd overlap
        // IN2 early by 4: the other search direction, no difference left
        mk(M, dir.resolve("early"), 1000, "SI", 0, 0, 1e-3, java.util.Arrays.copyOf(ramp(4, 1020), 1024));
        out = diff("early", "/STAT=ND");
        assertTrue(out.contains("WARNING: Files appear to be offset by -4 samples"), out);
        assertTrue(out.contains("Total of 0 differences found in 960.0 samples"), out);
        assertEquals(0, M.results.get("ND"));
        // nothing within /SEEK matches: compared from the start
        mk(M, dir.resolve("other"), 1000, "SI", 0, 0, 2e-3, ramp(5000, 1024));
        out = diff("other", "/SEEK=16");
        assertTrue(out.contains("WARNING: No correlation found"), out);
        assertTrue(out.contains("WARNING: File xdeltas do not match"), out);
        assertTrue(out.contains("Total of 512 differences found in 1024.0 samples"), out);
    }

    @Test
    void allCountsEveryWordIntoStat() {
        // Identical inputs still list 512 b1= entries under /ALL, so /SHOW=2 does not shorten that
        // listing.
        String out = diff("ramp", "/ALL /STAT=NA /SHOW=2");
        assertEquals(512, out.split(" b1=", -1).length - 1);
        assertTrue(out.contains("Total of 512 differences found in 1024.0 samples"), out);
        assertEquals(512, M.results.get("NA"));
    }
}
