package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.ice.lib.ArchSFN;
import nxm.sys.lib.Command;
import nxm.sys.lib.Midas;

/** PICFANIN over two channel files in the background, stopped with REGISTRY FINISH. */
class PicfaninTest {
    @TempDir Path dir;
    Midas M = new Midas();

    /** c1 = SF ramp 0..8191, c2 = 10000 + ramp, at 1 ms. */
    @BeforeEach
    void channels() throws Exception {
        for (int c = 1; c <= 2; c++) {
            ByteBuffer b = PacketFiles.le(4 * 8192);
            for (int i = 0; i < 8192; i++) b.putFloat((c - 1) * 10000 + i);
            PacketFiles.write(dir.resolve("c" + c), "SF", 1e-3, b.array());
        }
    }

    /** Runs PICFANIN with the switches until its output holds n elements, then finishes it. */
    private ByteBuffer fanin(String sw, int n) throws Exception {
        assertEquals(9, PacketFiles.run(M, "PICFANIN NCHAN=2 IN=" + dir.resolve("c") + " OUT=" + dir.resolve("fan") + " /TL=1024 " + sw + " /BG /ID=FAN")[0]);
        Command p = (Command) M.registry.getCommand("FAN", 0);
        for (int i = 0; i < 200 && (p.state < 2 || PacketFiles.data(dir.resolve("fan")).remaining() < 4 * n); i++) Thread.sleep(20);
        assertEquals(9, PacketFiles.run(M, "REGISTRY FINISH FAN")[0]);
        assertEquals(4, p.state);
        return PacketFiles.data(dir.resolve("fan"));
    }

    @Test
    void fanInRoundRobinWithArchive() throws Exception {
        ByteBuffer f = fanin("/RENUM /ARCH=" + dir.resolve("arch"), 16384);
        assertEquals(16 * 4096, f.remaining());
        for (int k = 0; k < 16; k++) assertEquals((k % 2) * 10000 + (k / 2) * 1024, f.getFloat(4096 * k));
        // the archive: one packetised file per channel, 8 packets each, counted, channel in the header
        for (int c = 1; c <= 2; c++) {
            ByteBuffer a = PacketFiles.data(dir.resolve("arch_" + c));
            assertEquals(8 * (64 + 4096), a.remaining());
            for (int k = 0; k < 8; k++) {
                int o = k * (64 + 4096);
                assertEquals(0x676665, a.getInt(o));
                assertEquals(k, a.getInt(o + 4));
                assertEquals(4096, a.getInt(o + 8));
                assertEquals(c, a.getShort(o + 14));
                assertEquals((c - 1) * 10000 + k * 1024, a.getFloat(o + 64));
            }
        }
        // ArchSFN names the files from the archive's table of contents and wraps after the last
        ArchSFN sfn = new ArchSFN(M, dir.resolve("arch").toString(), 0);
        assertEquals(2, sfn.getSize());
        assertEquals(2 * 8.192, sfn.getLength(), 1e-9);
        assertEquals(dir.resolve("arch_1").toString(), sfn.getSFN());
        assertEquals(dir.resolve("arch_2").toString(), sfn.nextSFN());
        assertEquals(dir.resolve("arch_1").toString(), sfn.nextSFN());
    }

    @Test
    void skipForwardsEveryOtherPacket() throws Exception {
        ByteBuffer f = fanin("/SKIP=2", 8192);
        assertEquals(8 * 4096, f.remaining());
        for (int k = 0; k < 8; k++) assertEquals((k % 2) * 10000 + (k / 2) * 2048, f.getFloat(4096 * k));
    }
}
