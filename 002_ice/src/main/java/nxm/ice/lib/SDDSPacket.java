package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Time;

/**
 * SDDS packet header as received: 8 bytes of receive prefix (a 32-bit arrival tag at byte 4,
 * little-endian), then the 56-byte SDDS header (big-endian) at byte 8, so the 1024-byte payload
 * starts at byte 64. SDDS fields used: byte 1 bits per sample (low 5 bits), 2-3 frame sequence
 * count, 4 bit 6 time tag valid, 8-15 time tag in 250 ps units from the start of the year.
 */
public class SDDSPacket implements PacketHandler {
    private byte[] buf = new byte[64];

    public void setBuffer(byte[] b, int off) { System.arraycopy(b, off, buf, 0, 64); }

    public void getBuffer(byte[] b, int off) { System.arraycopy(buf, 0, b, off, 64); }

    /** 16-bit frame sequence count (counters skip values that are 31 modulo 32). */
    public int getCount() { return ((buf[10] & 0xff) << 8) | (buf[11] & 0xff); }

    /** Payload elements: 1024 bytes of samples of the header's bits per sample (16 if unset). */
    public int getSize() {
        int bps = buf[9] & 0x1f;
        // 1024 bytes are 8192 bits: 16 bits per sample give 512 elements, 8 give 1024.
        return 8192 / (bps == 0 ? 16 : bps);
    }

    /** Time of the time tag in the current year, null when the tag is not valid. */
    public Time getTC() {
        if ((buf[12] & 0x40) == 0) return null;
        long tt = 0;
        // SDDS bytes 8-15 (time tag), big-endian.
        for (int i = 16; i < 24; i++) tt = (tt << 8) | (buf[i] & 0xff);
        Time t = new Time();
        t.fromCurrent();
        // Start of the current year: the current time less its seconds into the year, rounded to a
        // whole second.
        t.fromJ1950(Math.rint(t.toJ1950() - t.getYiS()));
        // 4e9 ticks of 250 ps per second; whole seconds and remainder are added apart to keep
        // precision.
        t.addSec(tt / 4000000000L);
        t.addSec((tt % 4000000000L) * 250e-12);
        return t;
    }

    public String listHeader() {
        return "SDDS count=" + getCount() + " size=" + getSize() + " ttv=" + ((buf[12] >> 6) & 1)
            + " tag=" + Convert.unpackL(buf, 4);
    }
}
