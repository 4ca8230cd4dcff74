/*
 * Converts between sample positions and time codes in one of four functions chosen by FUNC. TOP
 * and EXTRACT read the input a block at a time. They take a time code from ICE or SDDS packet
 * headers, or else scan the raw data for time code words. From it they derive the time of element
 * zero (the top time) and write one record per time code with offset, whole and fractional
 * seconds, and drift from the first top time. INSERT copies the input while writing time code
 * words every hack elements and fill words in between. SELECT reads a time code table and bisects
 * it for valid rows. Each function reads its state from open, and process runs until it returns 9.
 */
package nxm.ice.prim;

import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.TimeCode;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.ice.lib.SDDSPacket;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class icetc extends Primitive {
    private final String funcList = "Top,Extract,Insert,Select";
    private final int TOP = 1;
    private final int EXTRACT = 2;
    private final int INSERT = 3;
    private final int SELECT = 4;
    private DataFile hi, ho;
    private ICEPacket pkt, hpkt;
    private SDDSPacket spkt;
    private Data dbi, dbo;
    private int func;
    private int nchn, ichn;
    private TimeCode tc = new TimeCode();
    private Time time = new Time(), timeTop = new Time(), timeZero;
    private int ndo, hack;
    private int xper, tag, ltag, seq, nseq = -1, seqerr = 0;
    private double delta, tolr;
    private boolean test, nopkt, gap, tic;
    private double exprate = 1, drift = 0, driftOffset = 0;
    /**
     * Scales the difference between successive SDDS tag words into the seconds written in the /GAP
     * field.
     */
    private static final double tag2time = 1.4992503748125937e-08;
    private final String selList = "MinMax,NearLE,NearGE";
    private final int MINMAX = 1;
    private final int NEARLE = 2;
    private final int NEARGE = 3;
    private int selMode;
    /**
     * Field indices read through hi.getData in SELECT: TCS is a status that is valid when above
     * zero, TCO an element offset, and TCWS a J1950 time in seconds.
     */
    private static final int TCS = 11;
    private static final int TCO = 12;
    private static final int TCWS = 13;

    public int open() {
        func = MA.getSelectionIndex("FUNC", funcList, 0);
        nchn = MA.getL("/NCHN", 1);
        ichn = MA.getL("/ICHN");
        test = MA.getState("/TEST");
        gap = MA.getState("/GAP");
        tic = MA.getState("/TIC");
        verbose = MA.getState("/VERBOSE");
        selMode = MA.getSelectionIndex("/SELMODE", selList, 0);

        hi = MA.getDataFile("IN", "1000,3000", "SB,SI,CI,NH", 0);
        hi.open(1);
        String mode = MA.getS("MODE");
        // Any MODE other than SDDS or ICE goes to the time code scanner, and then no packet
        // handler is set, so nopkt becomes true.
        if (mode.equals("SDDS")) {
            spkt = (SDDSPacket) hi.getPacketHandler();
        } else if (mode.equals("ICE")) {
            // Type class 3 input holds one packet header per record; process copies its first 64
            // bytes into hpkt instead of using the file's own handler.
            if (hi.typeClass == 3) hpkt = new ICEPacket(); else
                pkt = (ICEPacket) hi.getPacketHandler();
        } else
            tc.setMode(mode);
        nopkt = (pkt == null && hpkt == null && spkt == null);

        // Transfer length is 8192 elements by default, one record for header input, one fixed
        // packet for ICE, and 1024 bytes' worth of elements for SDDS; /TL overrides all of these.
        xfer = 8192;
        if (hpkt != null) xfer = 1;
        if (pkt != null) xfer = pkt.getFixedSize();
        if (spkt != null) xfer = 1024 / hi.getBPS();
        xfer = MA.getL("/TL", xfer);
        xper = xfer;
        delta = hi.getDelta();
        // Header records stand for a whole packet, so delta is divided by the FS samples per
        // packet; e.g. a record delta of 1e-3 with FS=1000 gives a per-sample delta of 1e-6.
        if (hpkt != null) {
            String fs = hi.keywords.getMain("FS");
            if (fs != null) xper = Convert.s2l(fs);
            delta = delta / xper;
        }
        delta = MA.getD("/DELTA", delta);
        dbi = hi.getDataBuffer(xfer);
        tc.bpe = hi.bpa;
        // hack is the element spacing between time code words; INSERT uses it through nextHack and
        // the raw scanner uses it to seek.
        hack = tc.getHack(delta);
        tolr = MA.getD("/TOLR", 100e-9);

        if (func == INSERT) {
            ho = MA.getDataFile("OUT", hi, 0);
            ho.open(2);
            time = MA.getTime("TIME", hi.getTime());
            tc.setTime(time);
            ho.setTime(time);
            ndo = tc.nextHack(delta);
        } else if (func == SELECT) {
            ho = MA.getDataFile("OUT", hi, 0);
            ho.open(2);
            time = MA.getTime("TIME");
            tc.setTime(time);
            ho.setTime(time);
        } else { // TOP or EXTRACT
            // Each output record holds OFF, WSEC, FSEC and DIFF, plus GAP with /GAP; its xdelta of
            // delta*xper spaces records one packet apart.
            ho = MA.getDataFile("OUT", "3000", "NH", 0);
            ho.setSubRecords("OFF|SD,WSEC|SD,FSEC|SD,DIFF|SD");
            if (gap) ho.setSubRecords("+GAP|SD");
            ho.setXDelta(delta * xper);
            ho.open(2 | 0x40);
            MR.put(MA.getU("TIME"), time);
            dbo = ho.getDataBuffer(1);
            ndo = xfer;
        }
        return 0;
    }

    public int process() {
        int n = 0;
        if (func == INSERT) {
            // ndo counts elements left before the next time code word; at zero, 128 elements are
            // overwritten with time code words, and ndo becomes the next hack distance minus what
            // was just written.
            if (ndo == 0) {
                n = hi.read(dbi, 128);
                if (n < 0) return 9;
                tc.setTimeCodeWords(dbi.buf, 0, n);
                ndo = tc.nextHack(delta) - n;
                ho.write(dbi, n);
            }
            // Reads never cross the next time code position because they are capped at ndo.
            n = hi.read(dbi, Math.min(ndo, xfer));
            if (n < 0) return 9;
            tc.setFillWords(dbi.buf, 0, n);
            ho.write(dbi, n);
            ndo -= n;
        } else if (func == SELECT) {
            // SELECT works in a single call and then ends by returning 9.
            double timeSearch = time.toJ1950();
            int numRows = (int)hi.getNumberOfRows();
            // Rows are bisected for the first and last valid status; -1 from the minimum search
            // means no row is valid.
            int indBeg = determineFileMin(0,numRows-1);
            if (indBeg < 0) throw new MidasException("Error! The input file has no valid times");
            int indEnd = determineFileMax(indBeg,(numRows-1));
            double timeMin = getTimeFile(indBeg);
            double timeMax = getTimeFile(indEnd);
            // The inequalities are strict, so a search time exactly equal to either end time
            // counts as outside.
            boolean timeValid = ((timeSearch > timeMin) && (timeSearch < timeMax));
            int currInd = -1;
            switch (selMode) {
                case NEARLE: {
                    if (!timeValid) {
                        M.warning("****************************************************************");
                        M.warning("** Start time is not inside the file boundaries!"); 
                        M.warning("** File range: "+timeString(timeMin)+ " -> "+timeString(timeMax));
                        M.warning("** Defaulting to the first valid index! ");
                        M.warning("** Use /SELMODE=MINMAX  with icetc to determine valid times!");
                        M.warning("****************************************************************");
                        currInd = indBeg;
                    } else {
                        // searchRec returns the row whose time is just below the search time.
                        currInd = searchRec(timeSearch,indBeg,indEnd);
                    }
                    Table tabInsert = hi.getDataTable(currInd);
                    ho.setData(0.0,tabInsert);
                }
                break;
                case NEARGE: {
                    if (!timeValid) {
                        M.warning("****************************************************************");
                        M.warning("** End time is not inside the file boundaries!"); 
                        M.warning("** File range: "+timeString(timeMin)+ " -> "+timeString(timeMax));
                        M.warning("** Defaulting to the last valid index! ");
                        M.warning("** Use /SELMODE=MINMAX  with icetc to determine valid times!");
                        M.warning("****************************************************************");
                        currInd = indEnd;
                    } else {
                        // Adding one moves to the row at or just after the search time.
                        currInd = searchRec(timeSearch,indBeg,indEnd)+1;
                    }
                    Table tabInsert = hi.getDataTable(currInd);
                    ho.setData(0.0,tabInsert);
                }
                break;
                // MINMAX writes the first valid row at x=0 and the last valid row at x=1.
                default: {
                    Table tabInsert = hi.getDataTable(indBeg);
                    ho.setData(0.0,tabInsert);
                    tabInsert = hi.getDataTable(indEnd);
                    ho.setData(1.0,tabInsert);
                }
            }
            return 9;
        } else { // TOP or EXTRACT
            // The offset is taken before the read, so it is the index of the block's first
            // element, divided across channels when nchn is positive.
            double offset = hi.getOffset();
            n = hi.read(dbi, xfer);
            if (n < 0) return 9;
            if (nchn > 0) offset = offset / nchn;
            int tcstat = 0;
            if (hpkt != null) {
                System.arraycopy(dbi.buf, 0, hpkt.buf, 0, 64);
                tcstat = hpkt.getTC(tc.time, offset, 0.0);
                int count = hpkt.getCount();
                int elem = hpkt.getSize();
                int chan = hpkt.getChannel();
                // Packets from other channels, or packets without a usable time code (tcstat <=
                // 0), are skipped without writing output.
                if (ichn >= 0 && chan != ichn) return 0;
                if (verbose) MT.writeln(hpkt.listHeader());
                if (tcstat <= 0) return 0;
                // If FS was absent, xper is still the one-record transfer length, so it takes the
                // first packet's element count.
                if (xper == 1) xper = elem;
                if (elem != xper) {
                    M.info("Packet size=" + xper + " change to " + elem);
                    xper = elem;
                }
                // A count of zero past the start means the source restarted; drift and the
                // reference top time are reset, and the output position is kept for the drift rate
                // in close.
                if (count == 0 && offset != 0) {
                    M.info("Packet count restart at " + offset);
                    drift = 0;
                    driftOffset = ho.getOffset();
                    timeZero = null;
                }
                // Converts to a sample index; e.g. count 3, 1000 elements per packet and TCO 12
                // give offset 3012.
                offset = hpkt.getTCO() + (double) count * elem;
            } else if (pkt != null) {
                tcstat = pkt.getTC(tc.time, offset, 0.0);
                int chan = pkt.getChannel();
                if (ichn >= 0 && chan != ichn) return 0;
                if (verbose) MT.writeln(pkt.listHeader());
                if (tcstat <= 0) return 0;
                offset += pkt.getTCO();
            } else if (spkt != null) {
                Time t=spkt.getTC();
                // When the SDDS packet carries no time, the previous time is advanced by one
                // transfer.
                if (t != null) tc.time = t;
                else tc.time.addSec(xfer * delta);
                if (verbose) MT.writeln(spkt.listHeader());
                seq = spkt.getCount();
                if (test && seq != nseq && nseq >= 0) {
                    seqerr++;
                    MT.writeln("Sequence Error expect=" + nseq + "  got=" + seq + "  at=" + offset);
                }
                // The expected next sequence skips any value whose low five bits are all set and
                // wraps at 16 bits; e.g. after 30 it expects 32, and after 65535 it expects 0.
                nseq = seq + 1;
                if ((nseq & 0x1f) == 0x1f) nseq++;
                nseq = nseq & 0xffff;
            } else {
                ndo = xfer;
                // A block with no time code word produces no output record.
                int off = tc.findTimeCodeWords(dbi.buf, 0, n);
                if (off < 0) {
                    ndo = xfer;
                    return 0;
                }
                offset += off;
            }
            // Top time is the time code minus delta*offset; e.g. 100.0 s at offset 2000 with delta
            // 1e-3 gives 98.0 s.
            timeTop.fromTime(tc.time);
            timeTop.addSec(- delta * offset);
            if (timeZero == null) {
                timeZero = new Time();
                timeZero.fromTime(timeTop);
            }
            // diff stays near zero while the time codes agree with delta; any growth in it is
            // drift.
            double diff = timeTop.diff(timeZero);
            if (ho.isOpen) {
                dbo.setD(0, offset);
                dbo.setD(1, tc.time.getWSec());
                dbo.setD(2, tc.time.getFSec());
                dbo.setD(3, diff);
                // Tag words are unpacked from bytes 4 on of the SDDS header; on the first packet
                // ltag is zero, so the nominal packet duration is used instead.
                if (gap) { // this is for SDDS packets only now
                    byte[] buf = new byte[64];
                    spkt.getBuffer(buf, 0);
                    tag = Convert.unpackL(buf, 4);
                    double tgap = ltag == 0 ? spkt.getSize() * delta : (tag - ltag) * tag2time;
                    dbo.setD(4, tgap);
                    ltag = tag;
                }
                ho.write(dbo, 1);
            }
            double adiff = Math.abs(diff);
            // With exprate 1, drift simply becomes the latest absolute diff, so aerr is the change
            // since the previous time code.
            double aerr = adiff - drift;
            if (test && aerr > tolr)
                M.warning("TC=" + tc.time + " at index=" + offset + " err=" + diff + " tolr=" + tolr);
            drift = exprate * adiff + (1 - exprate) * drift;
            // TOP ends after the first time code found, except under /TIC while the offset is
            // negative.
            if (func == TOP) {
                time.fromTime(timeTop);
                if (!tic || !(offset < 0)) return 9;
            }
            // For raw scanning, seeks to four elements before the next expected time code word so
            // the next read finds it.
            if (nopkt) hi.seek(offset + hack - 4.0);
            ndo = 256;
            time.fromTime(tc.time);
        }
        return 0;
    }

    public int close() {
        hi.close();
        ho.close();
        // Rate is drift over the seconds covered by the output records written since driftOffset,
        // each spanning delta*xper.
        double driftrate = drift / ((ho.getOffset() - driftOffset) * delta * xper);
        if (test) M.info("TC drift total= " + drift + " sec  Rate=" + driftrate + " sec/sec");
        if (test && seqerr > 0) M.info("SDDS seq err total= " + seqerr);
        // TopTime is printed only when no TIME result was named.
        if (func == TOP && !MA.isPresent("TIME"))
            MT.writeln("TopTime=" + time.toString(9));
        return 0;
    }


    private String timeString(double currTime) {
        Time t = new Time();
        t.fromJ1950(currTime);
        return t.toString();
    }

    /**
     * Gives a row's top time: its time code seconds minus its offset converted to seconds.
     */
    private double getTimeFile(int currInd) {
        return hi.getData(currInd,TCWS).getD(0) - hi.getData(currInd,TCO).getD(0)*delta;
    }

    private boolean getValidFile(int currInd) {
        return hi.getData(currInd,TCS).getP(0)>0;
    }

    /**
     * Bisects toward the first valid row; this finds it when invalid rows form a leading run. If
     * neither end is valid, it falls back to a linear scan from row zero up to currEnd.
     */
    private int determineFileMin(int currBeg, int currEnd) {
        boolean valBeg = getValidFile(currBeg);
        boolean valEnd = getValidFile(currEnd);
        if (!valBeg && !valEnd) return determineFileMinLinear(currEnd);
        // If the the beginning of interval is valid, just return
        if (valBeg) return currBeg;
        // If 1 index diff, return the last index
        if ((currEnd-currBeg) <= 1) {
            if (valEnd)
                return currEnd;
            else 
                return -1;
        }
        // find the current index
        int currMid = currBeg+(currEnd-currBeg)/2;
        if (getValidFile(currMid))
            return determineFileMin(currBeg,currMid);
        else
            return determineFileMin(currMid,currEnd);
    }

    /**
     * Returns -1 when no row up to currMax is valid.
     */
    private int determineFileMinLinear(int currMax) {
	for (int x=0; x<=currMax; x++)
	    if (getValidFile(x)) return x;
	return -1;
    }

    /**
     * Mirror of determineFileMin, bisecting toward the last valid row when invalid rows form a
     * trailing run.
     */
    private int determineFileMax(int currBeg, int currEnd) {
        boolean valBeg = getValidFile(currBeg);
        boolean valEnd = getValidFile(currEnd);
        if (!valBeg && !valEnd) return determineFileMaxLinear(currBeg,currEnd);
        // If the the end of interval is valid, just return
        if (valEnd) return currEnd;
        // If 1 index diff, return the first index
        if ((currEnd-currBeg) <= 1) {
            if (valBeg)
                return currBeg;
            else 
                return -1;
        }
        // find the current index
        int currMid = currBeg+(currEnd-currBeg)/2;
        if (getValidFile(currMid))
            return determineFileMax(currMid,currEnd);
        else
            return determineFileMax(currBeg,currMid);
    }

    /**
     * Scans down from currEnd and returns currBeg when none above it is valid.
     */
    private int determineFileMaxLinear(int currBeg, int currEnd) {
	for (int x=currEnd; x>currBeg; x--)
	    if (getValidFile(x)) return x;
	return currBeg;
    }

    /**
     * Keeps time(indBeg) < time <= time(indEnd) while halving, so on times sorted ascending it
     * ends with the row just below time.
     */
    private int searchRec(double time, int indBeg, int indEnd) {
        if ((indEnd-indBeg) <=1)
            return indBeg;
        int indMid = indBeg+(indEnd-indBeg)/2;
        double currTime = getTimeFile(indMid);
        if (currTime < time) 
            return searchRec(time,indMid,indEnd);
        else
            return searchRec(time,indBeg,indMid);
    }

}
