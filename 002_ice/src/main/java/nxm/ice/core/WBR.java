package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class WBR extends CoreFactory {

	public static final int FLOW = 1;			// STREAM FLOW CONTROL METHOD FOR THIS CORE
	public static final int ONP = 0;			// NUMBER OF OUTPUT STREAM PORTS
	public static final int NP = 1;				// NUMBER OF INPUT/OUTPUT PORT
	public static final int BW = 32;			// SET CORE FLOW BANDWIDTH
	public static final int OTAP = 6;			// TAP BIT WIDTH = 2^OTAP
	public static final int RTAP = (1 << OTAP);	// NUMBER OF TAPS PER FILTER
	public static final int OFILT = 5;			// FILTER BIT WIDTH = 2^OFILT
	public static final int FILT = 32;			// NUMBER OF FILTER SUB BANDS
	
	public static class JVM extends CORE {
		public JVM() {setFlow(FLOW);}
	}
	
	public static class CPU extends CoreNative {
		@Override public native long alloc();
		public CPU() {setFlow(FLOW);} // SET DEFAULT STREAM FLOW FOR THIS BUILDER
	}
	 
	public static class VHS extends CoreNative {
		@Override public native long alloc();
		public VHS() {setFlow(FLOW);}
	}

	public static class ICE extends CoreNative {
		@Override public native long alloc();
		public ICE() {setFlow(FLOW);}
	}
	 
	public static class CORE extends Core {

		float fwf;				// NORMALIZED FILTER WIDTH
		double p;					// PHASE POINTS TO CORRECT TAPS IN FILTER TABLE
		double dp;				// PHASE INTERVAL
		double dpinc;				// TOTAL INTERVAL FOR PHASE
		int ntap;				// NUMBER OF TAPS IN FILTER PROTOTYPE
		int nrpt;			// NUMBER OF PHASE REPEATS IN FILTER TABLE
		float fscl;				// FILTER OUTPUT SCALING FROM GAIN
		float lfp;				// LAST FRACTIONAL PHASE FOR SKIP DETECTION
		float dpi;				// INTERNAL PHASE INTERVAL FOR INTERPOLATION ROUNDING
		float[] dpia;			// INCREMENTAL VECTOR OF PHASE FRACTIONAL PHASE OFFSETS
		boolean updn;			// INTERO-DECIMATION MODE
		boolean bypass;			// PASS DATA THROUGH UNCHANGED
		int gain;				// GAIN IN LOG FORMAT 6.0 DB = 2X 
		CoreComponent.CxTapBuf vd;	        	// VECTOR TAP DLY ARRAY COMPARE TO FILTER TABLE
		CoreComponent.RomF2Di rft;			   // WBT FILTER MEMORY
		CoreCommon.CxFloat[] vi;	  	   // VECTOR IREAL INPUT ARRAY
		CoreCommon.CxFloat[] vs;	   	   // VECTOR IREAL GAINED ARRAY    
		CoreCommon.CxFloat[] vo;		   // VECTOR IREAL OUTPUT ARRAY
		int icnt;					// INTERNAL RECORD COUNT
		
		@Override public int init() {
			fwf = 0.9f;
			dp = 1.0; bypass = true;
			fscl = 1f;
			ntap = RTAP;
			nrpt = FILT;	// DEFAULT INTERPOLATION FILTER SIZE
			return 0;
		}
		
		public void setRatio(double ratio) {
			dp = 1.0/ratio;
			// Shorter filters for larger decimation, e.g. ratio 0.5 gives dp=2 and ntap=64-2*2=60;
			// ratio 2 gives dp=0.5 and ntap=64-2*1=62.
			ntap = Math.max(1, RTAP - 2*d2i(ceil(1.0*dp)));
			updn = ratio > 1.0;
			bypass = dp==1.0;
			// Phase step is always the smaller of ratio and 1/ratio, so it stays below 1 and the
			// phase wraps at most once per pass.
			dpinc = updn? dp : ratio;
			upDate("dpinc");
		}

		public void setGain(double dgain) {
			// 12 dB gives 4x and -6 dB gives 0.5x. fscl is updated even when gain is unchanged.
			// gain keeps only the byte-cast whole dB.
			double scale = pow(2.0, dgain/6.0);	// NORMALIZE TO 6.0dB = 2X AMP SCALING
			fscl = d2f(scale);
			if (gain == dgain) return;
			gain = (byte) dgain;
			upDate("gain,fscl");	// SCALE FILTER OUTPUT AFTER NEW FILTER LOAD
		}

		@Override public int set(String key, CoreComponent.Value val) {
			// RATIO recomputes ntap, so an NTAP set before RATIO is overwritten.
			if (isMatch(key,"D:RATIO"))				setRatio(val.toD());
			else
			if (isMatch(key,"L:NTAP"))				ntap = val.toL();
			else
			if (isMatch(key,"F:FWF"))				fwf = val.toF();
			else
			if (isMatch(key,"D:GAIN"))				setGain(val.toD());
			else
				return super.set(key,val);
			return 0;
		}
		
		@Override public int get(String key, CoreComponent.Value val) {
			if (isMatch(key,"L:GAIN"))				val.fromL(gain);
			else
			if (isMatch(key,"L:NTAP"))				val.fromL(ntap);
			else
			if (isMatch(key,"D:RATIO"))				val.fromD(1.0/dp);
			else
				return super.get(key,val);
			return 0;
		}

		public void genFilt() {
			int rptap = nrpt * ntap;
			int k, i, j, joff = RTAP - ntap;
			// When decimating, the cutoff narrows by dp, e.g. dp=2 gives 0.45.
			double fw = updn? fwf : fwf / dp;
			float[] ctap = new float[rptap*2];
			// The prototype has nrpt*ntap taps at nrpt times the rate, so cutoff and transition
			// width are divided by nrpt. ctap is read in pairs and only the first value of each
			// pair is used.
			Filters.genFirKais(1,fw/nrpt,0.0,0.05/nrpt,80.0,ctap,rptap);
			// Polyphase split: coefficient j*nrpt+k goes to phase k, tap j+joff. Scaling by nrpt
			// restores unity gain per phase. joff right-aligns a shortened filter in the RTAP
			// columns.
			for (j = i = 0; j < ntap; j++) {
				for (k = 0; k < nrpt; k++, i += 2)
					rft.set(k, j+joff, ctap[i] * nrpt);
			}
			// COPY LAST INTO EXTRAPOLATION BUFFER
			rft.set(0, j+joff, nrpt * (2f*ctap[i-2]- ctap[i-4]));
		}
	    
		@Override
		public int open() {
			rft = new CoreComponent.RomF2Di(OFILT, OTAP, RTAP);
	    	vd = new CoreComponent.CxTapBuf(OTAP, NP, RTAP, -1);
	    	vi = new CoreCommon.CxFloat[NP]; for (int i =0; i < NP; i++) vi[i] = new CoreCommon.CxFloat();  
	    	vo = new CoreCommon.CxFloat[NP]; for (int i =0; i < NP; i++) vo[i] = new CoreCommon.CxFloat();  
	    	vs = new CoreCommon.CxFloat[NP]; for (int i =0; i < NP; i++) vs[i] = new CoreCommon.CxFloat();  // SCL VEC BUFFER
			// Must run before genFilt, since the table only has RTAP tap columns.
			if (ntap > RTAP) {
				System.out.printf("Number taps=%d limited to max taps=%d for this build\n", ntap, RTAP);
				ntap = RTAP;
			}
			genFilt();
			// Offsets sit just under multiples of dp, e.g. dp=2 gives 1.998.
			dpi = d2f(dp*0.999);
			p = 0.0;
			lfp = 0;
			dpia = new float[NP]; for (int i =0; i < NP; i++) dpia[i] = dpi * i;
			System.out.printf("WBR dp=%f ntap=%d nrpt=%d spc=%d byp=%d\n", dp, ntap, nrpt, NP, bypass?1:0);
			return 0;
		}
	
		@Override
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			float nfp, pp, rp;
			boolean doin, doout;
			int i,j,k;
			CoreCommon.CxFloat fr, fdi = CoreCommon.CxFloat.stk(), fdix = CoreCommon.CxFloat.stk();
			float ftx, ft;
			
			while (si.rok && so.wok) {	// PROCESS UNTIL DEST FULL
				if (bypass) { si.rdCIFA(vi, NP); so.wrCFIA(vi, NP); continue; }
				nfp = d2f(p);
				if (updn) 
					{doin = nfp < lfp; doout = true;    pp = nfp; }
				else 
					{doin = true; doout = nfp < lfp; pp = (1f - lfp) * dpi;}
				lfp = nfp;
				// A wrap of p (nfp < lfp) reads one input when interpolating, or writes one output
				// when decimating. With ratio 0.5, p runs 0, 0.5, 0, 0.5, so every second input
				// gives an output.
				p = frac(p + dpinc);
				if (doin) {				// READ INPUTS ONLY WHEN USED
					si.rdCIFA(vi, NP);	// READ INPUT DATA N -> 1
					// Gain is applied once per input sample before the delay line, not per tap.
					for (k = 0; k < NP; k++) mulfc(fscl,vi[k],vs[k]);
					vd.loadA(vs, NP);	// LOAD IN VECTOR
				}
				
				if (doout) {
					for(j = 0; j < NP; j++) {
						rp = mulfp2(pp,0) + dpia[j];	// compute fractional phase of each interpolated sample
						fr = CoreCommon.CxFloat.stk();
						fr.x = fr.y = 0f;    		   	// RESET SUM TO 0
						for (i = 0; i < RTAP; i++) {	// PERFORM FIR DOT MULTIPLY
							fdi = CoreCommon.CxFloat.stk();
							fdix = CoreCommon.CxFloat.stk();
							ftx = rft.getrN(rp,i);		// READ FILTER COEF
							ft = ftx;
							vd.get(i, fdix);			// READ TAP DELAY
							fdi = fdix;					// EXPLICITLY SIGNAL USE BY ACCUMULATOR
							fr.x += ft * fdi.x;			// REAL = REAL * REAL
							fr.y += ft * fdi.y;			// IMAG = REAL * IMAG
						}
						vo[j] = (CoreCommon.CxFloat) fr;      		// WRITE OUTPUTS
					}
					so.wrCFIA(vo, NP);
				}
			}
			return 0;
		}
	
		@Override
		public int close() {return 0;}
	
	}

}
