package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.ice.lib.ArchSFN;
import nxm.ice.lib.ICEPacket;
import nxm.sys.lib.Command;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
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

    /** Runs PICFANIN on IN=in with the switches until its output holds n packets of 1024 SF, then finishes it. */
    private ByteBuffer fanin(String in, String sw, int n) throws Exception {
        assertEquals(9, PacketFiles.run(M, "PICFANIN NCHAN=2 IN=" + dir.resolve(in) + " OUT=" + dir.resolve("fan") + " " + sw + " /BG /ID=FAN")[0]);
        Command p = (Command) M.registry.getCommand("FAN", 0);
        for (int i = 0; i < 200 && (p.state < 2 || PacketFiles.data(dir.resolve("fan")).remaining() < 4160 * n); i++) Thread.sleep(20);
        assertEquals(9, PacketFiles.run(M, "REGISTRY FINISH FAN")[0]);
        assertEquals(4, p.state);
        return PacketFiles.data(dir.resolve("fan"));
    }

    @Test
    void fanInRoundRobinWithArchive() throws Exception {
        ByteBuffer f = fanin("c", "/TL=1024 /RENUM /ARCH=" + dir.resolve("arch"), 16);
        // 16 ICE packets: header (channel 1, 2, 1, 2, ...) and 1024 elements
        assertEquals(16 * 4160, f.remaining());
        for (int k = 0; k < 16; k++) {
            assertEquals(k % 2 + 1, f.getShort(4160 * k + 14));
            assertEquals((k % 2) * 10000 + (k / 2) * 1024, f.getFloat(4160 * k + 64));
        }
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
        ByteBuffer f = fanin("c", "/TL=1024 /SKIP=2", 8);
        assertEquals(8 * 4160, f.remaining());
        for (int k = 0; k < 8; k++) assertEquals((k % 2) * 10000 + (k / 2) * 2048, f.getFloat(4160 * k + 64));
    }

    /** Packetised inputs p1, p2 (4 ICE packets each, count k, channel 5 and 6): their headers go out with the payloads, renumbered; the archive keeps them. */
    @Test
    void packetisedInputsKeepTheirHeaders() throws Exception {
        for (int c = 1; c <= 2; c++) {
            DataFile pf = new DataFile(M, dir.resolve("p" + c).toString(), "1000", "SF", 0);
            ICEPacket h = new ICEPacket("SF", 1024, 0);
            h.setChannel(4 + c);
            pf.setPacketHandler(h);
            pf.open(2);
            Data d = pf.getDataBuffer(1024);
            for (int k = 0; k < 4; k++) {
                for (int i = 0; i < 1024; i++) d.setD(i, c * 10000 + k * 1024 + i);
                h.setCount(k);
                pf.write(d);
            }
            pf.close();
        }
        ByteBuffer f = fanin("p", "/RENUM /ARCH=" + dir.resolve("parch"), 8);
        assertEquals(8 * 4160, f.remaining());
        for (int c = 1; c <= 2; c++) assertEquals(4 + c, PacketFiles.data(dir.resolve("parch_" + c)).getShort(14));
        for (int k = 0; k < 8; k++) {
            assertEquals(k / 2, f.getInt(4160 * k + 4));
            assertEquals(k % 2 + 1, f.getShort(4160 * k + 14));
            assertEquals((k % 2 + 1) * 10000 + (k / 2) * 1024 + 3, f.getFloat(4160 * k + 64 + 12));
        }
        // the output is a packet file again: read through DataFile, the handler holds each packet's header
        DataFile fo = new DataFile(M, dir.resolve("fan").toString());
        fo.open(1);
        assertEquals(8 * 1024, fo.getSize(), 0.0);
        Data d = fo.getDataBuffer(1024);
        fo.read(d);
        fo.read(d);
        assertEquals(2, ((ICEPacket) fo.getPacketHandler()).getChannel());
        assertEquals(20000, d.getD(0), 0.0);
        fo.close();
    }
}
