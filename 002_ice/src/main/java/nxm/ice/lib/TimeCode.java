package nxm.ice.lib;

import nxm.sys.lib.Time;

/**
 * Time codes carried in a stream of samples of bpe bytes, one code every hack samples (1 ms of
 * samples, at least 256). A code rides on the low bit of 73 samples in a row: the sync 111111110, then the
 * whole seconds (J1950, 32 bits) and the nanoseconds (32 bits), high bit first. Every other sample
 * (fill) has its low bit clear. (Not DevIce.TimeCode.)
 */
public class TimeCode {
    public Time time = new Time();
    /** Bytes per sample of the stream (2 for SI, 4 for CI, 1 for SB); the code bit is the low bit of its first byte. */
    public int bpe = 2;
    private String mode = "SDN";
    private double period;
    private boolean coded;
    private static final int SYNC = 9, BITS = 73;

    public void setMode(String mode) { this.mode = mode; }

    /** Samples between codes for the sample period delta. */
    public int getHack(double delta) {
        // E.g. delta 1e-6 gives 1000 samples; delta 1e-5 gives 100, raised to 256, so the period
        // is then 2.56 ms.
        int hack = Math.max(256, (int) Math.round(1e-3 / delta));
        period = hack * delta;
        return hack;
    }

    /** Time of the next code (the first one is moved up to a whole multiple of the code period). */
    public void setTime(Time t) {
        time.fromTime(t);
        coded = false;
    }

    /**
     * Samples to the next code: before the first code, from the time set to the next whole code
     * period (time moves there); after a code, hack.
     */
    public int nextHack(double delta) {
        int hack = getHack(delta);
        if (coded) return hack;
        // Samples up to the next multiple of period within the second, e.g. period 1 ms, fsec
        // 0.0004, delta 1e-6 gives 600; % hack turns an already aligned time into 0.
        int n = (int) Math.round((period - time.getFSec() % period) / delta) % hack;
        time.addSec(n * delta);
        return n;
    }

    /** Writes the code of time into the first of n samples at byte off (fill after it); time moves on one period. */
    public void setTimeCodeWords(byte[] buf, int off, int n) {
        long ws = (long) time.getWSec(), ns = Math.round(time.getFSec() * 1e9);
        // Rounding can reach a full second; carry it into ws.
        if (ns >= 1000000000L) { ws++; ns -= 1000000000L; }
        for (int i = 0; i < n && off + bpe * i < buf.length; i++) {
            // Samples 0-7 carry 1 and 8 carries 0 (sync), 9-40 ws and 41-72 ns high bit first, the
            // rest fill 0.
            int b = i < SYNC ? (i < SYNC - 1 ? 1 : 0) : i < 41 ? (int) (ws >> (40 - i)) & 1 : i < BITS ? (int) (ns >> (72 - i)) & 1 : 0;
            // Only the low bit changes; the rest of the sample is kept.
            buf[off + bpe * i] = (byte) ((buf[off + bpe * i] & ~1) | b);
        }
        time.addSec(period);
        coded = true;
    }

    /** Clears the code bit of n samples at byte off. */
    public void setFillWords(byte[] buf, int off, int n) {
        for (int i = 0; i < n && off + bpe * i < buf.length; i++) buf[off + bpe * i] &= ~1;
    }

    /** Sample offset of the first whole code in n samples at byte off, -1 if none; sets time. */
    public int findTimeCodeWords(byte[] buf, int off, int n) {
        n = Math.min(n, (buf.length - off) / bpe);
        // A code is matched only if all 73 samples lie inside the buffer.
        for (int i = 0; i + BITS <= n; i++) {
            // A code starts only after a clear low bit, so a run of more than eight ones is not
            // matched partway in.
            if (i > 0 && (buf[off + bpe * (i - 1)] & 1) != 0) continue;
            int j = 0;
            while (j < SYNC && (buf[off + bpe * (i + j)] & 1) == (j < SYNC - 1 ? 1 : 0)) j++;
            if (j < SYNC) continue;
            long ws = 0, ns = 0;
            for (j = SYNC; j < 41; j++) ws = (ws << 1) | (buf[off + bpe * (i + j)] & 1);
            for (; j < BITS; j++) ns = (ns << 1) | (buf[off + bpe * (i + j)] & 1);
            time.fromJ1950(ws);
            time.addSec(ns * 1e-9);
            return i;
        }
        return -1;
    }
}
