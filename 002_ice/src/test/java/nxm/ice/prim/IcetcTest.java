/*
 * Exercises the ICETC functions Insert, Extract, Top and Select through the shell, plus the error
 * for an unknown FUNC. Before each test, insert writes a 3500-sample SI ramp at 1 µs and inserts
 * SDN codes starting at T0 into tcd, which most tests then read. The raw codes are checked with
 * TimeCode, and Extract, Top and Select are checked through their output tables or printed text.
 * Two tests build ICE packet files, one of header rows and one with headers before payloads, and
 * share extractsChannel1Codes to check that channel 1's codes come out.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.TimeCode;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/** ICETC Insert, Extract, Top and Select, run through the shell. */
class IcetcTest {
    static final String T0 = "2024:03:15::12:34:56";
    @TempDir Path dir;
    Midas M = new Midas();
    /**
     * Every expected time is measured against this parsed T0.
     */
    Time t0 = new Time().fromString(T0);

    /** tramp: SI ramp of 3500 samples at 1 us (3.5 hacks of 1000 samples), then Insert into tcd. */
    @BeforeEach
    void insert() throws Exception {
        // 7000 little-endian bytes hold the 3500 int16 samples.
        ByteBuffer b = PacketFiles.le(7000);
        for (int i = 0; i < 3500; i++) b.putShort((short) i);
        PacketFiles.write(dir.resolve("tramp"), "SI", 1e-6, b.array());
        assertEquals(9, PacketFiles.run(M, "ICETC FUNC=Insert IN=" + dir.resolve("tramp") + " OUT=" + dir.resolve("tcd") + " MODE=SDN TIME=" + T0)[0]);
    }

    @Test
    void insertPutsCodesEveryHack() throws Exception {
        ByteBuffer d = PacketFiles.data(dir.resolve("tcd"));
        assertEquals(7000, d.remaining());
        TimeCode tc = new TimeCode();
        // A hack of 1000 samples at 1 µs puts codes at elements 0, 1000, 2000 and 3000, so 3500
        // samples hold four codes.
        assertEquals(1000, tc.getHack(1e-6));
        byte[] b = new byte[7000];
        d.get(b);
        for (int k = 0; k < 4; k++) {
            // Except for the first, each search starts 2*(1000k-4) bytes in, 4 samples before the
            // hack, and the expected result 4 matches that lead. After the search, tc.time must be
            // T0 plus k ms.
            assertEquals(k == 0 ? 0 : 4, tc.findTimeCodeWords(b, k == 0 ? 0 : 2 * (1000 * k - 4), 600));
            assertEquals(k * 1e-3, tc.time.diff(t0), 1e-9);
        }
        // fill words carry no code bit: the samples between codes are the ramp with bit 0 cleared
        assertEquals(500, PacketFiles.data(dir.resolve("tcd")).getShort(1002));
    }

    @Test
    void extractGivesOneRowPerCode() throws Exception {
        Object[] r = PacketFiles.run(M, "ICETC FUNC=Extract IN=" + dir.resolve("tcd") + " OUT=" + dir.resolve("tcx") + " MODE=SDN /TEST");
        assertEquals(9, r[0]);
        assertFalse(((String) r[1]).contains("err="), (String) r[1]);
        DataFile x = new DataFile(M, dir.resolve("tcx").toString());
        x.open(1);
        assertEquals(4, (int) x.getNumberOfRows());
        for (int k = 0; k < 4; k++) {
            Table t = x.getDataTable(k);
            // OFF is the element of the k-th code (1000k). WSEC stays T0's whole seconds, FSEC
            // grows by 1 ms per code, and DIFF is 0 when the code time matches its position.
            assertEquals(1000.0 * k, t.getD("OFF"), 0.0);
            assertEquals(t0.getWSec(), t.getD("WSEC"), 0.0);
            assertEquals(k * 1e-3, t.getD("FSEC"), 1e-9);
            assertEquals(0.0, t.getD("DIFF"), 1e-9);
        }
        x.close();
        // CI samples are 4 bytes: the codes sit at the same elements and read back the same
        ByteBuffer c = PacketFiles.le(14000);
        // A CI element is two int16 values (i, -i), so 3500 elements take 14000 bytes.
        for (int i = 0; i < 3500; i++) c.putShort((short) i).putShort((short) -i);
        PacketFiles.write(dir.resolve("cramp"), "CI", 1e-6, c.array());
        assertEquals(9, PacketFiles.run(M, "ICETC FUNC=Insert IN=" + dir.resolve("cramp") + " OUT=" + dir.resolve("ctcd") + " MODE=SDN TIME=" + T0)[0]);
        r = PacketFiles.run(M, "ICETC FUNC=Extract IN=" + dir.resolve("ctcd") + " OUT=" + dir.resolve("ctcx") + " MODE=SDN /TEST");
        assertFalse(((String) r[1]).contains("err="), (String) r[1]);
        x = new DataFile(M, dir.resolve("ctcx").toString());
        x.open(1);
        assertEquals(4, (int) x.getNumberOfRows());
        // The fourth code still sits at element 3000 even though each element is 4 bytes wide.
        assertEquals(3000.0, x.getDataTable(3).getD("OFF"), 0.0);
        x.close();
        // a wrong sample period puts every later code off its place
        r = PacketFiles.run(M, "ICETC FUNC=Extract IN=" + dir.resolve("tcd") + " OUT= MODE=SDN /TEST /DELTA=2e-6");
        assertTrue(((String) r[1]).matches("(?s).*WARNING: TC=.* at index=1000.0 err=.* tolr=1.0E-7.*"), (String) r[1]);
    }

    @Test
    void topPrintsOrStoresTheFirstTime() {
        Object[] r = PacketFiles.run(M, "ICETC FUNC=Top IN=" + dir.resolve("tcd") + " MODE=SDN");
        assertEquals(9, r[0]);
        assertTrue(((String) r[1]).contains("TopTime=2024:03:15::12:34:56.000000000"), (String) r[1]);
        // With TIME=T the first time goes into M.results under T instead of being printed.
        r = PacketFiles.run(M, "ICETC FUNC=Top IN=" + dir.resolve("tcd") + " MODE=SDN TIME=T");
        assertFalse(((String) r[1]).contains("TopTime"));
        assertEquals(0.0, ((Time) M.results.get("T")).diff(t0), 1e-9);
    }

    /** MODE=ICE on a type-3000 file of 64-byte ICE headers (FS=1024 samples per packet). */
    @Test
    void extractReadsIcePacketHeaders() throws Exception {
        // Eight SX subrecords make 64-byte rows, the size of one ICE header.
        DataFile pf = new DataFile(M, dir.resolve("pk").toString(), "3000", "NH", 0);
        pf.setSubRecords("H0|SX,H1|SX,H2|SX,H3|SX,H4|SX,H5|SX,H6|SX,H7|SX");
        pf.setXDelta(1024e-6);
        pf.keywords.put("FS", "1024");
        pf.open(2);
        Data d = pf.getDataBuffer(1);
        ICEPacket p = new ICEPacket("SI", 1024, 0);
        for (int k = 0; k < 4; k++) {
            p.setCount(k);
            p.setChannel(k == 2 ? 2 : 1);
            // the code sits 10 samples into each packet; packet 1 has no valid code
            p.setTC(3, k == 1 ? 0 : 1, 10, t0.getWSec(), (k * 1024 + 10) * 1e-6);
            // Only the 64 header bytes go into each row.
            System.arraycopy(p.buf, 0, d.buf, 0, 64);
            pf.write(d, 1);
        }
        pf.close();
        extractsChannel1Codes("pk");
    }

    /** Extract with MODE=ICE /ICHN=1 finds the codes of channel 1 at offsets 10 and 3*1024+10. */
    void extractsChannel1Codes(String name) {
        assertEquals(9, PacketFiles.run(M, "ICETC FUNC=Extract IN=" + dir.resolve(name) + " OUT=" + dir.resolve(name + "x") + " MODE=ICE /ICHN=1")[0]);
        DataFile x = new DataFile(M, dir.resolve(name + "x").toString());
        x.open(1);
        assertEquals(2, (int) x.getNumberOfRows());
        assertEquals(10.0, x.getDataTable(0).getD("OFF"), 0.0);
        assertEquals(3 * 1024 + 10.0, x.getDataTable(1).getD("OFF"), 0.0);
        assertEquals(0.0, x.getDataTable(1).getD("DIFF"), 1e-9);
        x.close();
    }

    /** MODE=ICE on a type-1000 SI file of 4 ICE packets of 1024 samples (headers before each payload, keyword PACKET=ICE). */
    @Test
    void extractReadsTimeCodesOfAPacketFile() throws Exception {
        DataFile pf = new DataFile(M, dir.resolve("pf").toString(), "1000", "SI", 0);
        pf.setXDelta(1e-6);
        ICEPacket p = new ICEPacket("SI", 1024, 0);
        // With the handler set, each write puts the 64-byte header before its 1024-sample payload.
        pf.setPacketHandler(p);
        pf.open(2);
        Data d = pf.getDataBuffer(1024);
        for (int k = 0; k < 4; k++) {
            p.setCount(k);
            p.setChannel(k == 2 ? 2 : 1);
            p.setTC(3, k == 1 ? 0 : 1, 10, t0.getWSec(), (k * 1024 + 10) * 1e-6);
            pf.write(d, 1024);
        }
        pf.close();
        // Each packet is 64 header bytes plus 1024 int16 samples (2048 bytes).
        assertEquals(4 * (64 + 2048), PacketFiles.data(dir.resolve("pf")).remaining());
        extractsChannel1Codes("pf");
        Object[] r = PacketFiles.run(M, "ICETC FUNC=Top IN=" + dir.resolve("pf") + " MODE=ICE");
        assertTrue(((String) r[1]).contains("TopTime=2024:03:15::12:34:56.000000000"), (String) r[1]);
    }

    /** tab: 5 rows whose fields 11, 12, 13 hold status 1, offset 0 and time T0+k. */
    @Test
    void selectPicksRowsByTime() {
        DataFile tab = new DataFile(M, dir.resolve("tab").toString(), "3000", "NH", 0);
        tab.setSubRecords("F0|SD,F1|SD,F2|SD,F3|SD,F4|SD,F5|SD,F6|SD,F7|SD,F8|SD,F9|SD,F10|SD,TCS|SD,TCO|SD,TCWS|SD");
        tab.setXDelta(1e-6);
        tab.open(2);
        // F0 = k identifies the row, and TCWS is T0 plus k seconds in J1950 seconds.
        for (int k = 0; k < 5; k++) tab.writeDataTable(new Table("{F0=" + k + ",TCS=1,TCO=0,TCWS=" + (t0.toJ1950() + k) + "}"));
        tab.close();
        // 12:34:58.5 is T0 + 2.5 s, between rows 2 and 3: NearLE picks row 2, NearGE picks row 3,
        // and MinMax gives the first and last rows, 0 and 4.
        String sel = "ICETC FUNC=Select IN=" + dir.resolve("tab") + " OUT=" + dir.resolve("sel") + " TIME=2024:03:15::12:34:58.5 /SELMODE=";
        assertEquals(9, PacketFiles.run(M, sel + "NearLE")[0]);
        assertArrayEquals(new double[] {2}, rows("sel"));
        PacketFiles.run(M, sel + "NearGE");
        assertArrayEquals(new double[] {3}, rows("sel"));
        PacketFiles.run(M, sel + "MinMax");
        assertArrayEquals(new double[] {0, 4}, rows("sel"));
        // A time before T0 prints the boundary message and still selects row 0.
        Object[] r = PacketFiles.run(M, sel.replace("58.5", "50") + "NearLE");
        assertTrue(((String) r[1]).contains("Start time is not inside the file boundaries!"));
        assertArrayEquals(new double[] {0}, rows("sel"));
    }

    private double[] rows(String name) {
        DataFile f = new DataFile(M, dir.resolve(name).toString());
        f.open(1);
        double[] v = new double[(int) f.getNumberOfRows()];
        // Rows are identified by their F0 value.
        for (int i = 0; i < v.length; i++) v[i] = f.getDataTable(i).getD("F0");
        f.close();
        return v;
    }

    @Test
    void unknownFunctionIsNamed() {
        Object[] r = PacketFiles.run(M, "ICETC FUNC=Bogus IN=" + dir.resolve("tcd"));
        // The error names the bad function and lists the four valid ones.
        assertTrue(((String) r[1]).contains("Invalid FUNC=Bogus, choose from Top,Extract,Insert,Select"), (String) r[1]);
    }
}
