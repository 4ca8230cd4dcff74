/*
 * Merges nchan input streams named IN1, IN2 and so on into one packetized output by visiting
 * channels in turn. When the inputs have no packet handler, open builds an ICE packet handler for
 * the output; otherwise each input's packet header is copied onto the output packet. Each process
 * call reads and writes one transfer from the next channel that has a full transfer available, and
 * returns -1 after a pass with none. /ARCH also archives each packet read, /SKIP thins each
 * channel's output, and /SWAP swaps byte pairs.
 */
package nxm.ice.prim;

import nxm.ice.lib.Archiver;
import nxm.ice.lib.ICEPacket;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;

public class picfanin extends Primitive {
    private DataFile hi, ho;
    private DataFile[] his;
    /**
     * iskp holds a per-channel countdown used by /SKIP.
     */
    private int nchan, ichan, lchan, xferp, skip, iskp[];
    private ICEPacket pkt;
    private Data db;
    private boolean renum, swap, hasip;
    private Archiver ha;

    public int open() {
        nchan = MA.getL("NCHAN");
        skip = MA.getL("/SKIP", 0);
        swap = MA.getState("/SWAP");
        renum = MA.getState("/RENUM");
        String root = MA.getCS("IN");
        his = new DataFile[nchan];
        iskp = new int[nchan];
        for (int nc = 0; nc < nchan; nc++) {
            hi = new DataFile();
            hi.init(this, root + (nc + 1), "1000", "S#,C#", 0);
            hi.open();
            his[nc] = hi;
            iskp[nc] = 0;
        }
        hi = his[0];
        hasip = hi.getPacketHandler() != null;

        ho = MA.getDataFile("OUT", hi, 0);
        // Without input packets, packet size comes from /TL or 4096 bytes' worth of elements.
        if (!hasip) {
            xfer = MA.getL("/TL", (int) (4096.0 / hi.dbpe));
            pkt = new ICEPacket(hi.getFormat(), xfer, 2);
            ho.setPacketHandler(pkt);
        }
        ho.open(2);
        pkt = (ICEPacket) ho.getPacketHandler();
        if (pkt == null) M.error("Could not packetize output file");

        startArchiver();

        xfer = MA.getL("/TL", pkt.getFixedSize());
        db = ho.getDataBuffer(xfer);
        // Starting at the last channel makes the first process call serve channel zero.
        ichan = nchan - 1;
        return 0;
    }

    public int process() {
        int lchan = ichan;
        do { // skip over dry channels
            ichan = ++ichan % nchan;
            hi = his[ichan];
            // Channels without a full transfer waiting are passed over.
            if (hi.avail() >= xfer) {
                int cn = ichan + 1; // number chans from 1!
                int n = hi.read(db);
                if (n == 0) return -1;
                if (n < 0) return 9;
                if (hasip) pkt.copyFrom((ICEPacket) hi.getPacketHandler());
                if (renum) pkt.setChannel(cn);

                // Archiving happens before the skip test, so every packet read is archived.
                if (ha != null) {
                    ha.setPktHeader((ICEPacket) hi.getPacketHandler());
                    ha.write(0L, db.buf, 0, n * ha.bpa, ichan);
                }
                // With skip 3, the countdown writes the first packet, then skips two and writes
                // the third, repeating for each channel.
                if (skip > 0) { // test skip
                    if (--iskp[ichan] > 0) return 0;
                    iskp[ichan] = skip;
                }
                if (swap) Convert.swap2(db.buf, 0, db.buf.length >> 1);
                ho.write(db);
                return 0;
            }
        } while (ichan != lchan); // no full packet available this time around
        // Every channel was visited without finding a full transfer.
        return -1;
    }

    public int close() {
        for (int nc = 0; nc < nchan; nc++)
            his[nc].close();
        ho.close();
        if (ha != null) ha.close();
        return 0;
    }

    public int getChannels() {
        return nchan;
    }

    /**
     * Opens an archiver only when /ARCH names a file, using the sourcepic passed in /SP; ha stays
     * null if the open fails.
     */
    private void startArchiver() {
        String fname = MA.getS("/ARCH");
        if (StringUtil.isNullOrEmpty(fname)) return;

        sourcepic sp = (sourcepic) MA.getO("/SP");
        ICEPacket apkt = new ICEPacket(ho.getFormat(), pkt.getSize(), 0);
        ha = new Archiver(sp);
        ha.init(sp, fname, ho, 0);
        ha.setPacketHandler(apkt);
        ha.setNChan(nchan);
        ha.setFS(0);
        ha.open(0x80 | 0x40);
        if (!ha.isOpen) ha = null;
    }
}
