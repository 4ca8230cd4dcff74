package nxm.ice.prim;

import java.nio.file.Path;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/** Inputs and runs for ICEDIFF, ICEMUX, ICEPA and ICEMEASURE: files written through DataFile, command lines through the shell. */
class FileJobs {

    /** Writes name.tmp: type, format, frame length (type 2000, else 0), xstart, xdelta and the values (I/Q interleaved for C formats). */
    static void mk(Midas M, Path name, int type, String fmt, int subsize, double xstart, double xdelta, double[] v) {
        DataFile f = new DataFile(M, name.toString(), "" + type, fmt, 0);
        // A subsize of 0 or less leaves the frame length unset.
        if (subsize > 0) f.setSubSize(subsize);
        f.setXStart(xstart);
        f.setXDelta(xdelta);
        f.open(2);
        // For C formats v holds I/Q pairs, so 32 values give 16 elements; an odd trailing value is
        // dropped by the integer division.
        Data d = new Data(fmt.charAt(0) == 'C' ? "CD" : "SD", v.length / (fmt.charAt(0) == 'C' ? 2 : 1));
        d.uncast(v, true);
        f.write(d);
        f.close();
    }

    /** A type-2000 SF file of one 1024-bin frame. */
    static void frame(Midas M, Path name, double[] v) {
        mk(M, name, 2000, "SF", 1024, 0, 1, v);
    }

    /** 1024 bins of 1.0 with value v[k+1] at bin v[k]. */
    static double[] bins(double... kv) {
        double[] s = new double[1024];
        java.util.Arrays.fill(s, 1.0);
        // kv is read as (bin, value) pairs; an odd length or a bin outside 0..1023 throws.
        for (int i = 0; i < kv.length; i += 2) s[(int) kv[i]] = kv[i + 1];
        return s;
    }

    /** The values of a data file (scalars, as doubles). */
    static double[] values(Midas M, Path name) {
        DataFile f = new DataFile(M, name.toString());
        f.open(1);
        f.setDFS(0);
        Data d = f.getDataBuffer((int) f.getSize());
        int n = f.read(d);
        f.close();
        double[] v = d.castD(true);
        // Only the n elements read are kept, times f.spa values each; a negative n gives an empty
        // array.
        return java.util.Arrays.copyOf(v, Math.max(0, n) * f.spa);
    }

    /** The records of a type-3000 file. */
    static Table[] records(Midas M, Path name) {
        DataFile f = new DataFile(M, name.toString());
        f.open(1);
        Table[] t = new Table[(int) f.getNumberOfRows()];
        for (int i = 0; i < t.length; i++) t[i] = f.getDataTable(i);
        f.close();
        return t;
    }

    /** Runs one command line; returns its status and what it printed. */
    static Object[] run(Midas M, String line) {
        // This shares PacketFiles' way of capturing the status and the printed text.
        return PacketFiles.run(M, line);
    }
}
