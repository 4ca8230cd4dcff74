/*
 * Implements an interpolating filter core with frequency translation. JVM runs CORE in Java, while
 * CPU, VHS and ICE come from a native alloc(). In open(), CORE turns the symbol rate into an input
 * phase step dps and quantizes it in setDps(), and where the step is rational it finds a period
 * after which the phase is forced back to 0. genFilt() builds a 128-phase coefficient table.
 * process() then steps the phase once per pass, loads a new input whenever the phase wraps, and
 * emits NP=2 filtered, mixed and scaled outputs per pass.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DUC extends CoreFactory
{
    public static final int FLOW = 1;
    public static final int IBW = 32;
    public static final int NP = 2;  //Number of elements to handle in streams
    public static final int OBW = 64;
    public static final int OFILT = 7;
    public static final int NFILT = 1<<OFILT;
    public static final int OTAP = 5;
    public static final int RTAP = 32;
    public static final int PTAP = 8;
    public static final int FPS = 15;
    public static final int MAXCR = 250_000_000;

    // * JVM instance should support all versions and capacities
    public static class JVM extends CORE { public JVM() { { setFlow(FLOW); } } }

    // * CPU instance should support all flow widths
    public static class CPU extends CoreNative
    {
        @Override native public long alloc();
        public CPU() { { setFlow(FLOW); } }
    }

    // * VHS instance defines physical flow width and invokes exact core object
    public static class VHS extends CoreNative
    {
        @Override native public long alloc();
        public VHS() { { setFlow(FLOW); } }
    }

    // * ICE instance defines physical flow width and invokes exact core object
    public static class ICE extends CoreNative
    {
        @Override native public long alloc();
        public ICE() { { setFlow(FLOW); } }
    }

    /**
     * Interpolating FIR & Frequency Translating Filter
     *
     *****************************************************************************/
    public static class CORE extends Core
    {
        public double fS;
        public double fSym;
        public double tOff;
        public double fbwf;
        public double fbwn;

        /**
         * ps is the input phase, stepped by dps on each pass. p and dp are the mixer phase and its
         * step per output sample.
         */
        double ps;
        double dps;
        double p;
        double dp;
        float fscl;

        /**
         * lfps holds the previous phase until the load test and the current phase after it. dfps
         * is half of dps, the offset of the second output in a pass.
         */
        float lfps;
        float dfps;

        int ntap;
        int nrpt;
        int mrpt;

        CxTapBuf vd;
        RomF2Di rft;
        
        /**
         * imon counts passes from 0 to mmon; when mmon>0, ps is reset to 0 each time imon is 0.
         */
        int imon;
        int mmon;
        /**
         * Links fS and fSym through dps=fSym*ovsr/fS; init sets it to 2.
         */
        int ovsr;
        int cper;
        int icnt;
        
        CxFloat[] vo;
        // reset
        @Override public int init()
        {
            fbwf=1.0;
            fbwn=1.0;
            fS  =-1.0;
            dp=0.0;
            dps=0.25;
            tOff=0.0;
            fscl=-1.0f;
            ntap=-1;
            ovsr=2;
            return 0;
        }
        
        /**
         * Returns the smallest i from 2 up to, but not including, 2^20 for which dphase*i lies
         * within 1e-12 of a whole number, or 0 if there is none. For dphase=0.2 it returns 5,
         * because 0.4, 0.6 and 0.8 miss.
         */
        public int findMoN(double dphase) {
            for(int i=2; i<(1<<20); i++)
            {
                double phase = dphase*i;
                double err = fabs(phase-round(phase));
                if(err<1.0e-12) return i; 
            }
            return 0;
        }
        
        /**
         * Expects dps=fSym*ovsr/fS on entry. It rounds dps through d2dptx and dptx2d and
         * recomputes fSym; the period search runs only if that changed the rate, and it uses the
         * unrounded step. When a period is found, a rounded multiple more than half off is nudged,
         * a warning shows if the error stays above 0.001, and fSym is set back to the requested
         * rate. Without a period, fSym keeps the rate actually produced.
         */
        public void setDps() {
            double odps = dps;
            double freq = (dps * fS)/ovsr;
            mmon = 0;
            dps = dptx2d(d2dptx(dps));
            fSym = (dps*fS)/ovsr;
            if(fSym != freq){ // check for MoN
                mmon = findMoN(odps);
                if(mmon > 1) {          //true if rational, i.e. the relationship has a MoN
                    double err = frac((dps*mmon));
                    if(err > .5) { //step dps by four LSBs
                        dps = dptx2d(d2dptx(dps)+4L);
                        err = frac((dps*mmon));
                        fSym = (dps*fS)/ovsr;
                    }
                    if(err>.001 && fSym != freq) { //account for finite resolution of dps
                        System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n", fS, freq, fSym, mmon, err);
                    }
                    fSym = (odps*fS)/ovsr;
               } else {
                    System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f\n", fS, freq, fSym);
               }
            } 
            // A period of 5 gives mmon=4, so imon runs from 0 to 4 and ps is reset every fifth
            // pass. A value of 0 disables the reset.
            mmon   = mmon==0 ? 0 : mmon-1;
            dfps = d2f(dps/2);
            putVars("dps,dfps,mmon");
        }

        // Frequeny
        public void setFreq(double freq) { dp=freq/fS; putVars("dp"); }
        public void setFcny(double fcny) { dp=     fcny; putVars("dp"); }

        // Gain
        public void setGain(double gain) { fscl=(d2f(pow(2.0,gain/6.0))/i2f(FPS)); putVars("fscl"); }

        // filter width and feed rate
        public void setFilterWidth(double f) { fbwn = f; }
        /**
         * Both take effect at the next open(): fbwn multiplies fbwf in the cutoff, and fSym is the
         * rate from which dps is derived.
         */
        public void setFeedRate(double f) { fSym = f; } 

        // modify parameters
        @Override public int set(String key, Value value)
        {
                 // D:COFF is another name for D:FREQ, and D:BAUD for D:FSYM. FREQ divides by fS,
                 // so FS must be set first.
                 if(isMatch(key,"D:FS"  )) { fS=value.toD(); }
            else if(isMatch(key,"D:FREQ")) { setFreq(value.toD()); }
            else if(isMatch(key,"D:COFF")) { setFreq(value.toD()); }
            else if(isMatch(key,"D:FCNY")) { setFcny(value.toD()); }
            else if(isMatch(key,"D:FSYM")) { fSym=value.toD(); }
            else if(isMatch(key,"D:BAUD")) { fSym=value.toD(); }
            else if(isMatch(key,"D:FBWF")) { fbwf=value.toD(); }
            else if(isMatch(key,"D:TOFF")) { tOff=value.toD(); }
            else if(isMatch(key,"L:NTAP")) { ntap=value.toL(); }
            else if(isMatch(key,"D:GAIN")) { setGain(value.toD()); }
            else if(isMatch(key,"L:GAIN")) { setGain(value.toD()); }
            else { return super.set(key,value); }
            return 0;
        }

        // read variables
        @Override public int get(String key, Value value)
        {
                 // After open(), FSYM reads back the value that setDps() left.
                 if(isMatch(key,"D:FS"  )) { value.fromD(fS); }
            else if(isMatch(key,"D:FSYM")) { value.fromD(fSym); }
            else if(isMatch(key,"D:FREQ")) { value.fromD(dp*fS); }
            else { return super.get(key,value); }
            return 0;
        }

        // generate filter coefficients
        public void genFilt()
        {
            // Designs one prototype of nrpt*ntap taps, with cutoff and transition divided by nrpt,
            // and deals it into nrpt phases. Prototype tap n=j*nrpt+k, read from ctap[2n], goes to
            // row k, column j+1, so column 0 is not written here. Finally, row 0 of column ntap is
            // set to 2*c[nt-1]-c[nt-2], which extends the last two prototype taps in a straight
            // line.
            int  nt=nrpt*ntap;
            double fw=fbwn*fbwf;
            float scl=nrpt*i2f(FPS);     // max scale factor for fixed point it returns coeffs for float scale factor needed

            float   ctap[]=new float[2*nt];
            Filters.genFirKais(1,fw/nrpt,0.0,0.05/nrpt,90.0,ctap,nt);

            int  joff=1;
            int i=0;
            for(int j=0; j<ntap; j++)
            {
                for(int k=0; k<nrpt; k++,i+=2)
                {
                    rft.set(k,j+joff,ctap[i+0]*scl);
                }
            }
            int j=ntap;
            rft.set(0,j,(2.0f*ctap[i-2]-ctap[i-4])*scl);    // linear extrapolation of the last tap
        }

        // allocate memory based on parameters
        @Override public int open()
        {
            double ratio=(fS/ovsr)/fSym; 
            // Gives the input phase advance per pass: fSym=10e6, ovsr=2 and fS=100e6 give 0.2, so
            // a new input is due every fifth pass.
            dps = (fSym*ovsr)/fS;
            setDps();
            if(ntap<=0)      { ntap=RTAP; }
            if(ntap>RTAP)    { System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n",ntap,RTAP); ntap=RTAP; }
            // 32 taps give cper=4, and the warning then fires above fS=500000000/4=125000000.
            cper=(ntap+PTAP-1)/PTAP;
            if(fS>(MAXCR*NP/cper)) System.out.printf("Number taps=%d at fS=%f too large for FPGA load NP=%d PTAP=%d RTAP=%d\n",ntap,fS,NP,PTAP,RTAP);
            int  mtap=PTAP*cper;
            // The default of 32 is a whole multiple of PTAP, so it becomes 31.
            if(ntap==mtap) { --ntap; System.out.printf("Trim taps from %d to %d for parallel algorithm\n",mtap,ntap); }
            if(fscl<0.0f) setGain(-3); 

            // genFilt sizes the prototype from nrpt, so nrpt must be set before it runs.
            nrpt=NFILT;
            mrpt=nrpt-1;
            vd=new CxTapBuf(OTAP,1,PTAP,0);
            vd.setLength(ntap);
            rft=new RomF2Di(OFILT,OTAP,PTAP);
            genFilt();

            // The first pass sees phase 0, and 0<=1-dps holds whenever dps<=1, so the first pass
            // loads an input.
            lfps=d2f(1.0-dps);
            ps=0.0;
            p=0.0;
            // Starting at 1 makes the first reset, with a period of 5, fall on the fifth pass,
            // after four steps.
            imon=1;
            vo = new CxFloat[NP];
            for (int i = 0; i < NP; i++) {
                vo[i] = new CxFloat();
            }

            return 0;
        }

        // filter streams
        @Override public int process(Stream si, Stream so)
        {
            CxFloat         cm;

            cm=CxFloat.stk();
            boolean mon=mmon>0;

            while(si.rok && so.wok)
            {
                // FIR                
                float fps=d2f(ps);                              //Want to see phase or fraction before increment for load function
                ps = mon&&imon==0?0.0:frac(ps+dps);             //Need fractional phase for this loop only for sample optimization loop
                // With dps=0.2 and mmon=4, the phases seen are 0, 0.2, 0.4, 0.6 and 0.8. ps is
                // then forced to 0, so the sixth pass sees exactly 0 with no accumulated rounding.
                imon=imon==mmon?0:imon+1;

                // A phase no larger than last pass means it wrapped, so a new input is due. lfps
                // then holds the current phase for the taps below.
                boolean load=fps<=lfps;
                lfps=fps;
                if(load)
                {
                    // LOAD
                    si.rdCIF(cm);
                    vd.load(cm);
                }
                // Both outputs of a pass use the same tap buffer: the first at phase lfps, the
                // second at lfps+dfps.
                for(int ja=0; ja<NP; ja++)
                {
                    CxFloat         sc;
                    CxFloat         fo;
                    CxFloat         cn;
                    CxFloat        cmr;
                    CxFloat       cmrs;

                    sc = CxFloat.stk();
                    fo = CxFloat.stk();
                    cn = CxFloat.stk();
                    cmr = CxFloat.stk();
                    cmrs = CxFloat.stk();

                    float ifps=(ja>0)?(lfps+dfps):(lfps);

                    // FIR
                    fo.x=0.0f;
                    fo.y=0.0f;
                    // Sums ntap products of the coefficient and tap value that getrN selects for
                    // phase ifps and tap ia.
                    for(int ia=0; ia<ntap; ia++)
                    {
                        CxFloat fdi;
                        CxFloat fdix;

                        fdi = CxFloat.stk();
                        fdix = CxFloat.stk();

                        float ftx=rft.getrN(ifps,ia);
                        float ft=ftx;
                        vd.getrN(ifps,ia,fdix);
                        fdi=fdix;
                        fo.x+=ft*fdi.x;
                        fo.y+=ft*fdi.y;
                    }
                    cn=fo;

                    // XLATOR
                    float fp=d2f(p)+mulfi(d2f(dp),ja);
                    sincoscf(fp,sc);
                    mulcc(cn,sc,cmr);
                    mulcf(cmr,fscl,cmrs);
                    // The result is copied into vo[ja] so that all NP values remain until wrCFIA
                    // writes them together.
                    dupcc(cmrs,vo[ja]);
                }
                p=frac(p+muldi(dp,NP));                 // gen dup freq counter
                so.wrCFIA(vo,NP);
            }
            return 0;
        }

        // deallocate memory
        @Override public int close()
        {
            return 0;
        }
    }
}
