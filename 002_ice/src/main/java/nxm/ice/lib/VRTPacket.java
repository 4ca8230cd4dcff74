package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;

/**
 * VITA-49 (VRT) packet header, big-endian words. Word 0: type (bits 31-28), class id present (27),
 * trailer present (26), TSI (23-22), TSF (21-20), 4-bit count (19-16), packet size in 32-bit words
 * (15-0). Types 1 and 3 carry a stream id; class id takes 2 words, TSI 1 and TSF 2.
 */
public class VRTPacket implements PacketHandler {
    private byte[] buf = new byte[64];

    /**
     * A short source copies only what it has; the remaining bytes keep their previous values.
     */
    public void setBuffer(byte[] b, int off) { System.arraycopy(b, off, buf, 0, Math.min(64, b.length - off)); }

    public void getBuffer(byte[] b, int off) { System.arraycopy(buf, 0, b, off, 64); }

    public int getCount() { return buf[1] & 0xf; }

    private int word0() { return ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff); }

    /** Header bytes before the payload. */
    public int getHeaderSize() {
        int w = word0();
        // Bit 28 is set for types 1 and 3, adding the stream id word, e.g. type 1 with TSI and
        // TSF: 4*(1+1+1+2) = 20 bytes.
        return 4 * (1 + ((w >>> 28) & 1) + ((w >> 27) & 1) * 2 + (((w >> 22) & 3) != 0 ? 1 : 0) + (((w >> 20) & 3) != 0 ? 2 : 0));
    }

    /** Payload elements of 4 bytes (one CI sample or one 32-bit word). */
    public int getSize() {
        int w = word0();
        // Packet words less the header words and the trailer word, if present.
        return (w & 0xffff) - getHeaderSize() / 4 - ((w >> 26) & 1);
    }
}
