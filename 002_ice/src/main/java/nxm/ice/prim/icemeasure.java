/*
 * Computes one measurement per input frame, chosen by FUNC from a fixed list, and records each
 * result as a "{KEY=value,...}" row in the OUT file. open() reads that function's arguments, names
 * the output subrecords and precomputes bin index ranges, linear thresholds and scale factors into
 * fields. process() reads a frame of IN1, plus a frame of IN2 for MSE and SONET, applies the
 * matching calculation to those ranges and inserts the row, except while SONET is still searching
 * for alignment. The spectral functions take 10*log10 of bin values and rank bins with a
 * descending QuickSort that carries each value's bin index along; they convert between frequencies
 * and bins through mapFreq, unmapFreq, freqFromInd and fillIndices, which rely on fs, fpb, xfer
 * and complex as set in open(). FLASH instead writes the frame to a card through MDevIce and
 * compares what it reads back, and close() closes every file that was opened.
 */
package nxm.ice.prim;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import nxm.ice.lib.MDevIce;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

/**
 * Fields are filled by open() and read by process(), so open() must run first. Several are reused
 * with a different meaning per function: indsn holds bin lists for HARM and NPR, segment end bins
 * for MSE and bit weights for HIST, and thresh holds a power ratio for the spectral functions but
 * 2^levels for UDP.
 */
public class icemeasure extends Primitive
{
    /**
     * The function constants below equal positions in this list counting from 1, so Bandwidth is 1
     * and Udp is 11; reordering or inserting names means renumbering them.
     */
    private static final String	funcList="Bandwidth,Characterize,Flash,Harmonics,Histogram,Mse,NoiseFloor,Notch,Npr,Sonet,Udp";

    private static final int	BAND=1;
    private static final int	CHAR=2;
    private static final int	FLASH=3;
    private static final int	HARM=4;
    private static final int	HIST=5;
    private static final int	MSE=6;
    private static final int	NOISE=7;
    private static final int	NOTCH=8;
    private static final int	NPR=9;
    private static final int	SONET=10;
    private static final int	UDP=11;

    /**
     * FLASH insists that the input file holds exactly this many SB elements, writes that many
     * bytes to the card and reads the same number back.
     */
    private static final int	FLASHSIZE=65536;	// 64K
    /**
     * SONET's two modes, kept in mode: MATCH while searching for the IN1 offset that lines up with
     * IN2, and BER once the two are aligned.
     */
    private static final int    MATCH=24;
    private static final int    BER=25;

    /**
     * Function code from FUNC, set once in open() and switched on again in process(), so both
     * switches must handle the same cases.
     */
    private int                 func;               // see above

    private DataFile            hi1,hi2;            // inputs
    private DataFile            ho;                 // output

    private Data                dbi1, dbi2;         // input buffers

    private double              freq1;              // frequency 1
    private double              freq2;              // frequency 2
    private double              fbw;                // fractional bandwidth
    /**
     * Number of bins treated as DC at each end of a frame, floor(1% of xfer) via detDcInds; for
     * xfer=1024 it is 10, and several functions shrink their band by 2*dcend.
     */
    private int                 dcend;              // number of DC bins excluded
    /**
     * Scratch copy of the bins in inds1, refilled and sorted in place each frame; after sorting
     * its order no longer matches inds1, which is why process() sorts a clone of the index array
     * alongside it.
     */
    private double[]            data1;              // primary data set
    private int[]               inds1;              // primary indices
    private int                 len1=0;             // primary length
    /**
     * For BAND the out-of-band bins, for MSE the second file's amplitudes and for NOTCH the outer
     * band; sized in open() to len2 (len1 for MSE).
     */
    private double[]            data2;              // secondary data set
    private int[]               inds2;              // secondary indices
    private int                 len2;               // secondary length
    /**
     * HARM's band between the DC edges, copied and sorted each frame to find the largest spur and
     * the noise median.
     */
    private double[]            datan;              // auxiliary data set
    private int[]               indsn;              // auxiliary indices
    private int                 lenn;               // auxiliary length
    /**
     * dB offset 10*log10(fpb), subtracted from a bin's level to give a per-Hz noise floor; HIST
     * stores 2^(bitpow+1) here instead.
     */
    private double              adj_val;            // adjustment to get dBFS
    /**
     * Width of one bin: fs/xfer for complex data, whose bins span the full rate, and fs/(2*xfer)
     * for real data, whose bins span half of it.
     */
    private double              fpb;                // frequency per bin
    private double              fs;                 // sampling rate
    /**
     * Linear form of the THRESH dB argument, 10^(THRESH/10): 10 dB gives 10, so a bin counts as
     * above threshold when it is at least ten times the median. UDP reuses it as 2^levels.
     */
    private double              thresh;             // linear threshold
    private QuickSort           qsort;              // sorting object
    private ArrayList<IceSpur>  spurs;              // harmonic objects
    /**
     * True when the input's x axis starts below zero, so the frame is treated as spanning
     * -fs/2..fs/2; this changes the bin width and the frequency mapping helpers.
     */
    private boolean             complex;            // complex data

    /**
     * Position in a descending-sorted array whose value is read as the median: len1/2 for the
     * banded functions, while HARM sets xfer/2 and applies it to datan.
     */
    private int                 medind;
    private int                 mode;
    /**
     * Frame offset into IN1 now being tested; each mismatch advances it by one and IN1 is re-read
     * from seek_ind*xfer.
     */
    private int                 seek_ind;
    /**
     * Number of consecutive matching frames (COR) needed before SONET switches to BER.
     */
    private int                 frames;
    /**
     * Consecutive matched frames so far; reset to 0 on any mismatch.
     */
    private int                 matched;
    /**
     * Element offset into IN2 (SKIP2 frames times the frame length); IN2 is rewound to it on every
     * retry and when BER starts.
     */
    private long                skip;

    /**
     * Result row built by process(). FLASH first stores the formatted card alias here and SONET
     * the name of the result that receives the aligned offset; in both cases process() reads that
     * name before overwriting it with a row.
     */
    private String              str;

    // for stuck at data
    private long[]              bit_accumr;
    /**
     * Per-weight counts for the real (bit_accumr) and imaginary samples of the current frame,
     * cleared at the start of each HIST frame.
     */
    private long[]              bit_accumi;

    /**
     * Reads IN1 and FUNC, then in one switch validates the chosen function's arguments, defines
     * OUT's subrecords and precomputes the fields process() relies on. Each argument is taken by
     * keyword when present (for example FS=) and otherwise by position. Some cases replace xfer,
     * so the IN1 buffer is allocated only after the switch. Returns 0, or 9 when the FLASH input
     * fails its size or type check.
     */
    public int open()
    {
        hi1=MA.getDataFile("IN1");
        hi1.open();
        hi1.setDFS(0);
        xfer=hi1.getFrameSize();
        // A negative start of the x axis marks complex data centred on zero; this must be known
        // before fpb and any frequency mapping are computed below.
        complex=hi1.getXStart()<0.0;
        hi2=null;

        ho=MA.getDataFile("OUT","3000","NH",0);

        func=MA.getSelectionIndex("FUNC",funcList,0);

        int     nargs=MA.getNArgs();

        str=null;

        switch(func)
        {
            case BAND:

                if(nargs!=6)
                {
                    M.error("Error! Incorrect number of arguments for function: Bandwidth! " +
                            "i.e. icemeasure band <out> <in1> <fs> <fbw> <thresh>");
                }

                // output subrecord setup
                ho.setSubRecords("MEDIAN|SD,IN|SD,OUT|SD");

                fs=MA.get("FS")==null?MA.getD(4):MA.getD("FS");
                if(fs<=0.0)
                    M.error("You must supply a valid sampling rate!");

                fbw=MA.get("FBW")==null?MA.getD(5):MA.getD("FBW");
                if(fbw<0.0 || fbw>1.0 )
                    M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

                // THRESH is read as a whole number of dB and must not be negative, so the linear
                // ratio is at least 1; 3 dB gives about 2.0.
                double THRESH1=MA.get("THRESH")==null?MA.getL(6):MA.getL("THRESH");
                if(THRESH1<0.0)
                    M.error("Threshold must be a logarithmic value!");

                // convert threshold to linear
                thresh=Math.pow(10,THRESH1/10);

                // condition the frequency ranges
                dcend=detDcInds(xfer);
                // The band of interest is centred in the frame, fbw*xfer wide less the DC bins at
                // both ends. With xfer=1024 and fbw=0.8: dcend=10, npoints=799.2,
                // tmpbeg=floor(112.4)=112 and tmpend=112+800=912, so len1=800 over bins 112..911
                // and len2=224.
                double npoints=fbw*xfer-2*dcend;
                int tmpbeg=(int)Math.floor(.5*(xfer-npoints));
                int tmpend=tmpbeg+(int)Math.ceil(npoints);
                len1=tmpend-tmpbeg;
                data1=new double[len1];
                inds1=new int[len1];
                // inds2 is everything outside the band: bins 0..tmpbeg-1 followed by
                // tmpend..xfer-1, which in the example are 0..111 and 912..1023. process() relies
                // on this order when it copies both pieces back to back into data2.
                len2=xfer-len1;
                data2=new double[len2];
                inds2=new int[len2];
                for(int m=0;m<len1;m++)
                    inds1[m]=m+tmpbeg;
                // add section from SR to passband
                for(int m=0;m<tmpbeg;m++)
                    inds2[m]=m;
                // add section from end of passband to end of frame
                for(int m=tmpend,n=tmpbeg;m<xfer;m++,n++)
                    inds2[n]=m;

                // Because data1 is sorted in descending order, data1[len1/2] is the median; index
                // 400 in the example.
                medind=len1/2;

                // sorting function
                qsort=new QuickSort();

                break;

            case CHAR:

                if(nargs!=7)
                {
                    M.error("Error! Error! Incorrect number of arguments for function: Characterize! " +
                            "i.e. icemeasure char <out> <in1> <fs> <fbw> <thresh> <freq1>");
                }

                // output subrecord setup
                ho.setSubRecords("SNR|SD,SFDR|SD,NF|SD,THRESH|SD,SIG|SD,MAXSPUR|SD,MAXSPURFREQ|SD");

                // sampling rate
                fs=MA.get("FS")==null?MA.getD(4):MA.getD("FS");
                if(fs<=0.0)
                    M.error("You must supply a valid sampling rate!");

                fbw=MA.get("FBW")==null?MA.getD(5):MA.getD("FBW");
                if(fbw<0.0 || fbw>1.0 )
                    M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

                // log value for threshold
                THRESH1=MA.get("THRESH")==null?MA.getL(6):MA.getL("THRESH");
                if(THRESH1<0.0)
                    M.error("Threshold must be a logarithmic value!");
                thresh=Math.pow(10,THRESH1/10);

                // primary frequency
                freq1=MA.get("FREQ1")==null?MA.getD(7):MA.getD("FREQ1");
                // For complex data mapFreq shifts by fs/2 so that -fs/2..fs/2 lands on 0..fs; the
                // check then rejects anything outside that span.
                double mfreq1=mapFreq(freq1);
                if(mfreq1>fs || mfreq1<0.0)
                    M.error("Specified frequency is outside of sampling rate!");

                // frequency per bin for subsequent calculations
                fpb=complex ? fs/xfer : 0.5*fs/xfer;

                // adjust values to be in dBFS
                adj_val=10*Math.log10(fpb);

                // condition the frequency ranges
                dcend=detDcInds(xfer);

                // Same centred band as BAND. By now fpb and adj_val are set: a real input with
                // fs=1e6 and xfer=1000 gives fpb=500 and adj_val of about 26.99 dB.
                npoints=fbw*xfer-2*dcend;
                tmpbeg=(int)Math.floor(.5*(xfer-npoints));
                tmpend=tmpbeg+(int)Math.ceil(npoints);
                len1=tmpend-tmpbeg;
                data1=new double[len1];
                inds1=new int[len1];   // inds1 are the indeces
                for(int m=0,n=tmpbeg;m<len1;m++,n++)
                    inds1[m]=n;

                // median index is given by half the sample length
                medind=len1/2;
                // The signal window is dcend bins around freq1's bin with no DC clamp (last
                // argument 0): fs=1e6 real, xfer=1000 and freq1=100e3 give bin 200, dcend=10 and
                // bins 195..205. process() uses the window's first and last entries as bounds, so
                // it must be contiguous.
                inds2=fillIndices(mfreq1,dcend,0);
                len2=inds2.length;

                // sorting function
                qsort=new QuickSort();

                break;

            case FLASH:

                if(nargs!=5)
                {
                    M.error("Error! Incorrect number of arguments for function: Bandwidth! " +
                            "i.e. icemeasure flash <out> <in1> <alias> <cardnum>");
                }

                // xfer becomes the whole file length, so a single frame read holds the entire
                // image.
                xfer=(int)hi1.getSize();
                if(xfer!=FLASHSIZE)
                {
                    M.error("File size ("+xfer+") not equal to "+FLASHSIZE);
                    return 9;
                }
                if(hi1.getFormat().equals("SB")==false)
                {
                    M.error("Input type must be SB");
                    return 9;
                }

                // output subrecord setup
                ho.setSubRecords("ERROR|SB,SHA1|8A,SHA2|8A");

                // ALIAS is a format string into which CARDNUM-1 is substituted, so card 1 fills in
                // 0.
                str=MA.get("ALIAS")==null?MA.getCS(4):MA.getCS("ALIAS");
                int m=MA.get("CARDNUM")==null?MA.getL(5):MA.getL("CARDNUM");
                str=String.format(str,m-1);

                break;

            case HARM:

                if(nargs!=8)
                {
                    M.error("Error!  Error! Incorrect number of arguments for function: Harmonics! " +
                            "i.e. icemeasure harm <out> <in1> <fs> <thresh> <freq1> <freq2> <order>");
                }

                // output column definitions
                ho.setSubRecords("SNR|SD,S1S2|SD,SFDR|SD,NF|SD,THRESH|SD,MAXSPURFREQ|SL,MAXSPUR|SD");

                // get sampling rate
                fs=MA.get("FS")==null?MA.getD(4):MA.getD("FS");
                if(fs<=0.0)
                    M.error("You must supply a valid sampling rate!");

                // determine logarithmic threshold
                THRESH1=MA.get("THRESH")==null?MA.getL(5):MA.getL("THRESH");
                if(THRESH1<0.0)
                    M.error("Threshold must be a logarithmic value!");
                thresh=Math.pow(10,THRESH1/10);

                // primary frequency
                freq1=MA.get("FREQ1")==null?MA.getD(6):MA.getD("FREQ1");
                mfreq1=mapFreq(freq1);
                if(mfreq1<0.0 || mfreq1>fs)
                    M.error("First frequency is outside of sampling rate!");

                // secondary frequency
                freq2=MA.get("FREQ2")==null?MA.getD(7):MA.getD("FREQ2");
                double mfreq2=mapFreq(freq2);
                if(mfreq2<0.0 || mfreq2>fs)
                    M.error("Second frequency is outside of sampling rate!");

                // order up to which we're interested
                int order=MA.get("ORDER")==null?MA.getL(8):MA.getL("ORDER");

                // determine # of points for limited bandwidth calculation
                dcend=detDcInds(xfer);
                // Band for the spur search and noise floor: every bin except dcend at each end, so
                // xfer=1000 gives lenn=980 over bins 10..989.
                lenn=xfer-2*dcend;
                datan=new double[lenn];
                indsn=new int[lenn];
                int n;
                for(m=0,n=dcend;m<lenn;m++,n++)
                    indsn[m]=n;

                //
                // frequency per bin for subsequent calculations
                //
                fpb=complex ? fs/xfer : 0.5*fs/xfer;

                // adjust values to be in dBFS
                adj_val=10*Math.log10(fpb);

                //
                //      indices for primary and secondary frequencies
                //
                inds1=fillIndices(mfreq1,dcend,0);
                // Windows of dcend bins around each tone, as in CHAR; the spur search in process()
                // skips bins between each window's first and last entry.
                len1=inds1.length;
                inds2=fillIndices(mfreq2,dcend,0);
                len2=inds2.length;

                //
                //      while we're in here let's set up all the harmonics
                //

                spurs=new ArrayList<IceSpur>();

                // Orders 2..ORDER are prepared, so an ORDER below 2 creates no spurs. Each spur
                // that lands within 0 < f <= fs after mapping becomes an IceSpur with its own bin
                // window and adds three subrecords named from its column, such as H2F1FREQ,
                // H2F1POW and H2F1DBC; process() appends the values in the same list order.
                for(m=2;m<=order;m++)
                {
                    IceSpur     spur;
                    double fh1,fh2,fh3,fh4;

                    //
                    //      m-th order harmonics of freq1 and freq2
                    //
                    fh1=mapFreq(m*freq1);
                    fh2=mapFreq(m*freq2);
                    // Spur windows use fillIndices(fh, dcend, dcend): dcend bins wide, with edges
                    // also kept dcend bins away from both frame ends.
                    if(fh1<=fs && fh1>0.0)
                    {
                        spur=new IceSpur();
                        spur.setIndices(fillIndices(fh1,dcend,dcend));
                        spur.setColumn("H"+m+"F1");
                        spur.setFreq(unmapFreq(fh1));
                        spurs.add(spur);
                        ho.addSubRec(spur.getColumn()+"FREQ","SL");
                        ho.addSubRec(spur.getColumn()+"POW","SD");
                        ho.addSubRec(spur.getColumn()+"DBC","SD");
                    }
                    if(fh2<=fs && fh2>0.0)
                    {
                        spur=new IceSpur();
                        spur.setIndices(fillIndices(fh2,dcend,dcend));
                        spur.setColumn("H"+m+"F2");
                        spur.setFreq(unmapFreq(fh2));
                        spurs.add(spur);
                        ho.addSubRec(spur.getColumn()+"FREQ","SL");
                        ho.addSubRec(spur.getColumn()+"POW","SD");
                        ho.addSubRec(spur.getColumn()+"DBC","SD");
                    }

                    //
                    //      intermod products - if even order doesn't add +/- type signals
                    //                          but these should be added every other order
                    //
                    if(m%2==0)
                    {
                        // every other order above 1st
                        double mult=m/2;
                        // f1-f2
                        fh1=mapFreq(Math.abs(mult*freq1-mult*freq2));
                        // f1+f2 (half m is the multiple for freq1 and freq2 here, so keep it flat...)
                        fh2=mapFreq(mult*freq1+mult*freq2);

                        // set the rest to > fs_max to ignore, for simplicity
                        fh3=fs+1;
                        // For even m, mult=m/2 gives |mult*f1-mult*f2| and mult*(f1+f2); m=4 gives
                        // |2f1-2f2| and 2f1+2f2. Setting fh3 and fh4 to fs+1 fails the <=fs tests
                        // below, so no C or D spur is made.
                        fh4=fs+1;
                    } else
                    {
                        // odd harmonics - mf1-nf2 and -mf1+nf2 and variations thereof,
                        double mult=(m-1)/2;
                        // For odd m, mult=(m-1)/2 splits the order between the tones: m=3 gives
                        // 2f1-f2, 2f2-f1, 2f1+f2 and 2f2+f1, and m=5 gives 3f1-2f2 and so on.
                        // Difference terms can be negative; for real data these fail the >0 test,
                        // while for complex data mapFreq first shifts them by fs/2.
                        fh1=mapFreq((mult+1)*freq1-mult*freq2);
                        fh2=mapFreq((mult+1)*freq2-mult*freq1);
                        fh3=mapFreq((mult+1)*freq1+mult*freq2);
                        fh4=mapFreq((mult+1)*freq2+mult*freq1);
                    }
                    // Intermod spurs become columns I<m>A to I<m>D, for instance I3A for 2f1-f2.
                    if(fh1<=fs && fh1>0.0)
                    {
                        spur=new IceSpur();
                        spur.setIndices(fillIndices(fh1,dcend,dcend));
                        spur.setColumn("I"+m+"A");
                        spur.setFreq(unmapFreq(fh1));
                        spurs.add(spur);
                        ho.addSubRec(spur.getColumn()+"FREQ","SL");
                        ho.addSubRec(spur.getColumn()+"POW","SD");
                        ho.addSubRec(spur.getColumn()+"DBC","SD");
                    }
                    if(fh2<=fs && fh2>0.0)
                    {
                        spur=new IceSpur();
                        spur.setIndices(fillIndices(fh2,dcend,dcend));
                        spur.setColumn("I"+m+"B");
                        spur.setFreq(unmapFreq(fh2));
                        spurs.add(spur);
                        ho.addSubRec(spur.getColumn()+"FREQ","SL");
                        ho.addSubRec(spur.getColumn()+"POW","SD");
                        ho.addSubRec(spur.getColumn()+"DBC","SD");
                    }
                    if(fh3<=fs && fh3>0.0)
                    {
                        spur=new IceSpur();
                        spur.setIndices(fillIndices(fh3,dcend,dcend));
                        spur.setColumn("I"+m+"C");
                        spur.setFreq(unmapFreq(fh3));
                        spurs.add(spur);
                        ho.addSubRec(spur.getColumn()+"FREQ","SL");
                        ho.addSubRec(spur.getColumn()+"POW","SD");
                        ho.addSubRec(spur.getColumn()+"DBC","SD");
                    }
                    if(fh4<=fs && fh4>0.0)
                    {
                        spur=new IceSpur();
                        spur.setIndices(fillIndices(fh4,dcend,dcend));
                        spur.setColumn("I"+m+"D");
                        spur.setFreq(unmapFreq(fh4));
                        spurs.add(spur);
                        ho.addSubRec(spur.getColumn()+"FREQ","SL");
                        ho.addSubRec(spur.getColumn()+"POW","SD");
                        ho.addSubRec(spur.getColumn()+"DBC","SD");
                    }
                }

                // median index is the middle of the SR
                medind=xfer/2;

                // sorting function
                qsort=new QuickSort();

                break;

            case HIST:

                if(nargs!=5)
                {
                    M.error("Error! Incorrect number of arguments for function: Bandwidth! " +
                            "i.e. icemeasure stuck <out> <in1> <bits> <bitsoff>");
                }

                // HIST counts how often each of nbits bit weights is set in the real and imaginary
                // sample values; BITSOFF shifts the weights upward.
                int nbits=MA.get("BITS")==null?MA.getL(4):MA.getL("BITS");
                int bitsoff=MA.get("BITSOFF")==null?MA.getL(5):MA.getL("BITSOFF");

                // The weights run from 2^bitpow down to 2^(bitpow-nbits+1): nbits=4 and bitsoff=2
                // give bitpow=5 and weights 32, 16, 8 and 4, with column REMSB for 32 and RE1..RE3
                // for the rest.
                int bitpow=nbits+bitsoff-1;

                adj_val=(int)Math.pow(2,(bitpow+1));
                bit_accumr=new long[nbits];
                bit_accumi=new long[nbits];
                indsn=new int[nbits];
                ho.addSubRec("REMSB","SL");
                indsn[0]=(int)Math.pow(2,bitpow);
                for(m=1;m<nbits;m++)
                {
                    indsn[m]=(int)Math.pow(2,bitpow-m);
                    ho.addSubRec("RE"+m,"SL");
                }
                ho.addSubRec("IMMSB","SL");
                for(m=1;m<nbits;m++)
                    ho.addSubRec("IM"+m,"SL");
                // The frame length comes from the /TL switch, 16384 if absent, instead of the
                // file's frame size.
                xfer=MA.getL("/TL",16384);

                break;

            case MSE:

                if(nargs!=5)
                {
                    M.error("Error! Error! Incorrect number of arguments for function: Mean Square Error! " +
                            "i.e. icemeasure mse <out> <in1> <in2> <segments>");
                }

                // output subrecord setup
                ho.setSubRecords("AVERAGE|SD,WORST|SD");

                // secondary input
                hi2=MA.get("IN2")==null?MA.getDataFile(4):MA.getDataFile("IN2");
                hi2.open();
                hi2.setDFS(0);
                dbi2=hi2.getDataBuffer(xfer);

                // # segments
                int nsegs=MA.get("SEGMENTS")==null?MA.getL(5):MA.getL("SEGMENTS");
                // Fewer than one segment is treated as one.
                if(nsegs<1)
                    nsegs=1;

                // determine # of points for limited bandwidth calculation
                dcend=detDcInds(xfer);

                // Both arrays cover every bin between the DC edges of the same frame size, so the
                // two inputs are compared bin for bin; xfer=1000 gives len1=980 over bins 10..989.
                len2=len1=xfer-2*dcend;
                data1=new double[len1];
                data2=new double[len1];
                inds1=new int[len1];
                for(m=0,n=dcend;m<len1;m++,n++)
                    inds1[m]=n;

                // indsn holds each segment's exclusive end bin: each segment is
                // pps=floor(len1/nsegs) bins, and the last ends at dcend+len1 to absorb the
                // remainder. With len1=980, dcend=10 and 3 segments, pps=326 and the ends are 336,
                // 662 and 990.
                indsn=new int[nsegs];
                if(nsegs>1)
                {
                    int     pps=(int)Math.floor(1.0*len1/nsegs);
                    for(m=0;m<nsegs-1;m++)
                        indsn[m]=(int)(pps*(m+1)+dcend);
                }
                indsn[nsegs-1]=(int)(dcend+len1);

                // sorting function
                qsort=new QuickSort();

                break;

            case NOISE:

                if(nargs!=6)
                {
                    M.error("Error! Incorrect number of arguments for function: Noise Floor! " +
                            "i.e. icemeasure noise <out> <in1> <fs> <fbw> <thresh>");
                }

                // output subrecord setup
                ho.setSubRecords("NF|SD,THRESH|SD,MAXSPUR|SD,MAXSPURFREQ|SD");

                // sampling rate
                fs=MA.get("FS")==null?MA.getD(4):MA.getD("FS");
                if(fs<=0.0)
                    M.error("You must supply a valid sampling rate!");

                // fractional bandwidth
                fbw=MA.get("FBW")==null?MA.getD(5):MA.getD("FBW");
                if(fbw<0.0 || fbw>1.0 )
                    M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

                // log value for threshold
                THRESH1=MA.get("THRESH")==null?MA.getL(6):MA.getL("THRESH");
                if(THRESH1<0.0)
                    M.error("Threshold must be a logarithmic value!");
                thresh=Math.pow(10,THRESH1/10);

                // frequency per bin
                fpb=complex ? fs/xfer : 0.5*fs/xfer;

                // adjust values to be in dBFS
                adj_val=10*Math.log10(fpb);

                // condition the frequency ranges
                dcend=detDcInds(xfer);
                fbw=fbw>1.0?1.0:fbw<0.0?0.0:fbw;
                npoints=fbw*xfer-2*dcend;
                tmpbeg=(int)Math.floor(0.5*(xfer-npoints));
                tmpend=tmpbeg+(int)Math.ceil(npoints);
                len1=tmpend-tmpbeg;
                data1=new double[len1];
                inds1=new int[len1];   // inds1 are the indeces
                for(m=0,n=tmpbeg;m<len1;m++,n++)
                    inds1[m]=n;

                // median given by half the sample length
                medind=len1/2;

                // sorting functions
                qsort=new QuickSort();

                break;

            case NOTCH:

                if(nargs!=6)
                {
                    M.error("Error! Error! Incorrect number of arguments for function: Notch! " +
                            "i.e. icemeasure notch <out> <in1> <fs> <nbw> <fbw>");
                }

                // output subrecord setup
                ho.setSubRecords("MEDIAN|SD,NOTCH|SD,TONE|SD");

                // sampling rate
                fs=MA.get("FS")==null?MA.getD(4):MA.getD("FS");
                if(fs<=0.0)
                    M.error("You must supply a valid sampling rate!");

                // notch bandwidth
                double notchw=MA.get("NBW")==null?MA.getD(5):MA.getD("NBW");
                if(notchw>fs || notchw<0.0)
                    M.error("Notch bandwidth must be less than the sampling rate and greater than zero!");

                // fractional bandwidth
                fbw=MA.get("FBW")==null?MA.getD(6):MA.getD("FBW");
                if(fbw<0.0 || fbw>1.0 )
                    M.error("Fractional bandwidth (FBW) must be between 0.0 and 1.0!");

                // frequency per bin
                fpb=complex ? fs/xfer : 0.5*fs/xfer;

                // condition the frequency ranges
                // 500 Hz around the center for tone calc
                npoints=500/fpb;
                // NOTCH splits the band around the centre bin into three parts: a tone window
                // 500/fpb bins wide, a notch of NBW around it minus the tone window, and an outer
                // band out to FBW. Real input with fs=1e6 and xfer=1000 (fpb=500) gives a tone
                // window of bins 499..500, so tlen=2.
                tmpbeg=(int)Math.floor(.5*(xfer-npoints));
                tmpend=(int)Math.ceil(.5*(xfer+npoints));

                // length of constrained tone
                int tlen=tmpend-tmpbeg;

                // get indices to go along with notch bandwidth...
                npoints=notchw/fpb;
                // beginning and end of indices for notched signal band
                int pbeg=(int)Math.floor(.5*(xfer-npoints));
                int pend=(int)Math.ceil(.5*(xfer+npoints));
                // With NBW=50e3 the notch spans pbeg=450 to pend=550 and len1=550-450-2=98,
                // meaning bins 450..498 and 501..549 with the tone window left out.
                len1=pend-pbeg-tlen;
                inds1=new int[len1];
                data1=new double[len1];
                m=0;
                // fill in primary inds1s (notched signal)
                for(n=pbeg;n<tmpbeg;n++)
                    inds1[m++]=n;
                for(n=tmpend;n<pend;n++)
                    inds1[m++]=n;

                // get secondary length for total fractional bandwidth
                npoints=(fbw>1.0?1.0:fbw<0.0?0.0:fbw)*xfer;
                // With FBW=0.5 the outer span is 250..750 and len2=750-250-(2+98)+1=401: bins
                // 250..449 and then 549..749. The +1 accounts for the second piece starting at the
                // last notch bin.
                pbeg=(int)Math.floor(.5*(xfer-npoints));
                pend=(int)Math.ceil(.5*(xfer+npoints));

                // get length of secondary (full signal) band
                len2=pend-pbeg-(tlen+len1)+1;

                // A band narrower than notch plus tone makes len2 negative.
                if(len2<0)
                    M.error("FBW ("+fbw+")"+"value is too small! Please increase!");

                // allocate secondary inds1s
                inds2=new int[len2];
                data2=new double[len2];

                // fill in complete total bandwidth (secondary or data2 set)
                m=0;
                // inds2 is made up of two pieces that are not contiguous, so process() copies
                // through the index list.
                for(n=pbeg;n<inds1[0];n++)
                    inds2[m++]=n;
                for(n=inds1[len1-1];n<pend;n++)
                    inds2[m++]=n;

                // sorting functions
                qsort=new QuickSort();

                break;

            case NPR:

                if(nargs!=9)
                {
                    M.error("Error! Error! Incorrect number of arguments for function: Noise Power Ratio! " +
                            "i.e. icemeasure npr <out> <in1> <freq1> <bw1> <freq2> <bw2> <freqn> <bwn>");
                }

                // output subrecord setup
                ho.setSubRecords("SIGNAL|SD,NOTCH|SD");

                // passband center frequency (normalized)
                freq1=MA.get("FREQ1")==null?MA.getD(4):MA.getD("FREQ1");
                // NPR gives each band as fractions of the frame, a start fraction and a width
                // fraction, which detInds turns into bins. Band 1 is the measured passband, band 2
                // the reference and band n the notch.
                if(freq1<0.0 || freq1>1.0)
                    M.error("Please specify passband as a percentage into the signal (i.e. 0 < freq1 < 1.0)!");

                // passband bandwidth
                double bw1=MA.get("BW1")==null?MA.getD(5):MA.getD("BW1");
                if(bw1<0.0 || bw1>1.0)
                    M.error("Please specify passband width as a percentage into the signal (i.e. 0 < bw1 < 1.0)!");

                // passband center frequency
                freq2=MA.get("FREQ2")==null?MA.getD(6):MA.getD("FREQ2");
                if(freq2<0.0 || freq2>1.0)
                    M.error("Please specify passband as a percentage into the signal (i.e. 0 < freq2 < 1.0)!");

                // passband bandwidth
                double bw2=MA.get("BW2")==null?MA.getD(7):MA.getD("BW2");
                if(bw2<0.0 || bw2>1.0)
                    M.error("Please specify passband width as a percentage into the signal (i.e. 0 < bw2 < 1.0)!");

                // notch frequency
                double freqn=MA.get("FREQN")==null?MA.getD(8):MA.getD("FREQN");
                if(freqn<0.0 || freqn>1.0)
                    M.error("Please specify passband as a percentage into the signal (i.e. 0 < freqn < 1.0)!");

                // notch bandwidth
                double bwn=MA.get("BWN")==null?MA.getD(9):MA.getD("BWN");
                if(bwn<0.0 || bwn>1.0)
                    M.error("Please specify passband width as a percentage into the signal (i.e. 0 < bwn < 1.0)!");

                // fill in indices for passband and notch
                inds1=detInds(freq1, bw1);
                inds2=detInds(freq2, bw2);
                indsn=detInds(freqn, bwn);

                break;

            case SONET:

                if(nargs!=8)
                {
                    M.error("Error! Error! Incorrect number of arguments for function: SONET! " +
                            "i.e. icemeasure sonet <out> <in1> <in2> <skip2> <frame> <cor> <off>");
                }

                // output subrecord setup
                ho.setSubRecords("ERRORS|SD,PROC|SD,BER|SD");

                // This frame length is replaced by FRAME just below.
                xfer=MA.getL("/TL",4096);

                hi2=MA.get("IN2")==null?MA.getDataFile(4):MA.getDataFile("IN2");
                hi2.open();
                hi2.setDFS(0);
                int tmp_skip=MA.get("SKIP2")==null?MA.getL(5):MA.getL("SKIP2");
                xfer=MA.get("FRAME")==null?MA.getL(6):MA.getL("FRAME");
                frames=MA.get("COR")==null?MA.getL(7):MA.getL("COR");
                str=MA.get("OFF")==null?MA.getS(8):MA.getS("OFF");
                // The result named by OFF reads -1 until alignment is found; it then receives the
                // aligned IN1 element offset.
                MR.put(str,-1);
                // SKIP2 counts frames, so SKIP2=3 with FRAME=4096 starts IN2 at element 12288.
                skip=tmp_skip*xfer;
                dbi2=hi2.getDataBuffer(xfer);
                hi2.seek(skip);
                mode=MATCH;
                matched=0;
                seek_ind=0;

                break;

            case UDP:

                if(nargs!=4)
                {
                    M.error("Error! Error! Incorrect number of arguments for function: UDP! " +
                            "i.e. icemeasure udp <out> <in1> <levels>");
                }

                // output subrecord setup
                ho.setSubRecords("MAXDELTA|SD,ERRORS|SI");

                // The frame length is 2^levels, so levels=8 gives frames of 256 samples; thresh
                // keeps the same value for process().
                int levels=MA.get("LEVELS")==null?MA.getL(4):MA.getL("LEVELS");
                thresh=Math.pow(2,levels);
                xfer=(int)thresh;

                break;

            default:

                M.error("Error! Function TBD does not exist! Valid functions are "+funcList);
                break;
        }

        // OUT is opened only after every case has set its subrecords, including HARM's per-spur
        // columns. The IN1 buffer that follows uses xfer as the case left it, such as 65536 for
        // FLASH or 2^levels for UDP.
        ho.open(2);

        // open buffers
        dbi1=hi1.getDataBuffer(xfer);

        return 0;
    }

    /**
     * Reads one IN1 frame, casts it to doubles, computes the function chosen in open() from the
     * precomputed index ranges and inserts the formatted row into OUT. Returns 9 when a read comes
     * back negative or a FLASH card step fails, and 0 otherwise; during SONET matching it returns
     * early without writing a row.
     */
    public int process()
    {
        int     n1=hi1.read(dbi1);
        if(n1<0)
            return 9;

        // castD(true) is paired with dbi1.uncast at the end; SONET's MATCH path returns early and
        // uncasts both arrays itself.
        double[]    in1=dbi1.castD(true);

        switch(func)
        {
            case BAND:

                // only get portion of the band for calculations...
                int     tmpbeg=inds1[0];
                // The band is contiguous, so one copy from inds1[0] fills data1. The sort reorders
                // data1 and a clone of the indices, leaving inds1 ascending for later frames and
                // for the out-of-band copy below.
                int     tmpend=inds1[len1-1]+1;
                System.arraycopy(in1,tmpbeg,data1,0,len1);
                int[]   sinds1=inds1.clone();
                qsort.sort(data1,sinds1,len1);
                double median=data1[medind];
                double cur_thresh=median*thresh;
                int m;
                // Counts the leading sorted bins at or above median*thresh, stopping at medind, so
                // pin is the percentage of band bins above threshold and cannot exceed about 50%.
                // With len1=800 and 120 such bins, pin=15.
                for(m=0;m<medind;m++)
                    if(data1[m]<cur_thresh)
                        break;
                double pin=100.*m/len1;
                double pout=0.0;
                if(len2>0)
                {
                    // copy out-of-band into other array
                    System.arraycopy(in1,0,data2,0,tmpbeg);
                    // inds2 lists bins 0..tmpbeg-1 and then tmpend..xfer-1, so these two copies
                    // fill data2 in the same order, and sinds2 tracks them through the sort.
                    System.arraycopy(in1,tmpend,data2,tmpbeg,xfer-tmpend);
                    int[]   sinds2=inds2.clone();
                    qsort.sort(data2,sinds2,len2);
                    for(m=0;m<len2;m++)
                    {
                        if(data2[m]<cur_thresh)
                            break;
                        // pout ends as the percentage of the whole frame (xfer, not len2) taken by
                        // out-of-band bins at or above the in-band threshold, and stays 0 when
                        // none qualify; with xfer=1024 and 5 such bins it is about 0.49.
                        pout=100.0*(m+1)/xfer;
                    }
                }
                // MEDIAN is the in-band median in dB, 10*log10 of the bin value.
                str=String.format("{MEDIAN=%f,IN=%f,OUT=%f}",10*Math.log10(median),pin,pout);

                break;

            case CHAR:

                // Starting at Double.MIN_VALUE, the smallest positive double, keeps the later log
                // finite even when every bin in the window is zero.
                double peak=Double.MIN_VALUE;
                for(m=0;m<len2;m++)
                    if(peak<in1[inds2[m]])
                        peak=in1[inds2[m]];

                System.arraycopy(in1,inds1[0],data1,0,len1);

                sinds1=inds1.clone();
                qsort.sort(data1,sinds1,len1);

                // The signal window is contiguous, so its first and last bins bound it. The first
                // sorted bin outside that range is the largest spur; if none exists, max_spur
                // stays Double.MIN_VALUE and max_ind stays -1.
                int ib=inds2[0];
                int ie=inds2[len2-1];
                double max_spur=Double.MIN_VALUE;
                int max_ind=-1;
                for(m=0;m<len1;m++)
                {
                    if(sinds1[m]<ib || sinds1[m]>ie)
                    {
                        max_spur=data1[m];
                        max_ind=sinds1[m];
                        break;
                    }
                }

                median=data1[medind];
                cur_thresh=median*thresh;
                // find # points above thresh
                int ni=0;
                // ni counts only bins above threshold that lie outside the signal window; THRESH
                // reports it as a percentage of len1.
                for(m=0;m<medind;m++)
                {
                    if(data1[m]<cur_thresh)
                        break;
                    else if(sinds1[m]<ib || sinds1[m]>ie)
                        ni++;
                }

                // npow is the noise per Hz (median in dB minus adj_val), SNR is cpow-npow and SFDR
                // is cpow-spow. For example, cpow=-10, a median of -80 dB and adj_val=27 give
                // npow=-107 and SNR=97.
                double cpow=10*Math.log10(peak);
                double spow=10*Math.log10(max_spur);
                double npow=10*Math.log10(median)-adj_val;

                str=String.format("{SNR=%s,SFDR=%s,NF=%s,THRESH=%s,SIG=%s,MAXSPUR=%s,MAXSPURFREQ=%s}",
                        cpow-npow,
                        cpow-spow,
                        npow,
                        100.0*ni/len1,
                        cpow,
                        spow,
                        freqFromInd(max_ind));

                break;

            case FLASH:

                // open card
                MDevIce pic=new MDevIce(MA,str);
                // The card is addressed by the alias formatted in open(). Each step treats a
                // result of 0 or less as failure, reports an error and ends processing with 9.
                if(pic.open()<=0)
                {
                    M.error("Cannot open alias: "+str);
                    return 9;
                }
                // reset card
                if(pic.reset(0)<=0)
                {
                    M.error("Cannot reset card");
                    return 9;
                }
                // flash
                if(pic.setKey(0,0x8000,dbi1.buf,FLASHSIZE)<=0)
                {
                    M.error("Cannot set flash");
                    return 9;
                }

                // The same 65536 bytes are read back into a separate array, so the comparison
                // checks what the card returned and not the source buffer.
                byte[]  buf=new byte[FLASHSIZE];
                if(pic.getKey(0,0x8000,buf,FLASHSIZE)<=0)
                {
                    M.error("Cannot get flash");
                    return 9;
                }

                // close
                pic.close();

                // compare original and flashed versions
                m=Arrays.equals(dbi1.buf,buf)?0:1;

                // ERROR is 0 when the written and read-back bytes are equal and 1 otherwise; SHA1
                // and SHA2 carry the SHA-256 hex digests of the written and read-back images.
                str=String.format("{ERROR=%s,SHA1=%s,SHA2=%s}",m,checkSum(dbi1.buf,FLASHSIZE),checkSum(buf,FLASHSIZE));

                break;

            case HARM:

                // peak1 and peak2 are the largest bins in each tone's window; peak1 is the
                // reference for every DBC value and for SNR, SFDR and S1S2.
                double peak1=Double.MIN_VALUE;
                for(m=0;m<len1;m++)
                    if(peak1<in1[inds1[m]])
                        peak1=in1[inds1[m]];

                double peak2=Double.MIN_VALUE;
                for(m=0;m<len2;m++)
                    if(peak2<in1[inds2[m]])
                        peak2=in1[inds2[m]];

                //
                //      print harmonics
                //

                String harmstr="";

                // Each spur's power is the largest bin in its window. Its three keyed values are
                // appended with a leading comma so that harmstr can be spliced in after MAXSPUR in
                // the final row.
                for(m=0;m<spurs.size();m++)
                {
                    double cp=Double.MIN_VALUE;
                    int[]  tmpinds=spurs.get(m).getIndices();
                    for(int n=0;n<tmpinds.length;n++)
                        if(cp<in1[tmpinds[n]])
                            cp=in1[tmpinds[n]];
                    // The index slot is set to -1; only the power is recorded.
                    spurs.get(m).setMaxPower(cp,-1);

                    harmstr=String.format("%s,%sFREQ=%d",harmstr,spurs.get(m).getColumn(),(int)spurs.get(m).getFreq());
                    harmstr=String.format("%s,%sPOW=%.02f",harmstr,spurs.get(m).getColumn(),10*Math.log10(spurs.get(m).getMaxPower()));
                    // DBC is the spur power relative to tone 1, -10*log10(peak1/pow), so a spur
                    // 1000 times weaker than peak1 gives -30.
                    harmstr=String.format("%s,%sDBC=%.02f",harmstr,spurs.get(m).getColumn(),-10*Math.log10(peak1/spurs.get(m).getMaxPower()));
                }

                // get max harmonic for limited bandwidth...
                System.arraycopy(in1,indsn[0],datan,0,lenn);

                // The band between the DC edges is sorted in descending order; the first bin
                // outside both tone windows is the largest spur, and maxInd stays -1 if there is
                // none.
                int[] sindsn=indsn.clone();
                qsort.sort(datan,sindsn,lenn);

                int i1b=inds1[0];
                int i1e=inds1[len1-1];
                int i2b=inds2[0];
                int i2e=inds2[len2-1];

                double maxHarm=Double.MIN_VALUE;
                int maxInd=-1;
                for(m=0;m<lenn;m++)
                {
                    if((sindsn[m]<i1b || sindsn[m]>i1e) && (sindsn[m]<i2b || sindsn[m]>i2e))
                    {
                        maxHarm=datan[m];
                        maxInd=sindsn[m];
                        break;
                    }
                }

                // get noise floor and desired FBW
                // find # points above thresh
                int     np=0;
                // medind is xfer/2 here, while datan holds lenn bins starting at bin dcend. np
                // counts bins above threshold outside both tone windows and is reported as a
                // percentage of lenn. SNR below adds adj_val, which makes it peak1 in dB minus the
                // per-Hz floor NF.
                median=datan[medind];
                cur_thresh=median*thresh;
                for(m=0;m<medind;m++)
                {
                    if(datan[m]<cur_thresh)
                        break;
                    else if((sindsn[m]<i1b || sindsn[m]>i1e) && (sindsn[m]<i2b || sindsn[m]>i2e))
                        np++;
                }

                // write output string
                str=String.format("{SNR=%.02f,S1S2=%.02f,SFDR=%.02f,NF=%.02f,THRESH=%.02f,MAXSPURFREQ=%d,MAXSPUR=%.02f%s}",
                        10*Math.log10(peak1/median)+adj_val,
                        10*Math.log10(peak1/peak2),
                        10*Math.log10(peak1/maxHarm),
                        10*Math.log10(median)-adj_val,
                        100.0*np/lenn,
                        (int)freqFromInd(maxInd),
                        10*Math.log10(maxHarm),
                        harmstr);

                break;

            case HIST:

                // accumulate data in bins
                int bits=bit_accumr.length;
                // Counts are per frame, since they are cleared before each frame is tallied.
                for(m=0;m<bits;m++)
                    bit_accumi[m]=bit_accumr[m]=0;
                // Elements come in real/imaginary pairs, so n1 pairs span 2*n1 doubles.
                for(m=0;m<2*n1;m+=2)
                {
                    // clamp negative values to zero and truncate to integer
                    int valr=(int)(in1[m]>=0?in1[m]:0);
                    int vali=(int)(in1[m+1]>=0?in1[m+1]:0);
                    for(int n=0;n<bits;n++)
                    {
                        // Weights are tested from largest down, and a set weight is removed with a
                        // modulo. With weights 32, 16, 8, 4, a value of 45 counts 32 (leaving 13),
                        // skips 16, counts 8 (leaving 5) and counts 4 (leaving 1). A value at or
                        // above twice the top weight still counts only once for it.
                        if(valr>=indsn[n])
                        {
                            bit_accumr[n]++;
                            valr=valr%indsn[n];
                        }
                        if(vali>=indsn[n])
                        {
                            bit_accumi[n]++;
                            vali=vali%indsn[n];
                        }
                    }
                }

                // output accumulated data
                str="{REMSB="+bit_accumr[0]+",IMMSB="+bit_accumi[0];
                for(m=1;m<bits;m++)
                    str+=",RE"+m+"="+bit_accumr[m]+",IM"+m+"="+bit_accumi[m];
                str+="}";

                break;

            case MSE:

                // get secondary input data from file
                int n2=hi2.read(dbi2);
                // MSE needs a frame from IN2 as well, and either file ending stops processing.
                if(n2<0)
                    return 9;

                double[] in2=dbi2.castD(true);

                //
                //  determine scaling factor from the ratio of mean amplitudes
                //
                double accum2=0.0;
                double accum1=0.0;

                for(m=0;m<len1;m++)
                {
                    // Bin values become amplitudes through a square root, and their means over the
                    // band give accum1 and accum2.
                    data1[m]=Math.sqrt(in1[inds1[m]]);
                    data2[m]=Math.sqrt(in2[inds1[m]]);
                    accum1+=1.*data1[m]/len1;
                    accum2+=1.*data2[m]/len1;
                }

                dbi2.uncast(in2,false);

                // delta rescales IN2 to IN1's mean amplitude, so an overall gain difference
                // between the inputs does not count as error; if IN1's mean is twice IN2's,
                // delta=2.
                double delta=accum1/accum2;


                //
                //  get # bins specified by user
                //
                double worst=-1.0;
                double accum=0.;
                // Normalizes by the squared mean amplitude of IN1 times the nominal segment length
                // len1/nsegs.
                double invdenom=1/(accum1*accum1*len1/indsn.length);

                int n,z;
                // n walks bin numbers from inds1[0] while z walks the data arrays from 0, so each
                // segment sums the amplitudes from the previous end bin up to indsn[m].
                for(m=0,n=inds1[0],z=0;m<indsn.length;m++)
                {
                    double acc2=0.,acc1=0.;
                    while(n<indsn[m])
                    {
                        acc1+=data1[z];
                        acc2+=data2[z];
                        n++;
                        z++;
                    }
                    // A segment's error is the square of its summed amplitude difference after
                    // scaling IN2 by delta. AVERAGE is the mean over segments and WORST the
                    // largest, so two segments at 0.01 and 0.03 give 0.02 and 0.03.
                    double cur=Math.pow(acc1-delta*acc2,2)*invdenom;
                    if(worst<cur)
                        worst=cur;
                    accum+=cur;
                }

                str=String.format("{AVERAGE=%f,WORST=%f}",accum/indsn.length,worst);

                break;

            case NOISE:

                // get desired band
                System.arraycopy(in1,inds1[0],data1,0,len1);
                sinds1=inds1.clone();
                qsort.sort(data1,sinds1,len1);
                // Same band, sort and threshold scan as BAND. THRESH is 100*(m+1)/len1, where m is
                // the first bin below threshold, so m=9 with len1=800 gives 1.25. The largest bin
                // data1[0] and its original index give MAXSPUR and MAXSPURFREQ.
                median=data1[medind];
                cur_thresh=thresh*median;

                // find # points above thresh
                for(m=0;m<medind;m++)
                    if(data1[m]<cur_thresh)
                        break;

                str=String.format("{NF=%f,THRESH=%f,MAXSPUR=%f,MAXSPURFREQ=%f}",
                        10*Math.log10(median)-adj_val,
                        100.0*(m+1)/len1,
                        10*Math.log10(data1[0]),
                        freqFromInd(sinds1[0]));

                break;

            case NOTCH:

                // The notch and outer-band lists are not contiguous, so they are gathered bin by
                // bin.
                for(m=0;m<len1;m++) data1[m]=in1[inds1[m]];
                for(m=0;m<len2;m++) data2[m]=in1[inds2[m]];

                sinds1=inds1.clone();
                // After the descending sorts, the middle entries give the medians reported as
                // NOTCH (notch band) and MEDIAN (outer band).
                qsort.sort(data1,sinds1,len1);

                int[] sinds2=inds2.clone();
                qsort.sort(data2,sinds2,len2);

                peak=Double.MIN_VALUE;
                // The tone peak is taken over every bin from the first notch bin up to, but not
                // including, the last one, which covers the tone window between the two notch
                // halves.
                for(m=inds1[0];m<inds1[len1-1];m++)
                    if(peak<in1[m])
                        peak=in1[m];

                // determine gain between notch and tone
                str=String.format("{MEDIAN=%f,NOTCH=%f,TONE=%f}",
                        10*Math.log10(data2[len2/2]),
                        10*Math.log10(data1[len1/2]),
                        10*Math.log10(peak));

                break;

            case NPR:

                // mean power over the first passband
                double accum_p=0.;
                // Each band's value is the mean of its bins. SIGNAL=10*log10(mean1/mean2) and
                // NOTCH=10*log10(mean1/meann), so a passband mean 100 times the notch mean gives
                // NOTCH=20.
                for(m=0;m<inds1.length;m++)
                    accum_p+=in1[inds1[m]];
                accum_p/=(double)inds1.length;
                // compare signal to full signal (inds2)
                double accum_s=0.;
                for(m=0;m<inds2.length;m++)
                    accum_s+=in1[inds2[m]];
                accum_s/=(double)inds2.length;
                // compare signal to notch
                double accum_n=0.;
                for(m=0;m<indsn.length;m++)
                    accum_n+=in1[indsn[m]];
                accum_n/=(double)indsn.length;

                str=String.format("{SIGNAL=%f,NOTCH=%f}",10*Math.log10(accum_p/accum_s),10*Math.log10(accum_p/accum_n));

                break;

            case SONET:

                // read secondary data
                n2=hi2.read(dbi2);
                // Only as many elements as both reads returned are compared, and a count of 0 or
                // fewer ends processing.
                len1=n2>n1?n1:n2;
                if(len1<=0)
                    return 9;

                in2=dbi2.castD(true);

                switch(mode)
                {
                    case MATCH:

                        // match frame of data1 to data2
                        // if you don't find a match... set to next frame...
                        for(m=0;m<len1;m++)
                        {
                            // Any differing element rejects this alignment: IN1 moves one frame
                            // further and IN2 rewinds to skip, so matching restarts from scratch
                            // and no row is written.
                            if(in1[m]!=in2[m])
                            {
                                matched=0;
                                // reset file seek pointer & mode
                                seek_ind++;
                                hi1.seek(seek_ind*xfer);
                                hi2.seek(skip);
                                dbi1.uncast(in1,false);
                                dbi2.uncast(in2,false);
                                return 0;
                            }
                        }

                        dbi1.uncast(in1,false);
                        dbi2.uncast(in2,false);
                        // matched counts consecutive frames compared without a reseek, since after
                        // a match both files simply continue to their next frames.
                        matched++;
                        // After COR consecutive matches, both files rewind to the start of the
                        // match so that BER counting includes those frames, and the aligned IN1
                        // offset is published under OFF.
                        if(matched>=frames)
                        {
                            mode=BER;
                            hi1.seek(seek_ind*xfer);
                            hi2.seek(skip);
                            MR.put(str,seek_ind*xfer);
                        }

                        return 0;

                    case BER:

                        // now that primary is aligned with secondary, accumulate bit errors
                        accum1=0.0;
                        accum2=0.0;
                        // Counts the differing elements in this frame; BER is their percentage of
                        // the compared elements, so 3 errors in 4096 prints 0.07.
                        for(m=0;m<len1;m++)
                            if(in1[m]!=in2[m])
                                accum1++;
                        accum2+=len1;

                        dbi2.uncast(in2,false);

                        str=String.format("{ERRORS=%s,PROC=%s,BER=%.02f}",accum1,accum2,100.0*(accum1/accum2));

                        break;
                }

                break;

            case UDP:

                // initialize step & error count
                double max_delta=0;
                int errs=0;
                // Compares each sample with the one before it in this frame; the first sample of a
                // frame is not compared with the previous frame.
                for(m=1;m<in1.length;m++)
                {
                    double cur=Math.abs(in1[m]-in1[m-1]);
                    // A step of exactly thresh-1 (for example 255 when levels is 8) is the wrap
                    // from one end of the range to the other, so it is skipped rather than counted
                    // as an error.
                    if(cur==thresh-1)
                        continue;
                    if(cur>max_delta)
                        max_delta=cur;
                    // Steps larger than 1 count as errors, and MAXDELTA is the largest step apart
                    // from the wrap; the ramp 0, 1, 2, 5 gives MAXDELTA 3 and 1 error.
                    if(cur>1)
                        errs++;
                }

                str=String.format("{MAXDELTA=%f,ERRORS=%s}",max_delta,errs);

                break;

            default:

                str=null;
                M.error("Got through to default case!!");

                break;
        }

        // str holds a "{KEY=value,...}" string here; it is turned into a Table and inserted into
        // OUT.
        ho.insertData(-1,new Table(str));

        dbi1.uncast(in1,false);

        return 0;
    }

    /**
     * Closes IN1, OUT and, when one was opened (MSE and SONET), IN2, then returns 9, the same
     * value process() returns at the end of input.
     */
    public int close()
    {
        hi1.close();
        ho.close();
        if(hi2!=null)
            hi2.close();
        return 9;
    }

    //////////////////////////////////////////////////////////
    //                  local classes & methods
    //////////////////////////////////////////////////////////

    // local functions for limiting calculations
    private double mapFreq(double freq)
    {
        // if complex, shift by half the sampling rate
        return complex?freq+0.5*fs:freq;
    }

    /**
     * Inverse of mapFreq: for complex data a bin-space frequency in 0..fs goes back to f-fs/2, so
     * spur frequencies are reported in the input's own -fs/2..fs/2 terms.
     */
    private double unmapFreq(double freq)
    {
        return complex?freq-0.5*fs:freq;
    }

    /**
     * Converts a bin index to a frequency, ind*fpb minus fs/2 for complex data. Complex fs=1e6 and
     * xfer=1000 give fpb=1000, so bin 300 is -200e3; an index of -1 (no spur found) gives -fpb, or
     * -fpb-fs/2 for complex data.
     */
    private double freqFromInd(int ind)
    {
        return complex?ind*fpb-0.5*fs:ind*fpb;
    }

    // 0 <= freq < fs
    // np is number of points to extract around freq
    // dcinds used to prevent extraction of DC values...
    private int[] fillIndices(double freq,int np,int dcinds)
    {
        // return a single zero index in case we're out-of-bounds
        if(freq<0 || freq>=fs)
        {
            int[]   out=new int[1];
            out[0]=0;
            return out;
        }

        // The window runs from floor(f/fpb-np/2) to ceil(f/fpb+np/2), clamped to
        // dcinds..xfer-dcinds-1; fpb=500, f=100e3 and np=10 give bins 195..205. A frequency
        // outside 0..fs, or a window that falls off the frame, returns the single bin 0 instead of
        // failing.
        double  cb1=freq/fpb;
        int     ib=(int)Math.floor(cb1-0.5*np);
        int     ie=(int)Math.ceil(cb1+0.5*np);
        // mitigate dc pts
        ib=ib<dcinds?dcinds:ib;
        ie=ie>=xfer-(dcinds+1)?xfer-(dcinds+1):ie;

        // return something to prevent exception if outside SR
        // (however, return ONLY if it falls outside of the SR
        // space because otherwise this should be planned for...)
        if(ib>=xfer || ie<=0 || ie<ib)
        {
            // Reached when clamping leaves no valid window; this case is warned about, whereas a
            // frequency outside 0..fs returns bin 0 above without a warning.
            M.warning("Signal falls outside of sampling rate!!!");
            int[]   out=new int[1];
            out[0]=0;
            return out;
        }

        // The window includes both ends, so np=10 around a whole bin yields 11 bins.
        int[]   out=new int[ie-ib+1];
        int     m=0;
        for(int n=ib;n<=ie;n++)
            out[m++]=n;

        return out;
    }

    /**
     * Used by NPR; a width below one bin gives an empty array.
     */
    private int[] detInds(double strt, double wid)
    {
        // Turns the start fraction into a bin by rounding up and the width into a count by
        // rounding down; for example xfer=1000, strt=0.25 and wid=0.1 give bins 250..349. The
        // count is capped so beg+np stays within xfer.
        int beg=(int)Math.ceil(xfer*strt);
        int np=Math.min((int)Math.floor(xfer*wid),xfer-beg);
        int[] points=new int[np];
        for(int m=0;m<np;m++)
            points[m]=m+beg;

        return points;
    }

    /**
     * 1% of the FFT size rounded down: 1024 gives 10, and any size under 100 gives 0, so no edge
     * bins are excluded.
     */
    private int detDcInds(int nfft)
    {
        return (int) Math.floor(.01*nfft);
    }

    /**
     * Returns the hex SHA-256 of the first len bytes as 64 lowercase characters; on any exception
     * it prints the stack trace and returns null.
     */
    private String checkSum(byte[] in, int len)
    {
        try
        {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");

            hash.update(in, 0, len);
            byte[] dig = hash.digest();

            StringBuffer sb = new StringBuffer();
            // Masking with 0xff keeps negative bytes from sign-extending, so each byte prints as
            // exactly two hex digits.
            for (int m = 0; m < dig.length; m++)
                sb.append(String.format("%02x", dig[m] & 0xff));

            return sb.toString();

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Holds one HARM spur: its bin window from fillIndices, a column prefix such as H3F2 or I3A,
     * its reported (already unmapped) frequency and the power found in the latest frame.
     */
    private class IceSpur
    {
        private int[]   inds;
        private double  freq;
        private double  maxpow;
        private int     maxind;
        private String  col;

        public IceSpur()
        {
            inds=null;
            freq=0.0;
            maxpow=0.0;
            maxind=-1;
            col=null;
        }

        public void setIndices(int[] in)
        {
            inds=in;
        }

        public void setMaxPower(double f,int d)
        {
            maxpow=f;
            maxind=d;
        }

        public void setColumn(String s)
        {
            col=s;
        }

        public void setFreq(double f)
        {
            freq=f;
        }

        public int[] getIndices()
        {
            return inds;
        }

        public double getMaxPower()
        {
            return maxpow;
        }

        public int getMaxInd()
        {
            return maxind;
        }

        public String getColumn()
        {
            return col;
        }

        public double getFreq()
        {
            return freq;
        }
    }

    /**
     * Sorts the first len entries in place into descending order, using a middle-element pivot and
     * Hoare-style partitioning. The indexed form swaps a companion int array in step so that each
     * value keeps its bin number. It sorts the caller's arrays directly, which is why callers pass
     * clones of the index lists.
     */
    private class QuickSort
    {
        private double[]   out;
        private int[]       ind;

        /**
         * The arrays are stored in fields for the recursive helpers, so one instance cannot run
         * two sorts at once.
         */
        public void sort(double[] vals,int[] inds,int len)
        {
            out=vals;
            ind=inds;
            quicksortInds(0,len-1);
        }

        /**
         * Value-only variant of the same descending sort.
         */
        public void sort(double[] vals,int len)
        {
            out=vals;
            quicksort(0,len-1);
        }

        private void quicksortInds(int low,int high)
        {
            int i=low,j=high;

            double pivot=out[low+(high-low)/2];

            // partition
            while(i<=j)
            {
                // Scanning from the left while values exceed the pivot, and from the right while
                // they are below it, puts larger values first. For 3, 9, 5 with pivot 9, one swap
                // gives 9, 3, 5, and sorting the right part then gives 9, 5, 3.
                while (out[i]>pivot)
                    i++;
                while (out[j]<pivot)
                    j--;

                if(i<=j)
                {
                    swapInds(i,j);
                    i++;
                    j--;
                }
            }

            // recursion
            if(low<j)
                quicksortInds(low,j);
            if(i<high)
                quicksortInds(i,high);
        }

        private void quicksort(int low,int high)
        {
            int i=low,j=high;

            double pivot=out[low+(high-low)/2];

            // partition
            while(i<=j)
            {
                while(out[i]>pivot)
                    i++;
                while(out[j]<pivot)
                    j--;

                if(i<=j)
                {
                    swap(i,j);
                    i++;
                    j--;
                }
            }

            // recursion
            if(low<j)
                quicksort(low,j);
            if(i<high)
                quicksort(i,high);
        }

        /**
         * Swaps the values and their indices together, so each value stays paired with its bin.
         */
        private void swapInds(int i,int j)
        {
            double  tval=out[i];
            int     tind=ind[i];
            out[i]=out[j];
            out[j]=tval;
            ind[i]=ind[j];
            ind[j]=tind;
        }

        private void swap(int i,int j)
        {
            double  tval=out[i];
            out[i]=out[j];
            out[j]=tval;
        }
    }
}
