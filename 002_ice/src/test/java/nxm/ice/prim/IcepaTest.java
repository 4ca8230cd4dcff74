/*
 * Builds USB full-speed bus samples one at a time in the bus list, writes them as an SB file at 60
 * MHz and runs ICEPA MODE=USB2FS on it. level appends idle, SE0 or J runs. packet turns bytes into
 * NRZI-coded, bit-stuffed levels at 5 samples per bit. pa writes the file, runs the command and
 * returns the output records, which the tests check for packet type, length, data and start time.
 */
package nxm.ice.prim;

import static nxm.ice.prim.FileJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/** ICEPA (JOBS.md section 6) on USB2 full-speed bus samples (0x10 K, 0x20 J, 0 SE0), 5 per bit. */
class IcepaTest {
    /**
     * Because K and J are single distinct bits, XOR with K|J flips J to K and back, and SE0 is 0.
     */
    static final int K = 0x10, J = 0x20;
    @TempDir Path dir;
    Midas M = new Midas();
    List<Double> bus = new ArrayList<>();

    void level(int v, int n) {
        for (int i = 0; i < n; i++) bus.add((double) v);
    }

    /** Sync, PID and data bytes, LSB first, bit-stuffed after six 1s, NRZI from J. */
    void packet(int... bytes) {
        // The sync field is seven 0 bits followed by a 1, and the data bytes are appended LSB
        // first.
        List<Integer> bits = new ArrayList<>(List.of(0, 0, 0, 0, 0, 0, 0, 1));
        for (int b : bytes) for (int i = 0; i < 8; i++) bits.add(b >> i & 1);
        int lev = J, ones = 0;
        for (int b : bits) {
            // NRZI: a 0 bit toggles the level and a 1 bit keeps it.
            if (b == 0) lev ^= K | J;
            level(lev, 5);
            // After six 1s in a row, an extra toggled bit of 5 samples is inserted and the run
            // counter starts over.
            if ((ones = b == 1 ? ones + 1 : 0) == 6) { lev ^= K | J; level(lev, 5); ones = 0; }
        }
    }

    Table[] pa() {
        double[] v = new double[bus.size()];
        for (int i = 0; i < v.length; i++) v[i] = bus.get(i);
        // An xdelta of 1/60e6 with 5 samples per bit gives 12 Mbit/s.
        mk(M, dir.resolve("usb"), 1000, "SB", 0, 0, 1 / 60e6, v);
        Object[] r = run(M, "ICEPA IN=" + dir.resolve("usb") + " OUT=" + dir.resolve("pa") + " MODE=USB2FS");
        assertEquals(9, r[0], (String) r[1]);
        return records(M, dir.resolve("pa"));
    }

    @Test
    void ackThenReset() {
        level(J, 50);
        packet(0xD2);
        level(0, 10);
        level(J, 20);
        level(0, 150000);
        level(J, 100);
        Table[] t = pa();
        assertEquals(2, t.length);
        // The ACK starts after the 50 idle J samples. LEN 16 counts the sync and PID bits, 0xD2
        // needs no stuffing, and the record has no data.
        assertEquals(50 / 60e6, t[0].getD("TIME"), 1e-15);
        assertEquals("1 16 ACK", t[0].getL("RPT") + " " + t[0].getL("LEN") + " " + t[0].getS("TYPE").trim());
        assertEquals("", t[0].getS("DATA").trim());
        // The reset starts at sample 50 + 16*5 + 10 + 20 = 160, the first sample of the long SE0.
        assertEquals(160 / 60e6, t[1].getD("TIME"), 1e-15);
        assertEquals("1 2 RESET", t[1].getL("RPT") + " " + t[1].getL("LEN") + " " + t[1].getS("TYPE").trim());
    }

    @Test
    void stuffedBitIsSkipped() {
        level(J, 50);
        // 0xC3 (DATA0) ends in two 1s, and the eight 1s of 0xFF follow, so a stuffed bit is
        // inserted.
        packet(0xC3, 0xFF, 0x01);
        level(0, 10);
        level(J, 100);
        level(0, 150000);
        level(J, 100);
        Table[] t = pa();
        assertEquals(2, t.length);
        assertEquals("DATA0 FF01", t[0].getS("TYPE").trim() + " " + t[0].getS("DATA").trim());
        // 32 counts the 4 bytes of sync, PID and data, without the stuffed bit.
        assertEquals(32, t[0].getL("LEN"));
        assertEquals("RESET", t[1].getS("TYPE").trim() + t[1].getS("DATA").trim()); // no data of the packet before
    }
}
