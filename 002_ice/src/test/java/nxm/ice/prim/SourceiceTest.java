/*
 * Tests SOURCEICE receiving from loopback UDP and reading packet files. rx starts the command in
 * the background on a fresh local port, sends the given datagrams from a second socket and waits
 * for the command to finish. The file tests run it in the foreground through PacketFiles.run.
 * Results are checked on the payload output, the monitor, the archive files and their table of
 * contents, and on the "Sequence gap" messages /SEQCHECK prints for ICE, SDDS and VRT counts.
 */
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
import nxm.ice.lib.Archiver;
import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.SDDSPacket;
import nxm.ice.lib.VRTPacket;
import nxm.sys.lib.Command;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** SOURCEICE from loopback UDP and from packet files. */
class SourceiceTest {
    @TempDir Path dir;
    Midas M = new Midas();
    /**
     * rx sets these, and the loopback test checks them against the printed Open line.
     */
    int port, txPort;

    /** An ICE packet: the 64-byte header (count at byte 4, payload bytes at 8) and an int16 ramp. */
    static byte[] icePacket(int count, int bytes) {
        // The header is the 0x676665 word, the count and the payload byte length. Sample i holds
        // count*1000+i, so any value shows which packet and sample it came from.
        ByteBuffer b = PacketFiles.le(64 + bytes).putInt(0x676665).putInt(count).putInt(bytes);
        for (int i = 0; i < bytes / 2; i++) b.putShort(64 + 2 * i, (short) (count * 1000 + i));
        return b.array();
    }

    @Test
    void receivesIcePacketsOnLoopback() throws Exception {
        // counts 1, 2, 4, 5, ...: one gap after 2
        byte[][] pkts = new byte[12][];
        // The counts run 1, 2, 4, 5, …, 13, so the third packet shows curr=4 where next=3 was
        // expected.
        for (int k = 0; k < 12; k++) pkts[k] = icePacket(k < 2 ? k + 1 : k + 2, 4096);
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream msg = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(msg, true));
        try {
            rx("rx", "/MAXOUT=16384 /SEQCHECK /MON=" + dir.resolve("mon") + " /ARCH=" + dir.resolve("arch"), pkts);
        } finally { System.setOut(out); }
        assertTrue(msg.toString().contains("Sequence gap curr=4 next=3"), msg.toString());
        assertTrue(msg.toString().contains("Open local=127.0.0.1:" + port + " remote=127.0.0.1:" + txPort + " native=false"), msg.toString());
        // it stops after 9 packets of 2048 SI elements (/MAXOUT 16384); OUT holds the payloads
        ByteBuffer rx = PacketFiles.data(dir.resolve("rx"));
        assertEquals(9 * 4096, rx.remaining());
        // The third received packet has count 4, so its sample 5, at byte 2*4096+10, is 4005.
        assertEquals(4 * 1000 + 5, rx.getShort(2 * 4096 + 10));
        // the monitor gets each received buffer whole (header and payload)
        assertEquals(9 * 4160, PacketFiles.data(dir.resolve("mon")).remaining());
        assertEquals(0x676665, PacketFiles.data(dir.resolve("mon")).getInt(4160));
        // the archive: one file of 9 packets, each the received header (its count) and payload
        ByteBuffer a = PacketFiles.data(dir.resolve("arch_1"));
        assertEquals(9 * 4160, a.remaining());
        assertEquals(4, a.getInt(2 * 4160 + 4));
        assertEquals(4 * 1000 + 5, a.getShort(2 * 4160 + 64 + 10));
        // Nine packets of 2048 samples at RATE=1e6 give 9*2048 µs of archive.
        assertEquals(9 * 2048e-6, new Archiver.ToC(M, dir.resolve("arch_toc").toString(), 0, -1.0, 1).getLength(), 1e-12);
        assertEquals(1, new ArchSFN(M, dir.resolve("arch").toString(), 0).getSize());
    }

    /** SDDS (56-byte header, big-endian payload) and VRT (8-byte header) packets: each payload comes whole. */
    @Test
    void receivesSddsAndVrtPayloadsWhole() throws Exception {
        byte[][] pkts = new byte[3][];
        for (int k = 0; k < 3; k++) {
            // SDDS: byte 1 is 16 and the short at byte 2 is the count k. ByteBuffer.allocate is
            // big-endian, so the 512 payload samples are big-endian.
            ByteBuffer b = ByteBuffer.allocate(56 + 1024).put(1, (byte) 16).putShort(2, (short) k);
            for (int i = 0; i < 512; i++) b.putShort(56 + 2 * i, (short) (k * 1000 + i));
            pkts[k] = b.array();
        }
        rx("srx", "/PT=SDDS /MAXOUT=1024 /ARCH=" + dir.resolve("sarch"), pkts);
        ByteBuffer a = PacketFiles.data(dir.resolve("sarch_1"));
        assertEquals(3 * (64 + 1024), a.remaining());
        // Byte 1088 starts the second archived packet (k=1). Its last sample, 1000+511 = 1511,
        // reads correctly little-endian, so the payload was swapped.
        assertEquals(1511, a.getShort(1088 + 64 + 2 * 511));
        for (int k = 0; k < 2; k++) {
            // The VRT header word is big-endian: packet type 1 in bits 28-31, count k in bits
            // 16-19 and size 362 words (8+1440 = 1448 bytes). The payload is little-endian.
            ByteBuffer b = PacketFiles.le(8 + 1440).order(java.nio.ByteOrder.BIG_ENDIAN).putInt(0, (1 << 28) | (k << 16) | 362).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 720; i++) b.putShort(8 + 2 * i, (short) (k * 1000 + i));
            pkts[k] = b.array();
        }
        rx("vrx", "/PT=VRT /MAXOUT=720", pkts[0], pkts[1]);
        ByteBuffer v = PacketFiles.data(dir.resolve("vrx"));
        assertEquals(2 * 1440, v.remaining());
        // Each packet's payload starts at output byte 1440*k, giving 0 and 1000.
        assertEquals(0, v.getShort(0));
        assertEquals(1000, v.getShort(1440));
    }

    /** Runs SOURCEICE FORMAT=SI from a loopback port into out with the switches, sends the packets and waits for its end. */
    private void rx(String out, String sw, byte[]... pkts) throws Exception {
        // The sender is bound to a loopback ephemeral port. The receive port is found by briefly
        // opening a socket on port 0 and is then handed to SOURCEICE.
        try (DatagramSocket tx = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            txPort = tx.getLocalPort();
            try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
            assertEquals(9, Shell.execute(M, "SOURCEICE IN=udp:127.0.0.1:" + port + "/127.0.0.1:" + txPort + " OUT=" + dir.resolve(out)
                + " FORMAT=SI RATE=1e6 /NATIVE=false " + sw + " /BG /ID=" + out));
            Command p = (Command) M.registry.getCommand(out.toUpperCase(), 0);
            // Sending only after the command reaches state 2 keeps datagrams from arriving before
            // it listens.
            for (int i = 0; i < 200 && p.state < 2; i++) Thread.sleep(10);
            for (byte[] b : pkts) {
                tx.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", port)));
                // The 5 ms spacing between datagrams gives the receiver time to keep up.
                Thread.sleep(5);
            }
            // Waits up to 3 s for state 4, which the /MAXOUT limit is expected to bring about.
            for (int i = 0; i < 300 && p.state != 4; i++) Thread.sleep(10);
            assertEquals(4, p.state);
        }
    }

    @Test
    void readsIcePacketFileAndChecksSequence() throws Exception {
        ByteBuffer f = ByteBuffer.allocate(10 * 320);
        // A 320-byte packet is a 64-byte header plus 256 payload bytes. The counts 0, 1, 2, 4, …,
        // 10 give one gap, and /TL=320 reads one packet per transfer.
        for (int k = 0; k < 10; k++) f.put(icePacket(k < 3 ? k : k + 1, 256));
        PacketFiles.write(dir.resolve("pk"), "SB", 1e-6, f.array());
        Object[] r = PacketFiles.run(M, "SOURCEICE IN=" + dir.resolve("pk") + " OUT=" + dir.resolve("out") + " /SOURCE=File /TL=320 /SEQCHECK");
        assertEquals(9, r[0]);
        String s = (String) r[1];
        assertTrue(s.contains("Sequence gap curr=4 next=3"), s);
        assertTrue(s.contains("errors=1"), s);
        // All 10 packets, 3200 bytes, reach OUT.
        assertEquals(3200, PacketFiles.data(dir.resolve("out")).remaining());
    }

    /** A packet file (keyword PACKET=ICE, 4 packets of 128 SI): xfer is its packet size; /PKTHDR strips, copies or detaches the headers; counts and archive come from the headers. */
    @Test
    void readsPacketFileThroughItsHandler() throws Exception {
        DataFile pf = new DataFile(M, dir.resolve("pf").toString(), "1000", "SI", 0);
        ICEPacket h = new ICEPacket("SI", 128, 0);
        pf.setPacketHandler(h);
        pf.open(2);
        Data d = pf.getDataBuffer(128);
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < 128; i++) d.setD(i, k * 1000 + i);
            // The counts 10 to 13 are consecutive, so /SEQCHECK must report no gap.
            h.setCount(k + 10);
            pf.write(d);
        }
        pf.close();
        String run = "SOURCEICE IN=" + dir.resolve("pf") + " OUT=" + dir.resolve("out") + " /SOURCE=File /PKTHDR=";
        Object[] r = PacketFiles.run(M, run + "Strip /SEQCHECK /ARCH=" + dir.resolve("farch"));
        assertEquals(9, r[0]);
        assertFalse(((String) r[1]).contains("Sequence gap"), (String) r[1]);
        ByteBuffer o = PacketFiles.data(dir.resolve("out"));
        // Strip keeps only the 256-byte payloads.
        assertEquals(4 * 256, o.remaining());
        assertEquals(3 * 1000 + 5, o.getShort(3 * 256 + 10));
        ByteBuffer a = PacketFiles.data(dir.resolve("farch_1"));
        assertEquals(4 * 320, a.remaining());
        // The archive keeps the headers: the last packet's count is 13.
        assertEquals(13, a.getInt(3 * 320 + 4));
        // 512 is 4 packets × 128 samples.
        assertEquals(512.0, new Archiver.ToC(M, dir.resolve("farch_toc").toString(), 0, -1.0, 1).getLength(), 1e-9);
        assertEquals(9, PacketFiles.run(M, run + "Copy")[0]);
        o = PacketFiles.data(dir.resolve("out"));
        // Copy keeps each 64-byte header before its payload.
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
        // Element 256 is the start of the third packet, so the handler shows count 12 and the
        // first sample is 2000.
        od.seek(256);
        assertEquals(128, od.read(d));
        assertEquals(12, ((ICEPacket) od.getPacketHandler()).getCount());
        assertEquals(2000, d.getD(0), 0.0);
        od.close();
        // an SDDS packet file (2 packets of 512 SI, counts 1 and 3): swapped from the first sample, archived under the archive's header, counts from the headers
        pf = new DataFile(M, dir.resolve("sf").toString(), "1000", "SI", 0);
        SDDSPacket sh = new SDDSPacket();
        byte[] hb = new byte[64];
        // Byte 9 of the SDDS header is set to 16, and byte 11 carries counts 1 and 3, which makes
        // the gap curr=3 next=2.
        hb[9] = 16;
        pf.setPacketHandler(sh);
        pf.open(2);
        d = pf.getDataBuffer(512);
        for (int i = 0; i < 512; i++) d.setD(i, i);
        for (int k = 1; k <= 3; k += 2) {
            hb[11] = (byte) k;
            sh.setBuffer(hb, 0);
            pf.write(d);
        }
        pf.close();
        r = PacketFiles.run(M, "SOURCEICE IN=" + dir.resolve("sf") + " OUT=" + dir.resolve("sout") + " /SOURCE=File /PT=SDDS /SEQCHECK /ARCH=" + dir.resolve("sarch"));
        assertEquals(9, r[0]);
        assertTrue(((String) r[1]).contains("Sequence gap curr=3 next=2"), (String) r[1]);
        assertTrue(((String) r[1]).contains("errors=1"), (String) r[1]);
        // Sample 1 is byte-swapped: 0x0001 reads as 0x0100 = 256.
        assertEquals(256, PacketFiles.data(dir.resolve("sout")).getShort(2));
        // Two archived packets, each 64 header bytes plus 1024 payload bytes.
        assertEquals(2 * (64 + 1024), PacketFiles.data(dir.resolve("sarch_1")).remaining());
    }

    /** VRT counts wrap at 16: after 15 the next expected count is 0; a PACKET=VRT file's counts come from its headers. */
    @Test
    void vrtGapAtWrapIsSeen() throws Exception {
        ByteBuffer f = ByteBuffer.allocate(3 * 1440);
        // After 15 the next expected VRT count is 0, so the count 1 after it is reported as a gap.
        int[] counts = {14, 15, 1};
        for (int k = 0; k < 3; k++) f.put(1440 * k, (byte) 0x10).put(1440 * k + 1, (byte) counts[k]).put(1440 * k + 3, (byte) 0x68);
        PacketFiles.write(dir.resolve("vrt"), "SB", 1e-6, f.array());
        Object[] r = PacketFiles.run(M, "SOURCEICE IN=" + dir.resolve("vrt") + " OUT=" + dir.resolve("vout") + " /SOURCE=File /PT=VRT /SEQCHECK");
        assertEquals(9, r[0]);
        assertTrue(((String) r[1]).contains("Sequence gap curr=1 next=0"), (String) r[1]);
        DataFile pf = new DataFile(M, dir.resolve("vf").toString(), "1000", "CI", 0);
        VRTPacket vh = new VRTPacket();
        // Bytes 2-3 give a packet size of 0x0169 = 361 words = 1444 bytes: a 4-byte header plus
        // 360 CI elements of 4 bytes.
        byte[] hb = {0, 0, 1, 0x69};
        vh.setBuffer(hb, 0);
        pf.setPacketHandler(vh);
        pf.open(2);
        Data d = pf.getDataBuffer(360);
        // Counts 1 and 3 leave out 2, so the gap shows as curr=3 next=2.
        for (int k = 1; k <= 3; k += 2) {
            hb[1] = (byte) k;
            vh.setBuffer(hb, 0);
            pf.write(d);
        }
        pf.close();
        r = PacketFiles.run(M, "SOURCEICE IN=" + dir.resolve("vf") + " OUT=" + dir.resolve("vo") + " /SOURCE=File /PT=VRT /SEQCHECK");
        assertTrue(((String) r[1]).contains("Sequence gap curr=3 next=2"), (String) r[1]);
        assertTrue(((String) r[1]).contains("errors=1"), (String) r[1]);
    }
}
