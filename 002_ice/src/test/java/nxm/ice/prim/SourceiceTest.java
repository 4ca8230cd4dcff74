package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.ice.lib.ArchSFN;
import nxm.ice.lib.ICEPacket;
import nxm.sys.lib.Command;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** SOURCEICE from loopback UDP and from packet files. */
class SourceiceTest {
    @TempDir Path dir;
    Midas M = new Midas();
    int port, txPort;

    /** An ICE packet: the 64-byte header (count at byte 4, payload bytes at 8) and an int16 ramp. */
    static byte[] icePacket(int count, int bytes) {
        ByteBuffer b = PacketFiles.le(64 + bytes).putInt(0x676665).putInt(count).putInt(bytes);
        for (int i = 0; i < bytes / 2; i++) b.putShort(64 + 2 * i, (short) (count * 1000 + i));
        return b.array();
    }

    @Test
    void receivesIcePacketsOnLoopback() throws Exception {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream msg = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(msg, true));
        try { udp(); } finally { System.setOut(out); }
        assertTrue(msg.toString().contains("Sequence gap curr=4 next=3"), msg.toString());
        assertTrue(msg.toString().contains("Open local=127.0.0.1:" + port + " remote=127.0.0.1:" + txPort + " native=false"), msg.toString());
    }

    private void udp() throws Exception {
        DatagramSocket tx = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        txPort = tx.getLocalPort();
        try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
        int stat = Shell.execute(M, "SOURCEICE IN=udp:127.0.0.1:" + port + "/127.0.0.1:" + txPort + " OUT=" + dir.resolve("rx")
            + " FORMAT=CI RATE=1e6 /NATIVE=false /MAXOUT=8192 /SEQCHECK /MON=" + dir.resolve("mon") + " /ARCH=" + dir.resolve("arch") + " /BG /ID=SRC");
        assertEquals(9, stat);
        Command p = (Command) M.registry.getCommand("SRC", 0);
        for (int i = 0; i < 200 && p.state < 2; i++) Thread.sleep(10);
        // counts 1, 2, 4, 5, ...: one gap after 2
        for (int k = 0; k < 12; k++) {
            byte[] b = icePacket(k < 2 ? k + 1 : k + 2, 4096);
            tx.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", port)));
            Thread.sleep(5);
        }
        tx.close();
        for (int i = 0; i < 300 && p.state != 4; i++) Thread.sleep(10);
        assertEquals(4, p.state);
        // it stops after 9 packets of 1024 4-byte elements (/MAXOUT 8192); OUT holds the payloads
        ByteBuffer rx = PacketFiles.data(dir.resolve("rx"));
        assertEquals(9 * 4096, rx.remaining());
        assertEquals(4 * 1000 + 5, rx.getShort(2 * 4096 + 10));
        // the monitor gets each received buffer whole (header and payload)
        assertEquals(9 * 4160, PacketFiles.data(dir.resolve("mon")).remaining());
        assertEquals(0x676665, PacketFiles.data(dir.resolve("mon")).getInt(4160));
        // the archive: one file of 9 packets, each with the archiver's header (count, channel 1)
        ByteBuffer a = PacketFiles.data(dir.resolve("arch_1"));
        assertEquals(9 * (64 + 4160), a.remaining());
        assertEquals(8, a.getInt(8 * (64 + 4160) + 4));
        assertEquals(1, a.getShort(14));
        assertEquals(1, new ArchSFN(M, dir.resolve("arch").toString(), 0).getSize());
    }

    @Test
    void readsIcePacketFileAndChecksSequence() throws Exception {
        ByteBuffer f = ByteBuffer.allocate(10 * 320);
        for (int k = 0; k < 10; k++) f.put(icePacket(k < 3 ? k : k + 1, 256));
        PacketFiles.write(dir.resolve("pk"), "SB", 1e-6, f.array());
        Object[] r = PacketFiles.run(M, "SOURCEICE IN=" + dir.resolve("pk") + " OUT=" + dir.resolve("out") + " /SOURCE=File /TL=320 /SEQCHECK");
        assertEquals(9, r[0]);
        String s = (String) r[1];
        assertTrue(s.contains("Sequence gap curr=4 next=3"), s);
        assertTrue(s.contains("errors=1"), s);
        assertEquals(3200, PacketFiles.data(dir.resolve("out")).remaining());
    }

    /** A packet file (keyword PACKET=ICE, 4 packets of 128 SI): xfer is its packet size; /PKTHDR strips, copies or detaches the headers. */
    @Test
    void readsPacketFileThroughItsHandler() throws Exception {
        DataFile pf = new DataFile(M, dir.resolve("pf").toString(), "1000", "SI", 0);
        ICEPacket h = new ICEPacket("SI", 128, 0);
        pf.setPacketHandler(h);
        pf.open(2);
        Data d = pf.getDataBuffer(128);
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < 128; i++) d.setD(i, k * 1000 + i);
            h.setCount(k + 10);
            pf.write(d);
        }
        pf.close();
        String run = "SOURCEICE IN=" + dir.resolve("pf") + " OUT=" + dir.resolve("out") + " /SOURCE=File /PKTHDR=";
        assertEquals(9, PacketFiles.run(M, run + "Strip")[0]);
        ByteBuffer o = PacketFiles.data(dir.resolve("out"));
        assertEquals(4 * 256, o.remaining());
        assertEquals(3 * 1000 + 5, o.getShort(3 * 256 + 10));
        assertEquals(9, PacketFiles.run(M, run + "Copy")[0]);
        o = PacketFiles.data(dir.resolve("out"));
        assertEquals(4 * 320, o.remaining());
        assertEquals(13, o.getInt(3 * 320 + 4));
        assertEquals(3 * 1000 + 5, o.getShort(3 * 320 + 64 + 10));
        // detached: payloads in out.tmp, headers in out.pkt; read back, the handler follows the data
        assertEquals(9, PacketFiles.run(M, run + "Detach")[0]);
        assertEquals(4 * 256, PacketFiles.data(dir.resolve("out")).remaining());
        assertEquals(4 * 64, java.nio.file.Files.size(dir.resolve("out.pkt")));
        DataFile od = new DataFile(M, dir.resolve("out").toString());
        od.open(1);
        assertEquals("ICE/DET", od.getPacket());
        od.seek(256);
        assertEquals(128, od.read(d));
        assertEquals(12, ((ICEPacket) od.getPacketHandler()).getCount());
        assertEquals(2000, d.getD(0), 0.0);
        od.close();
    }

    /** VRT counts wrap at 16: after 15 the next expected count is 0 (slip SRCWRAP). */
    @Test
    void vrtGapAtWrapIsSeen() throws Exception {
        ByteBuffer f = ByteBuffer.allocate(3 * 1440);
        int[] counts = {14, 15, 1};
        for (int k = 0; k < 3; k++) f.put(1440 * k, (byte) 0x10).put(1440 * k + 1, (byte) counts[k]).put(1440 * k + 3, (byte) 0x68);
        PacketFiles.write(dir.resolve("vrt"), "SB", 1e-6, f.array());
        Object[] r = PacketFiles.run(M, "SOURCEICE IN=" + dir.resolve("vrt") + " OUT=" + dir.resolve("vout") + " /SOURCE=File /PT=VRT /SEQCHECK");
        assertEquals(9, r[0]);
        assertTrue(((String) r[1]).contains("Sequence gap curr=1 next=0"), (String) r[1]);
    }
}
