/*
 * Implements a decimating filter core with frequency translation. JVM runs the Java model in CORE,
 * while CPU, VHS and ICE obtain their core from a native alloc(), and each of the four sets the
 * flow width FLOW. CORE takes its settings through set() as type-prefixed keys and sizes its tap
 * buffer and coefficient table in open(). process() then mixes each complex input by a running
 * phase, pushes it into the tap buffer and emits one scaled FIR output for every ndec inputs. FS
 * and DEC must be set before open() and before any key that uses them.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DDC extends CoreFactory
{
    public static final int FLOW = 1;
    public static final int IBW = 32;
    public static final int NP = 1;  //Number of elements to handle in streams
    public static final int OBW = 32;
    public static final int OTAP = 8;
    public static final int RTAP = 256;
    public static final int PTAP = 8;
    public static final int FPS = 31;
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
     * Decimating FIR & Frequency Translating Filter
     *
     *****************************************************************************/
    public static class CORE extends Core
    {
        public double fS;
        public double fbwf;

        /**
         * Mixer phase in cycles, wrapped by frac after each step; dp is the phase step per input
         * sample.
         */
        double p;
        double dp;
        /**
         * A negative value marks the scale as unset, so open() applies a default gain.
         */
        float fscl;
        int ntap;
        int ndec;
        /**
         * idec counts inputs from 0 up to mdec=ndec-1, and an output is produced only on inputs
         * where it is 0.
         */
        int mdec;
        int idec;
        int cper;
        CxTapBuf vd;
        RomF2D rft;

        // reset
        @Override public int init()
        {
            fbwf=1.0;
            fS=-1.0;
            dp=0.0;
            fscl=-1.0f;
            ntap=-1;
            return 0;
        }

        // Frequeny
        public void setFreq(double freq) { dp=freq/fS; putVars("dp"); }
        /**
         * setFreq above divides by fS, so FS must already be set: freq=25e6 at fS=100e6 gives
         * dp=0.25. setFcny instead takes dp directly in cycles per sample.
         */
        public void setFcny(double fcny) { dp=     fcny; putVars("dp"); }

        // Gain
        public void setGain(double gain) { fscl=(d2f(pow(2.0,gain/6.0))/i2f(FPS)); putVars("fscl"); }

        // modify parameters
        @Override public int set(String key, Value value)
        {
                 // D:BW turns an absolute bandwidth into a fraction of the decimated rate, so FS
                 // and DEC must come first: BW=10e6 with fS=100e6 and DEC=4 gives fbwf=0.4.
                 // Unmatched keys go to the base class.
                 if(isMatch(key,"D:FS"  )) { fS=value.toD(); }
            else if(isMatch(key,"D:FREQ")) { setFreq(value.toD()); }
            else if(isMatch(key,"D:FCNY")) { setFcny(value.toD()); }
            else if(isMatch(key,"D:FBWF")) { fbwf=value.toD(); }
            else if(isMatch(key,"D:BW"  )) { fbwf=value.toD()/(fS/ndec); }
            else if(isMatch(key,"L:NTAP")) { ntap=value.toL(); }
            else if(isMatch(key,"L:DEC" )) { ndec=value.toL(); }
            else if(isMatch(key,"D:GAIN")) { setGain(value.toD()); }
            else if(isMatch(key,"L:GAIN")) { setGain(value.toD()); }
            else { return super.set(key,value); }
            return 0;
        }

        // read variables
        @Override public int get(String key, Value value)
        {
                 // FREQ is rebuilt as dp*fS, using whatever fS holds when it is read.
                 if(isMatch(key,"D:FS"  )) { value.fromD(fS); }
            else if(isMatch(key,"D:FREQ")) { value.fromD(dp*fS); }
            else { return super.get(key,value); }
            return 0;
        }

        // generate filter coefficients
        public void genFilt()
        {
            // Called from open() once rft exists. The cutoff is fbwf/ndec, so fbwf=0.4 with ndec=4
            // gives fw=0.1.
            int  nt=ntap;
            double fw=fbwf/ndec;
            float scl=i2f(FPS);     // max scale factor for fixed point it returns coeffs for float scale factor needed

            float   ctap[]=new float[2*nt];
            Filters.genFirKais(1,fw,0.0,0.05,90.0,ctap,nt);

            int  joff=0;
            // Only the even entries of ctap are read, and ctap[2j] becomes tap j, scaled by
            // i2f(FPS).
            for(int j=0,i=0; j<ntap; j++,i+=2)
            {
                rft.set(j,        0,ctap[i+0]*scl);
            }
        }

        // allocate memory based on parameters
        @Override public int open()
        {
            // An ntap of zero or less, including the -1 left by init, selects RTAP=256.
            if(ntap<=0)      { ntap=RTAP; }
            if(ntap>RTAP)    { System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n",ntap,RTAP); ntap=RTAP; }
            // cper is ntap/PTAP rounded up, so 256 taps give 32. The check only warns when fS
            // exceeds MAXCR/cper, which is 7812500 in that case.
            cper=(ntap+PTAP-1)/PTAP;
            if(fS>(MAXCR/cper)) System.out.printf("Number taps=%d at fS=%f too large for FPGA load NP=%d PTAP=%d RTAP=%d\n",ntap,fS,NP,PTAP,RTAP);
            int  mtap=PTAP*cper;
            // setGain computes 2^(gain/6)/i2f(FPS), which cancels the i2f(FPS) that genFilt puts
            // into every coefficient. Each 6 units doubles the amplitude, and -3 gives about
            // 0.707.
            if(fscl<0.0f) setGain(-3); 

            vd=new CxTapBuf(PTAP,NP,PTAP,0);
            vd.setLength(ntap);
            // genFilt writes into rft, so it must follow this allocation.
            rft=new RomF2D(PTAP,NP,PTAP);
            genFilt();

            // The phase and the decimation counter restart, so the first input after open() yields
            // an output. With ndec=4, outputs come on inputs 1, 5, 9 and so on.
            p=0;
            idec=0;
            mdec=ndec-1;
            return 0;
        }

        // filter streams
        @Override public int process(Stream si, Stream so)
        {
            CxFloat         sc;
            CxFloat         cn;
            CxFloat         cm;
            CxFloat         fo;
            CxFloat        fos;

            sc =CxFloat.stk();
            cn =CxFloat.stk();
            cm =CxFloat.stk();
            fo =CxFloat.stk();
            fos=CxFloat.stk();

            while(si.rok && so.wok)
            {
                // XLATOR
                si.rdCIF(cn);
                // The phase before the step is used, so the first sample is mixed at phase 0.
                float fp=d2f(p);
                p=frac(p+dp);
                sincoscf(fp,sc);
                mulcc(cn,sc,cm);
                vd.load(cm);

                // FIR
                boolean fout=(idec==0);
                idec=(idec>=mdec)?0:(idec+1);
                if(fout)
                {
                    fo.x=0.0f;
                    fo.y=0.0f;
                    // Coefficient ia is multiplied with tap-buffer entry ia, and the real and
                    // imaginary sums are kept separately.
                    for(int ia=0; ia<ntap; ia++)
                    {
                        CxFloat fdi;

                        fdi =CxFloat.stk();

                        float ft=rft.get(ia,0);
                        vd.get(ia,fdi);
                        fo.x+=ft*fdi.x;
                        fo.y+=ft*fdi.y;
                    }
                    // The output scale fscl is applied once, after the full sum.
                    mulcf(fo,fscl,fos);
                    so.wrCFI(fos);
                }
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
