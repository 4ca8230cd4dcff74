/*
 * Implements an interpolate-by-two filter core with quarter-step frequency shifting. JVM runs CORE
 * in Java, while CPU, VHS and ICE take a native alloc(). open() designs a prototype of 2*ntap taps
 * and splits it into even and odd taps. process() then reads one complex input per pass, forms one
 * output from each tap set, applies a quadrant code to each, and writes the two as a single pair
 * value. The quadrant code advances by dquad per output, set through L:FCNY.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DUC2 extends CoreFactory
{
    public static final int FLOW = 1;
    public static final int ONP = 1;
    public static final int NP = 2;  //Number of elements to handle in streams
    public static final int IBW = 32;
    public static final int OBW = 64;
    public static final int OTAP = 4;
    public static final int NTAP = 16;
    public static final int SHF = 8;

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
     * Interpolating & Frequency Translating FIR Filter
     *
     *****************************************************************************/
    public static class CORE extends Core
    {
        public double fbwf;
        public double fbwn;

        int ntap;
        int nrpt;
        /**
         * quad is the quadrant code for the first output of a pass, held in 0 to 3 by the mask in
         * process.
         */
        int quad;
        /**
         * Java's % keeps the sign, so L:FCNY=-1 gives -1. The &3 in process folds this into range:
         * 0-2 becomes 2.
         */
        int dquad;

        /**
         * fta and ftb hold the even and odd prototype taps; ftc holds every tap in order.
         */
        float fta[];
        float ftb[];
        float ftc[];

        CxTapBuf vd;

        Value vo;

                                    // reset
        @Override public int init()
        {
            fbwf=1.0;
            fbwn=1.0;
            ntap=-1;
            return 0;
        }
                                    // modify parameters
        @Override public int set(String key, Value value)
        {
                 // NTAP and FBWF are used only at the next open().
                 if(isMatch(key,"L:NTAP")) { ntap=value.toL(); }
            else if(isMatch(key,"L:FCNY")) { dquad=value.toL()%4; }
            else if(isMatch(key,"D:FBWF")) { fbwf=value.toD(); }
            else { return super.set(key,value); }
            return 0;
        }
                                    // read variables
        @Override public int get(String key, Value value)
        {
            // Has no keys of its own; every read goes to the base class.
            return super.get(key,value);
        }
                                    // generate filter coefficients
        public void genFilt()
        {
            // With nrpt=2, tap n sits at ctap[2n]. Stepping i by 4 therefore gives fta[j]=tap 2j
            // and ftb[j]=tap 2j+1, both scaled by nrpt*mulfp2(1.0f,SHF).
            int  nt=nrpt*ntap;
            double fw=fbwn*fbwf;
            int shf=SHF;
            float scl=nrpt*mulfp2(1.0f,shf);     // max scale factor for fixed point it returns coeffs for float scale factor needed

            float   ctap[]=new float[2*nt];
            Filters.genFirKais(1,fw/nrpt,0.0,0.05/nrpt,90.0,ctap,nt);

            for(int j=0,i=0; j<ntap; j++,i+=4)
            {
                fta[j]=ctap[i+0]*scl;
                ftb[j]=ctap[i+2]*scl;
            }
            for(int i=0; i<nt; i++) ftc[i]=ctap[i+i+0]*scl;
        }
                                    // allocate memory based on parameters
        @Override public int open()
        {
            // A value of zero or less selects NTAP=16 and larger values are clamped, so the
            // NTAP-sized arrays always fit.
            if(ntap<=0)      { ntap=NTAP; }
            if(ntap>NTAP)    { System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n",ntap,NTAP); ntap=NTAP; }
            vd=new CxTapBuf(OTAP,ONP,NTAP,-1);
            vd.setLength(ntap);

            fta=new float[NTAP];
            ftb=new float[NTAP];
            ftc=new float[NTAP*NP];
            vo=new Value("CI",2);

            // genFilt sizes the prototype from nrpt, so nrpt is fixed at NP=2 before it runs.
            nrpt=NP;
            genFilt();
            quad=0;

            return 0;
        }
                                    // filter streams
        @Override public int process(Stream si, Stream so)
        {
            CxFloat         cm;
            CxFloat        foa;
            CxFloat        fob;
            CxFloat       foaq;
            CxFloat       fobq;

            cm   =CxFloat.stk();
            foa  =CxFloat.stk();
            fob  =CxFloat.stk();
            foaq =CxFloat.stk();
            fobq =CxFloat.stk();
            while(si.rok && so.wok)
            {
                                    // LOAD
                si.rdCIF(cm);
                vd.load(cm);
                                    // FIR
                foa.x=0.0f;
                foa.y=0.0f;
                fob.x=0.0f;
                fob.y=0.0f;
                // Both sums read the same tap values: foa against the even coefficients, fob
                // against the odd.
                for(int j=0; j<ntap; j++)
                {
                    CxFloat       fdx;
                    CxFloat      fdxa;
                    CxFloat      fdxb;

                    fdx =CxFloat.stk();
                    fdxa=CxFloat.stk();
                    fdxb=CxFloat.stk();

                    vd.get(j,fdx);
                    fdxa= fdx;
                    fdxb= fdx;

                    float ftxa=fta[j];
                    float ftxb=ftb[j];

                    foa.x+=ftxa*fdxa.x;
                    fob.x+=ftxb*fdxb.x;
                    foa.y+=ftxa*fdxa.y;
                    fob.y+=ftxb*fdxb.y;
                }
                // foa takes quad and fob takes quad+dquad, then quad moves two steps for the next
                // pass. With dquad=1 the codes are 0 and 1, then 2 and 3, then 0 and 1 again.
                flipcc(foa,quad,foaq);
                flipcc(fob,quad+dquad,fobq);
                quad=(quad+dquad+dquad)&3;
                // Both results go into vo, a two-element CI value, and are written out as one
                // item.
                vo.setCFIS2(-8,foaq,fobq);
                so.wr(vo);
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
