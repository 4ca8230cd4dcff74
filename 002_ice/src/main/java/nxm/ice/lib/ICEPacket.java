package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.Time;

/**
 * The 64-byte header of an ICE packet, little-endian: 0 keys "efg\0", 4 count (int32), 8 payload
 * bytes (int32), 12 format (2 chars, 0 = bytes), 14 channel (int16), 16 time-code mode (int8),
 * 17 time-code status (int8), 24 time-code sample offset, 32 whole and 40 fractional seconds
 * (J1950, float64). A packetised stream is each header followed by its payload.
 */
public class ICEPacket implements PacketHandler {
    public byte[] buf = new byte[64];

    public ICEPacket() {
        // Keys field at byte 0, as the class comment gives it; every other field starts at zero.
        Convert.packL(buf, 0, 0x676665);
    }

    /** Header for packets of elem elements of the given format (flags are not used here). */
    public ICEPacket(String format, int elem, int flags) {
        this();
        buf[12] = (byte) format.charAt(0);
        buf[13] = (byte) format.charAt(1);
        // Payload bytes = elem * bytes per element, e.g. 1024 elements of 4 bytes give 4096.
        Convert.packL(buf, 8, elem * getBPE());
    }

    private int getBPE() {
        // Format byte 0 means raw bytes, one byte per element.
        if (buf[12] == 0) return 1;
        return Data.getSPA(buf[12]) * Data.getBPS(buf[13]);
    }

    public void setBuffer(byte[] b, int off) { System.arraycopy(b, off, buf, 0, 64); }

    /**
     * Copies all 64 bytes, count and channel included.
     */
    public void copyFrom(ICEPacket p) { System.arraycopy(p.buf, 0, buf, 0, 64); }

    public int getCount() { return Convert.unpackL(buf, 4); }

    public void setCount(int count) { Convert.packL(buf, 4, count); }

    public void upCount() { setCount(getCount() + 1); }

    /**
     * The channel is a 16-bit field at byte 14.
     */
    public int getChannel() { return Convert.unpackI(buf, 14); }

    public void setChannel(int chan) { Convert.packI(buf, 14, (short) chan); }

    /** Payload bytes of the packet. */
    public int getBytes() { return Convert.unpackL(buf, 8); }

    /** Elements per packet. */
    public int getSize() { return getBytes() / getBPE(); }

    /** Elements per packet: a read of this many elements takes one packet. */
    public int getFixedSize() { return getSize(); }

    public void setTC(int mode, int status, double offset, double wsec, double fsec) {
        buf[16] = (byte) mode;
        buf[17] = (byte) status;
        Convert.packD(buf, 24, offset);
        Convert.packD(buf, 32, wsec);
        Convert.packD(buf, 40, fsec);
    }

    /** Sample offset of the time code inside the packet. */
    public double getTCO() { return Convert.unpackD(buf, 24); }

    /** Puts the time of the header's time code into t; returns its status, >0 when valid. */
    public int getTC(Time t, double offset, double delta) {
        // With a status of zero or less t is left unchanged; offset and delta are not used.
        int status = buf[17];
        if (status <= 0) return status;
        t.fromJ1950(Convert.unpackD(buf, 32));
        // Whole and fractional seconds are kept apart in the header and added here.
        t.addSec(Convert.unpackD(buf, 40));
        return status;
    }

    public String listHeader() {
        return "ICE count=" + getCount() + " chan=" + getChannel() + " size=" + getSize() + " bytes=" + getBytes()
            + " tc=" + buf[16] + "/" + buf[17] + " tco=" + getTCO() + " wsec=" + Convert.unpackD(buf, 32)
            + " fsec=" + Convert.unpackD(buf, 40);
    }
}
