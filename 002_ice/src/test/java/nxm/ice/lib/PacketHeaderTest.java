/*
 * Checks header fields of ICEPacket, VRTPacket and SDDSPacket: count, channel, data size and time
 * code. Each class reads a header from a byte array at an offset given to setBuffer. ICEPacket
 * also builds its own header from a format and element count, and copies fields from another
 * packet.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Time;

/** Header rules (count, channel, size, time code) of the ICE, VRT and SDDS packet classes. */
class PacketHeaderTest {

    @Test
    void icePacketFields() {
        // 128 elements of SI take 256 bytes, 2 bytes each. 8 elements of CF take 64 bytes, 8 bytes
        // each.
        ICEPacket p = new ICEPacket("SI", 128, 2);
        assertArrayEquals(new byte[] {0x65, 0x66, 0x67, 0}, java.util.Arrays.copyOf(p.buf, 4));
        assertEquals(128, p.getSize());
        assertEquals(256, p.getBytes());
        p.setCount(41);
        // setCount(41) followed by upCount leaves 42 in the count field at byte 4.
        p.upCount();
        p.setChannel(3);
        assertEquals(42, Convert.unpackL(p.buf, 4));
        assertEquals(3, Convert.unpackI(p.buf, 14));
        assertEquals(64, new ICEPacket("CF", 8, 0).getBytes());
        // a packet of the eth/icepkts inputs: count at byte 4, payload bytes at 8, sid in 14-15
        byte[] b = new byte[80];
        // The header starts at byte 16 of b, so each field offset is 16 more than in p.buf.
        System.arraycopy(p.buf, 0, b, 16, 4);
        b[20] = 7;
        Convert.packL(b, 24, 256);
        // With the value 5<<16 at packet byte 12, the channel in bytes 14-15 reads 5.
        Convert.packL(b, 28, 5 << 16);
        ICEPacket q = new ICEPacket();
        q.setBuffer(b, 16);
        assertEquals(7, q.getCount());
        assertEquals(5, q.getChannel());
        assertEquals(256, q.getSize());
        // copyFrom takes q's channel over into p.
        p.copyFrom(q);
        assertEquals(5, p.getChannel());
    }

    @Test
    void icePacketTimeCode() {
        ICEPacket p = new ICEPacket("SI", 128, 0);
        Time t = new Time();
        t.fromJ1950(100.0);
        // Before setTC, getTC returns 0 and leaves the given time at 100.0.
        assertEquals(0, p.getTC(t, 0.0, 0.0));
        assertEquals(100.0, t.toJ1950(), 1e-9);
        // After setTC, getTC returns 1 and sets whole seconds 2.3e9 and fraction 0.25, and getTCO
        // gives the 12.0 passed in.
        p.setTC(3, 1, 12.0, 2.3e9, 0.25);
        assertEquals(1, p.getTC(t, 0.0, 0.0));
        assertEquals(2.3e9, t.getWSec(), 0.0);
        assertEquals(0.25, t.getFSec(), 1e-12);
        assertEquals(12.0, p.getTCO(), 0.0);
    }

    @Test
    void vrtPacketCountAndSize() {
        VRTPacket v = new VRTPacket();
        // type 1 with class id and trailer, TSI and TSF set, count 5, 362 words: 7 header words
        v.setBuffer(new byte[] {0x1C, 0x65, 0x01, 0x6A, 0, 0, 0, 0}, 0);
        assertEquals(5, v.getCount());
        assertEquals(354, v.getSize());
        v.setBuffer(new byte[] {0x00, 0x0F, 0x01, 0x00}, 0);
        assertEquals(15, v.getCount());
        assertEquals(255, v.getSize());
    }

    @Test
    void sddsPacketCountSizeAndTime() {
        byte[] b = new byte[64];
        Convert.packL(b, 4, 1234);
        b[9] = 16;
        b[10] = 0x12;
        b[11] = 0x34;
        SDDSPacket s = new SDDSPacket();
        s.setBuffer(b, 0);
        assertEquals(0x1234, s.getCount());
        assertEquals(512, s.getSize());
        assertNull(s.getTC());
        byte[] c = new byte[64];
        s.getBuffer(c, 0);
        assertEquals(1234, Convert.unpackL(c, 4));
        b[9] = 8;
        b[12] = 0x40;
        // The time field counts 4e9 ticks a second, so 2000 ticks are 500 ns and getYiS reads
        // 3.0000005.
        long tt = 3 * 4000000000L + 2000; // 3 s + 500 ns into the year
        for (int i = 0; i < 8; i++) b[16 + i] = (byte) (tt >> (56 - 8 * i));
        s.setBuffer(b, 0);
        assertEquals(1024, s.getSize());
        assertEquals(3.0000005, s.getTC().getYiS(), 1e-7);
    }
}
