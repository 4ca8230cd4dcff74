/*
 * Checks ICEMUX, run through the shell, which merges the SI channel files chan1 to chan3 into one
 * output in 256-sample blocks. Before each test, chans writes three 1024-sample ramps. mux runs
 * the command with extra arguments, requires status 9 and returns the output values. blocks
 * decodes each block's first value back into "channel:index", so a whole interleaving order
 * compares as one string.
 */
package nxm.ice.prim;

import static nxm.ice.prim.FileJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;

/** ICEMUX (JOBS.md section 6) run through the shell. */
class IcemuxTest {
    @TempDir Path dir;
    Midas M = new Midas();

    /** chanC = SI, n samples C*10000+2i, xdelta 1e-3, xstart 0, 0.1, 0.05. */
    void chan(int c, int n) {
        double[] v = new double[n];
        // The channel sits in the ten-thousands and the index is doubled: c=2, i=3 gives 20006.
        // Every value is even, which leaves bit 0 free for the /CTAG check.
        for (int i = 0; i < n; i++) v[i] = c * 10000 + 2 * i;
        // The xstarts 0, 0.1 and 0.05 at 1 ms spacing make blocks start at 1:0 at 0 s, 3:0 at 0.05
        // s, 2:0 at 0.1 s, then 1:256 at 0.256 s, which gives the expected order.
        mk(M, dir.resolve("chan" + c), 1000, "SI", 0, new double[] {0, 0.1, 0.05}[c - 1], 1e-3, v);
    }

    @BeforeEach
    void chans() {
        for (int c = 1; c <= 3; c++) chan(c, 1024);
    }

    double[] mux(String more) {
        // IN names only the common prefix "chan"; NCHAN says how many numbered files follow it.
        Object[] r = run(M, "ICEMUX IN=" + dir.resolve("chan") + " OUT=" + dir.resolve("mux") + " /TL=256 " + more);
        assertEquals(9, r[0], (String) r[1]);
        return values(M, dir.resolve("mux"));
    }

    /** Channel and first index of each 256-sample block. */
    static String blocks(double[] m) {
        StringBuilder sb = new StringBuilder();
        // The cast binds before the division: 30512 gives channel 3 and index 512/2 = 256, shown
        // as "3:256".
        for (int i = 0; i < m.length; i += 256) sb.append((int) m[i] / 10000).append(':').append((int) m[i] % 10000 / 2).append(' ');
        return sb.toString().trim();
    }

    @Test
    void mergesBlocksInTimeOrder() {
        double[] m = mux("NCHAN=3");
        assertEquals(3072, m.length);
        assertEquals("1:0 3:0 2:0 1:256 3:256 2:256 1:512 3:512 2:512 1:768 3:768 2:768", blocks(m));
        // Inside a block, neighbouring values rise by 2; block starts are skipped because the
        // channel changes there.
        for (int i = 1; i < m.length; i++) if (i % 256 != 0) assertEquals(m[i - 1] + 2, m[i]);
    }

    @Test
    void ctagMarksTheChannel() {
        double[] m = mux("NCHAN=3 /CTAG");
        for (int i = 0; i < m.length; i += 256) {
            int c = (int) m[i] / 10000;
            // /CTAG puts channel-1 into bit 0 of a block's first two samples, LSB first: channel 1
            // gives 0,0, channel 2 gives 1,0 and channel 3 gives 0,1. The third sample keeps its
            // even value.
            assertEquals(c == 2 ? 1 : 0, (int) m[i] & 1, "block at " + i);
            assertEquals(c == 3 ? 1 : 0, (int) m[i + 1] & 1, "block at " + i);
            assertEquals(0, (int) m[i + 2] & 1);
        }
    }

    @Test
    void endOfInputRules() {
        // a missing channel file is skipped
        assertEquals("1:0 3:0 2:0 1:256 3:256 2:256 1:512 3:512 2:512 1:768 3:768 2:768", blocks(mux("NCHAN=4")));
        // a short last read is dropped; the others go on until every input has ended
        chan(3, 1000);
        assertEquals("1:0 3:0 2:0 1:256 3:256 2:256 1:512 3:512 2:512 1:768 2:768", blocks(mux("NCHAN=3")));
    }
}
