package nxm.ice.lib;

import java.io.RandomAccessFile;

import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * An archive of ICE-packetised files name_1 .. name_N, one per channel (N from setNChan, at least
 * 1), modelled on a template file; each packet is its 64-byte header followed by the payload. On
 * close the table of contents name_toc (type 3000: TIME J1950, LENGTH seconds, RATE samples/s, one
 * record per file) is written; ArchSFN names the files from it. The export stream of an archive is
 * the 512-byte header of name_1 (data start 512, size of all files) followed by the data of all
 * files in order.
 */
public class Archiver {
    public int bpa;
    public boolean isOpen;
    private Midas M;
    private String name;
    private DataFile tmpl;
    private DataFile[] dfs;
    private long[] nbytes;
    private int[] counts;
    /**
     * fs -1 leaves the files' own setting alone.
     */
    private int nchan = 1, fs = -1;
    private double total;
    private ICEPacket ph = new ICEPacket(), phdr, opkt = new ICEPacket();
    private RandomAccessFile[] raf;
    private long[] rstart, rlen;
    private byte[] ehdr;
    private boolean imp;

    public Archiver() {}

    /** Archiver owned by a command (the owner is not used). */
    public Archiver(Object owner) {}

    /** Owner command, archive name, template file (type, format, delta, time), flags (unused). */
    public void init(Object owner, String name, DataFile tmpl, int flags) {
        this.name = name;
        this.tmpl = tmpl;
        M = tmpl.M;
        bpa = tmpl.bpa;
    }

    public void setPacketHandler(ICEPacket p) { ph = p; }

    /** Header to write with the next packet (null: the archiver's own, counted per channel). */
    public void setPktHeader(ICEPacket p) { phdr = p; }

    public void setNChan(int n) { nchan = Math.max(1, n); }

    public void setFS(int fs) { this.fs = fs; }

    /** Opens the channel files (flags 128 native, 0x40 optional: not used by the Java files). */
    public int open(int flags) {
        dfs = new DataFile[nchan];
        nbytes = new long[nchan];
        counts = new int[nchan];
        isOpen = true;
        for (int c = 0; c < nchan; c++) {
            dfs[c] = new DataFile(M, name + "_" + (c + 1), tmpl, 0);
            if (fs >= 0) dfs[c].setFS(fs);
            // One failed channel makes isOpen false, but the remaining files are still opened.
            isOpen &= dfs[c].open(2);
        }
        return isOpen ? 1 : -1;
    }

    private int header(int bytes, int chan) {
        // A negative chan goes to channel 0; one at or past nchan wraps modulo nchan.
        int c = Math.max(0, chan) % nchan;
        // A header given by setPktHeader is copied unchanged; only the archiver's own gets a
        // per-channel count and a 1-based channel.
        opkt.copyFrom(phdr != null ? phdr : ph);
        if (phdr == null) {
            opkt.setCount(counts[c]++);
            opkt.setChannel(c + 1);
        }
        // The payload size is always rewritten, whichever header was copied.
        Convert.packL(opkt.buf, 8, bytes);
        // Each packet is its 64-byte header directly followed by the payload.
        dfs[c].write(opkt.buf, 0, 64);
        nbytes[c] += bytes;
        total += bytes;
        return c;
    }

    /** Writes one packet of bytes from buf at off for channel chan (0-based); pos is not used. */
    public void write(long pos, byte[] buf, int off, int bytes, int chan) {
        dfs[header(bytes, chan)].write(buf, off, bytes);
    }

    /** Writes one packet of bytes from native memory ptr+off for channel chan. */
    public void write(long ptr, int off, int bytes, int chan) {
        dfs[header(bytes, chan)].write(ptr, off, bytes);
    }

    public void flush() {
        for (DataFile df : dfs) df.flush();
    }

    /** Payload elements written so far. */
    public double getOffset() { return total / bpa; }

    /** Size of the template in elements. */
    public double getSize() { return tmpl.getSize(); }

    public void close() {
        // Export or import: an export only closes its files, while an import also writes the toc
        // for name_1.
        if (raf != null) {
            try { for (RandomAccessFile r : raf) r.close(); } catch (Exception e) { }
            if (!imp) return;
            DataFile df = new DataFile(M, name + "_1", "", "", 0);
            // LENGTH is size times delta in seconds and RATE is 1/delta.
            if (df.open(33)) writeToC(new double[][] {{df.getTime().toJ1950(), df.getSize() * df.getDelta(), 1 / df.getDelta()}});
            df.close();
        }
        if (dfs == null) return;
        double[][] recs = new double[nchan][];
        for (int c = 0; c < nchan; c++) {
            dfs[c].close();
            // Seconds = payload bytes / bytes per element * delta, e.g. 8000 bytes, dbpe 4, delta
            // 1e-3 gives 2 s.
            recs[c] = new double[] {tmpl.getTime().toJ1950(), nbytes[c] / tmpl.dbpe * tmpl.getDelta(), 1 / tmpl.getDelta()};
        }
        // With dfs null a second close returns early and does not rewrite the toc.
        dfs = null;
        isOpen = false;
        writeToC(recs);
    }

    private void writeToC(double[][] recs) {
        DataFile toc = new DataFile(M, name + "_toc", "3000", "NH", 0);
        toc.setSubRecords("TIME|SD,LENGTH|SD,RATE|SD");
        toc.open(2);
        for (double[] r : recs) toc.writeDataTable(new Table("{TIME=" + r[0] + ",LENGTH=" + r[1] + ",RATE=" + r[2] + "}"));
        toc.close();
    }

    /**
     * Archiver for the export stream of archive name (dir -1: hdr receives its 512-byte header) or
     * for an import into name_1 (dir 1: hdr is the header given); isOpen tells if it worked.
     */
    public static Archiver openForExport(Midas M, String name, byte[] hdr, int dir) {
        Archiver a = new Archiver();
        a.M = M;
        a.name = name;
        a.ehdr = hdr;
        try {
            if (dir > 0) {
                a.imp = true;
                // An import gets a single length: the data size field (byte 40) of the header
                // given.
                a.rlen = new long[] {(long) Convert.unpackD(hdr, 40)};
                a.raf = new RandomAccessFile[] {new RandomAccessFile(name + "_1.tmp", "rw")};
                a.raf[0].setLength(0);
            } else {
                ToC toc = new ToC(M, name + "_toc", 0, -1.0, 1);
                int n = toc.size();
                a.raf = new RandomAccessFile[n];
                a.rstart = new long[n];
                a.rlen = new long[n];
                long sum = 0;
                for (int i = 0; i < n; i++) {
                    DataFile df = new DataFile(M, name + "_" + (i + 1), "", "", 0);
                    df.open(33);
                    // The first file's header becomes the export header; its data size is replaced
                    // by the sum below.
                    if (i == 0) System.arraycopy(df.hb, 0, hdr, 0, 512);
                    a.rstart[i] = (long) Convert.unpackD(df.hb, 32);
                    // Bytes 32 and 40 hold the data start and data size, so each file's own header
                    // is skipped on read.
                    sum += a.rlen[i] = (long) Convert.unpackD(df.hb, 40);
                    a.raf[i] = new RandomAccessFile(df.filename, "r");
                    df.close();
                }
                Convert.packD(hdr, 40, sum);
            }
            Convert.packL(hdr, 12, 0);
            Convert.packL(hdr, 28, 0);
            // The exported data follows the 512-byte header directly.
            Convert.packD(hdr, 32, 512);
            if (a.imp) a.raf[0].write(hdr, 0, 512);
            // An archive with no files reports not open.
            a.isOpen = a.raf.length > 0;
        } catch (Exception e) {
            // After a failure isOpen stays false; the caller must check it.
            M.warning("Archiver export of " + name + ": " + e);
        }
        return a;
    }

    /** Bytes of the export stream: the 512-byte header and all data. */
    public long getExportSize() {
        long sum = 512;
        if (rlen != null) for (long l : rlen) sum += l;
        return sum;
    }

    /** Reads up to n bytes of the export stream at offset (the header part alone when offset < 512); <0 on error. */
    public int readExport(byte[] bb, long offset, int n) {
        if (offset < 512) {
            // A read that starts in the header stops at byte 512, even if n asks for more.
            n = (int) Math.min(n, 512 - offset);
            System.arraycopy(ehdr, (int) offset, bb, 0, n);
            return n;
        }
        try {
            offset -= 512;
            // offset is reduced by each file's length until it falls inside one, e.g. rlen
            // {1000,500} and offset 512+1200 reads file 2 at 200.
            for (int i = 0; i < raf.length; offset -= rlen[i++]) {
                if (offset >= rlen[i]) continue;
                raf[i].seek(rstart[i] + offset);
                // The read is clipped to the end of that file, so one call never spans two files;
                // past the last file it returns -1.
                return raf[i].read(bb, 0, (int) Math.min(n, rlen[i] - offset));
            }
        } catch (Exception e) { }
        return -1;
    }

    /** Appends n imported bytes. */
    public void writeExport(byte[] bb, int n) {
        try { raf[0].write(bb, 0, n); } catch (Exception e) { M.warning("Archiver import: " + e); }
    }

    /** Table of contents of a sequential archive: TIME, LENGTH, RATE records of its files. */
    public static class ToC {
        public DataFile df;
        public Rec tocr = new Rec();
        private double[][] recs = new double[0][];

        /** Reads the toc name (ref: a Midas or the owner; count and dval are not used; flags 1 = input, 64 optional). */
        public ToC(Object ref, String name, int count, double dval, int flags) {
            df = new DataFile(ref instanceof Midas ? (Midas) ref : Shell.getMidasContext(), name, "3000", "", 0);
            // If the toc cannot be opened, recs stays empty and isOpen() is false.
            if (!df.open(flags | 33)) return;
            recs = new double[(int) df.getNumberOfRows()][];
            for (int i = 0; i < recs.length; i++) {
                Table t = df.getDataTable(i);
                recs[i] = new double[] {t.getD("TIME"), t.getD("LENGTH"), t.getD("RATE")};
            }
            df.close();
        }

        public boolean isOpen() { return recs.length > 0; }

        public int size() { return recs.length; }

        /** Total length in seconds. */
        public double getLength() {
            double sum = 0;
            for (double[] r : recs) sum += r[1];
            return sum;
        }

        /** Loads record i (0-based) into tocr. */
        public void read(int i) { tocr.r = recs[i]; }
    }

    /** One record of a ToC. */
    public static class Rec {
        private double[] r = new double[3];
        public double getTime() { return r[0]; }
        public double getLength() { return r[1]; }
        public double getRate() { return r[2]; }
    }
}
