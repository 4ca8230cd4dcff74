package nxm.dsp.prim;

import java.util.LinkedList;
import java.util.List;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.libm.Fft;
import nxm.sys.prim.fft;

/*
 * SIGSTATISTICS primitive
 * 
 * SIGSTATISTICS measures the noise floor, signal strength, and signal-to-noise 
 * ratio (SNR) of the input spectrum. The signal statistics are written to a Midas 
 * Resultant and optionally to a table in the primitive's output Midas file.
 *
 * Arguments:
 *   IN        The source Midas file to process (real input only).
 *   FFT       Output file for the averaged power spectra (dB).
 *   OUT       Output file for the signal statistics.
 *   NFFT      The length of each FFT in points; -1 uses the input file size.
 *   FREQ      Signal frequency of interest (Hz); -1 if none.
 *   /WIN      Window applied to each input block (default HANN).
 *   /NAVG     Number of blocks to average (default 5); a negative value
 *             averages over the entire file.
 *   /OVER     Fractional overlap of the input blocks (default 0.25).
 *   /NEXP     NEXP>1 averages NEXP sets of NAVG blocks each (default 1).
 *   /PACK     Unpack, DC or Zero (default Zero).
 *   /IF       The input is already at IF; no frequency translation.
 *   /RCVR_CF  Receiver center frequency. Keywords checked otherwise (MHz):
 *             TLA_VRF, TLA_CENTER_FREQ, VRF, and ETF.
 *   /RVCR_BW  Receiver bandwidth. Keywords checked otherwise (MHz):
 *             TLA_VRBW, TLA_BANDWIDTH, VRBW, and EBW.
 *   /RES      Midas Resultant that receives the statistics table.
 *   /DP       Process in double precision.
 *   /PARTIAL  None, All or Start (default Start): whether partial NAVG
 *             averages may be processed.
 *   /AVGPTS   The length of the running mean of the average statistics
 *             (default 1024).
 */
public class sigstatistics extends Primitive {
	public static final String windoList = fft.windowList;
	public static final String partialList = "None,All,Start";
	public static final int P_NONE = 1;
	public static final int P_ALL = 2;
	public static final int P_START = 3;
	public static final String packList = "Unpack,DC,Zero";
	public static final int P_UNPACK = 1;
	public static final int P_DC   = 2;
	public static final int P_ZERO = 3;

	private DataFile inFile,outFile,fftFile;
	private String outResult;
	private Data inData,fftData,outData,winData,addData,acData;

	private int nfft,nin,nrot,nout,navg,iavg,stride,nexp,pack,partial;
	private double factor,over,size,rnavg,rnexp;
	private boolean mag,cxm,in2d,dp,ac;
	private String wname;
	private Fft fftWorker;

	private double fftFreqMin, fftFreqMax;
	private double fftFreqCentre;
	private double fftFreqDelta;
	private double fftBandwidth;
	private double signalFreq, signalBW;
	private double rcvrCF, rcvrBW;
	private int rcvrTF;
	
	// positive signal/receiver passband bin range for current data segment
	private int signalBinMin, signalBinMax;
	private int rcvrBinMin, rcvrBinMax;
	
	// signal above noise statistics histories
	private int maxHistPoints;
	private Table statTable;
	private final static SNRResult NO_RESULT = new SNRResult();
	private final List<SNRResult> histSignal = new LinkedList<>();
	private final List<SNRResult> histPeak = new LinkedList<>();  
	
	private static final int COMPLETED=12;
	
	private boolean waitForPipe=false;

	@Override
	public synchronized int checkin(Midas M) {
		int status = super.checkin(M);
		waitForPipe = MA.getState("/WAITFORPIPE");
		return status;
	}
	
	public int process() {
		int status = _process();
		if (waitForPipe) {
			// _process reports end of input as 9. With /WAITFORPIPE set, that end is returned as
			// COMPLETED instead.
			if (status==9) {
				status=COMPLETED;
			}			
		}
		return status;
	}


	public int open() {
		inFile = MA.getDataFile("IN","1000","S#,C#",0);
		inFile.open(131072);
		in2d = inFile.typeClass == 2;
		
		nfft = MA.getL("NFFT");
		if (nfft == -1) 
			nfft = (int)inFile.getSize();
		nin = MA.getL("/TL",nfft);
		mag = true;
		ac = MA.getState("/AC");
		dp = MA.getState("/DP");
		partial = MA.getSelectionIndex("/PARTIAL",partialList,P_START);
		signalFreq = MA.getD("FREQ", -1.0);
		signalBinMin = -1;
		signalBinMax = -1;
		maxHistPoints = MA.getL("/AVGPTS",1024);
		statTable = new Table();
		outResult = MA.getU("/RES",null);
		rcvrCF = MA.getD("/RCVR_CF");
		rcvrBW = MA.getD("/RVCR_BW");
		if (outResult!=null) {
			MR.put(outResult, getStatTable());
		}
		
		// State 7 is set by setNFft, and reopening then keeps the current averaging, overlap and
		// window settings.
		if (state!=7) {
			navg = MA.getL("/NAVG",5);
			over = MA.getD("/OVER",0.25);
			nexp = MA.getL("/NEXP",1);
			wname = MA.getS("/WIN","HANN");
		}

		double delx = inFile.getXDelta();
		// This is the bin spacing. For example, nfft 1024 with delx 1e-6 gives about 976.6 Hz.
		double delf = 1.0 / (nfft * delx);
		double dely, stry;
		cxm = inFile.spa == 2;

		if (in2d) {
			nin  = inFile.getSubSize();
			dely = inFile.getYDelta();
			stry = inFile.getYStart();
			inFile.setFS(0);
			setOverlap(over);
		} else {
			setOverlap(over);
			dely = delx * stride;
			stry = inFile.getXStart();
		}

		size = inFile.size;
		// This is the number of full blocks that fit in the file. For example, size 10000, nfft
		// 1024 and stride 768 give 8976/768=11, plus 1, so 12 blocks.
		if (navg < 0) 
			navg = (int)((size-nfft)/stride) + 1;
		// setNAvg divides by nexp, so nexp must be clamped first.
		setNExp(nexp);
		setNAvg(navg);

		int flags = 8;
		byte dtype = dp ? (byte)'D' : (byte)'F';
		String cform = dp ? "CD" : "CF";
		String sform = dp ? "SD" : "SF";
		pack = P_ZERO;
		
		// PACK argument may override default setting (zero)
		pack = MA.getSelectionIndex("/PACK",packList,pack);
		if (cxm) {
			throw new MidasException("SIGSTATISTICS currently does not support complex input.");
		}

		if (cxm) {
			nout = nfft;
			nrot = nfft / 2 - 1;
			flags |= 2;
			factor = 1.0 / nfft;
			pack = 0;
		} else {
			// Real input keeps nfft/2 bins, so an odd nfft is rejected. For example, nfft 1024
			// gives 512 bins, and Unpack adds one, giving 513.
			nout = nfft / 2;  

			if (nfft != nout * 2) 
				M.error("Invalid FFT size parameter: " + nfft);
			nrot = 0;
			flags |= 1;
			if (pack==P_UNPACK) {
				flags |= 0x40;
				nout++;
			} else {
				flags |= 0x20;
			}
			factor = 1.0 / (2 * nfft);
		}
		fftWorker = new Fft(nfft,flags);
		// mag2 squares the windowed scale, so power ends up divided by delf, a per-Hz density.
		factor /= Math.sqrt(delf);
		if (!MA.getState("/ROTATE",cxm))
			nrot = 0;
		fftFreqDelta = delf;
		// For example, with nrot 0, delf 1000 and nout 512, the band runs from 0 to 512000 Hz,
		// centred at 256000.
		fftFreqMin = -nrot * delf;
		fftBandwidth = delf*nout;
		fftFreqMax = fftFreqMin + fftBandwidth;
		fftFreqCentre = fftFreqMin + (fftBandwidth * 0.5);

		String oform   = mag ? sform : cform;
		// This is the count of averaged frames, at least 1. For example, (10000-1024)/768/5 gives
		// 2.
		double osize = Math.max(1.0,Math.floor((size-nfft)/stride/navg));
		fftFile = MA.getDataFile("FFT","2000",oform,0);
		fftFile.propagate(inFile,"TIMECODE|KEYWORDS");
		fftFile.setSubSize(nout);
		fftFile.setXStart(fftFreqMin);
		fftFile.setXDelta(delf);
		fftFile.setXUnits(3);
		// The time is placed at the middle of the first averaged span, using integer sample
		// division. For example, (1024+4*768)/2 gives 2048 samples.
		fftFile.setYStart(stry+(nfft+(navg-1)*stride)/2*delx);
		fftFile.setYDelta(dely*navg);
		fftFile.setYUnits(1);
		fftFile.setSize(osize);
		fftFile.open(131136);

		outFile = MA.getDataFile("OUT");
		outFile.propagate(inFile,"TIMECODE|KEYWORDS");
		outFile.setXStart(stry+(nfft+(navg-1)*stride)/2*delx);
		outFile.setXDelta(dely*navg);
		outFile.setYUnits(1);
		Table quals = outFile.getQualifiers();
		int type = quals==null ? 6000 : quals.getL("TYPE", 6000);
		// Types below 6000 use the short field names and the others use the long ones. The table
		// carries both.
		if (type/1000 < 6) {
			// short key names for types below 6000
			outFile.setType(type);
			outFile.addSubRec("NFLR", "SL",-1,0,35);
			outFile.addSubRec("NTHR", "SL",-1,0,35);
			outFile.addSubRec("SIG",  "SL",-1,0,35);
			outFile.addSubRec("SSNR", "SL",-1,0,35);
			outFile.addSubRec("FREQ", "SL",-1,0,3);
			outFile.addSubRec("PEAK", "SL",-1,0,35);
			outFile.addSubRec("PSNR", "SL",-1,0,35);
			outFile.addSubRec("ANF",  "SL",-1,0,35);
			outFile.addSubRec("ANT",  "SL",-1,0,35);
			outFile.addSubRec("ASIG", "SL",-1,0,35);
			outFile.addSubRec("ASNR", "SL",-1,0,35);
			outFile.addSubRec("AFRQ", "SL",-1,0,3);
			outFile.addSubRec("APSG", "SL",-1,0,35);
			outFile.addSubRec("APSN", "SL",-1,0,35);
		} else {
			// long key names for type 6000 and above
			outFile.setType(type);
			outFile.addSubRec("NOISE_FLOOR",            "SL",-1,0,35);
			outFile.addSubRec("NOISE_THRESHOLD",        "SL",-1,0,35);
			outFile.addSubRec("SIGNAL_STRENGTH",        "SL",-1,0,35);
			outFile.addSubRec("SIGNAL_SNR",             "SL",-1,0,35);
			outFile.addSubRec("PEAK_SIGNAL_FREQ",       "SL",-1,0,3);
			outFile.addSubRec("PEAK_SIGNAL_STRENGTH",   "SL",-1,0,35);
			outFile.addSubRec("PEAK_SIGNAL_SNR",        "SL",-1,0,35);
			outFile.addSubRec("AVG_NOISE_FLOOR",        "SL",-1,0,35);
			outFile.addSubRec("AVG_NOISE_THRESHOLD",    "SL",-1,0,35);
			outFile.addSubRec("AVG_SIGNAL_STRENGTH",    "SL",-1,0,35);
			outFile.addSubRec("AVG_SIGNAL_SNR",         "SL",-1,0,35);
			outFile.addSubRec("AVG_PEAK_SIGNAL_FREQ",   "SL",-1,0,3);
			outFile.addSubRec("AVG_PEAK_SIGNAL_STRENGTH","SL",-1,0,35);
			outFile.addSubRec("AVG_PEAK_SIGNAL_SNR",    "SL",-1,0,35);
			
		}
		outFile.setSize(osize);
		outFile.open(131136);

		// The window is built with factor, so this call must come after factor is final.
		setWindow(wname);
		inData  = inFile.getDataBuffer(nin,dtype);
		fftData = new Data(cform,nout);
		outData = fftFile.getDataBuffer(1,dtype);//beware rotate
		addData = fftFile.getDataBuffer(1,dtype);//beware rotate
		acData  = new Data(sform,1);

		// receiver parameters (center frequency and bandwidth)
		if (rcvrCF <= 0) rcvrCF = Convert.o2d(inFile.getKeyWord("TLA_VRF"))*1e6;
		if (rcvrCF <= 0) rcvrCF = Convert.o2d(inFile.getKeyWord("TLA_CENTER_FREQ"))*1e6;
		if (rcvrCF <= 0) rcvrCF = Convert.o2d(inFile.getKeyWord("VRF"))*1e6;
		if (rcvrCF <= 0) rcvrCF = Convert.o2d(inFile.getKeyWord("ETF"))*1e6;
		if (rcvrBW <= 0) rcvrBW = Convert.o2d(inFile.getKeyWord("TLA_VRBW"))*1e6;
		if (rcvrBW <= 0) rcvrBW = Convert.o2d(inFile.getKeyWord("TLA_BANDWIDTH"))*1e6;
		if (rcvrBW <= 0) rcvrBW = Convert.o2d(inFile.getKeyWord("VRBW"))*1e6;
		if (rcvrBW <= 0) rcvrBW = Convert.o2d(inFile.getKeyWord("EBW"))*1e6;
		if (MA.getState("/IF",false)) {
			// input is already IF, and we know it
			rcvrCF = fftFreqCentre;
			rcvrTF = 0;
		} else if (rcvrCF <= 0) {
			// we don't know what the IF is.  Must ASSUME it's at center
			M.warning("No receiver RVCR_CF given, assuming "+signalFreq+" is IF.");
			rcvrCF = fftFreqCentre;
			rcvrTF = 0;
		} else {
			// rcvrTF is the offset in whole Hz from the FFT centre to the receiver centre. It
			// shifts the FFT file axis and peak frequencies up, and signalFreq down into FFT bins.
			rcvrTF = (int)Math.rint(rcvrCF - fftFreqCentre);
			fftFile.setXStart(fftFreqMin+rcvrTF);
		}
		// With no bandwidth known, the whole FFT band is used. The next branch is reached only if
		// that band is itself not positive.
		if (rcvrBW <= 0) {
			// we don't know BW of signal.  Must ASSUME it's full-band.
			M.warning("No receiver RVCR_BW given, assuming full-band.");
			rcvrBW = fftBandwidth;
		}
		if (rcvrBW<=0) {
			rcvrBinMin = 0;
			rcvrBinMax = nout;
		} else {
			// The receiver band is centred on the FFT centre. floor and ceil widen it to whole
			// bins.
			double minFreq = fftFreqCentre - (rcvrBW/2.0);
			double maxFreq = fftFreqCentre + (rcvrBW/2.0);
			rcvrBinMin = Math.max(0, (int) Math.floor((minFreq-fftFreqMin)/delf));
			rcvrBinMax = Math.min(nout, (int) Math.ceil((maxFreq-fftFreqMin)/delf));
		}

		// signal parameters (frequency & bandwidth); the signal spans at least one bin
		signalBW = delf;
		double minFreq = signalFreq - rcvrTF - (signalBW/2.0);
		double maxFreq = signalFreq - rcvrTF + (signalBW/2.0);
		if (minFreq<fftFreqMin || maxFreq>fftFreqMax) {
			// signal frequency is outside the FFT band; no frequency to target
			signalBinMin = -1;
			signalBinMax = -1;
		} else {
			signalBinMin = (int) Math.floor((minFreq-fftFreqMin)/delf);
			signalBinMax = (int) Math.ceil((maxFreq-fftFreqMin)/delf);
			// A warning is given when the signal is narrower than a quarter of a bin.
			if ((signalBW/delf) < 0.25) {
				M.warning("Signal bandwidth (" + signalBW + " Hz) is sufficiently below "
						+ "the width of the FFT bins (" + delf + " Hz) that the SNR "
								+ "results will be unreliable.");
			}
		}
		
		inFile.setTransLength(nin);
		inFile.setConsLength(stride);

		// The first average scales by 1/navg. After each completed average, rnavg is reset to
		// 1/navg/nexp.
		iavg = 1;
		rnavg = 1.0 / navg;
		return 0;
	}

	public int _process() {
		int stat=0;

		int numRead = inFile.read(inData);
		if (numRead<0) {
			// end of input
			stat = 9;
			// At end of input with nothing pending, return at once. Otherwise navg shrinks to the
			// blocks seen so this call closes the partial average and scales it by 1/(iavg-1).
			if (iavg==1)  // no partial average pending
				return stat;
			navg = iavg-1;
			rnavg = 1.0 / navg;
			numRead = Math.max(0,numRead);
		}
		// Short reads are processed only when partial is not None. Start becomes None after the
		// first full average, so only the first group may be partial.
		if (numRead==nin || partial!=P_NONE) {
			// full data record, or partial records are allowed
			Data statData = processInput(numRead,fftFile,inData,fftData,addData);
			if (statData!=null) {
				// time-averaged results ready
				computeSigStatistics(statData);
				
				if (outResult!=null) {
					MR.put(outResult, getStatTable());
				}
				
			}
		}
		iavg++;
		if (iavg>navg) {
			iavg = 1;
			rnavg = 1.0 / navg / nexp;  // reset
			if (partial==P_START)
				partial = P_NONE;
		}
		return stat;
	}

	public int processReady() {
		// Nothing is ready outside state 2. Otherwise it is limited by both available input and
		// FFT output.
		if (state!=2) return 0;

		int n = inFile.processReady(nin);
		if (fftFile.isOpen) {
			n = Math.min(n,fftFile.processReady(1));
		}
		return n;
	}

	public int close() {
		// The statistics are printed when verbose, or when neither a resultant nor an OUT file
		// would hold them.
		if (verbose || (outResult==null && !outFile.isOpen())) {
			M.println("  NOISE_FLOOR              : " + statTable.get("NOISE_FLOOR")
					+" dB"+"\t  AVG_NOISE_FLOOR          : " + statTable.get("AVG_NOISE_FLOOR")+" dB");
			M.println("  NOISE_THRESHOLD          : " + statTable.get("NOISE_THRESHOLD")
					+" dB"+"\t  AVG_NOISE_THRESHOLD      : " + statTable.get("AVG_NOISE_THRESHOLD")+" dB");
			M.println("  ");
			M.println("  SIGNAL_STRENGTH          : " + statTable.get("SIGNAL_STRENGTH")
					+" dB"+"\t  AVG_SIGNAL_STRENGTH      : " + statTable.get("AVG_SIGNAL_STRENGTH")+" dB");
			M.println("  SIGNAL_SNR               : " + statTable.get("SIGNAL_SNR")
					+" dB"+"\t  AVG_SIGNAL_SNR           : " + statTable.get("AVG_SIGNAL_SNR")+" dB");
			M.println("  ");
			M.println("  PEAK_SIGNAL_FREQ         : " + statTable.get("PEAK_SIGNAL_FREQ")
					+" Hz"+"\t  AVG_PEAK_SIGNAL_FREQ     : " + statTable.get("AVG_PEAK_SIGNAL_FREQ")+" Hz");
			M.println("  PEAK_SIGNAL_STRENGTH     : " + statTable.get("PEAK_SIGNAL_STRENGTH")
					+" dB"+"\t  AVG_PEAK_SIGNAL_STRENGTH : " + statTable.get("AVG_PEAK_SIGNAL_STRENGTH")+" dB");
			M.println("  PEAK_SIGNAL_SNR          : " + statTable.get("PEAK_SIGNAL_SNR")
					+" dB"+"\t  AVG_PEAK_SIGNAL_SNR      : " + statTable.get("AVG_PEAK_SIGNAL_SNR")+" dB");
 		}
		// put statistics in MIDAS Resultant if specified
		if (outResult!=null) {
			MR.put(outResult, getStatTable());
		}
		
		fftWorker.free();
		inFile.close();
		outFile.close();
		fftFile.close();
		// The histories are cleared so a reopened run averages from scratch.
		histSignal.clear();
		histPeak.clear();
		return 0;
	}
	
	private Data processInput(int numRead, DataFile testFile, Data inData, Data fftData, Data addData) {

		fftData.setSPA(inData.spa);
		if (ac) {
			// remove the mean (DC) component
			DataOp.sum(inData,acData,numRead);
			DataOp.scale(acData,acData,1,-1.0/numRead);
			DataOp.add(inData,acData,inData,numRead);
		}
		DataOp.mul(winData,inData,fftData);
		// A short block is zero-padded up to nfft.
		if (numRead<nfft) {
			DataOp.zero(fftData,numRead,nfft-numRead);
		}
		if (cxm && inData.spa==1) {
			DataOp.cmplx(fftData,fftData,nfft,33);
		}
		fftWorker.work(fftData);

		fftData.setSPA(2);
		Data db = fftData;
		if (pack==P_ZERO)
			fftData.setF(1,0f);
		if (mag) {
			DataOp.mag2(db,outData);
			db = outData;
		}
		// With nexp>1 the accumulator is never reset and carries over between averages. For
		// example, with nexp 2 and navg 5, rnexp is 5 and rnavg is later 0.1, so each output is
		// (carry + new 5-block sum)/10 and the new carry is half of that sum.
		if (nexp>1) {
			DataOp.add(db,addData,addData);
			// Until navg blocks are summed, null is returned and no statistics are computed.
			if (iavg<navg) return null;
			DataOp.scale(addData,outData,nout,rnavg);
			DataOp.scale(outData,addData,nout,rnexp);
			db = outData;
		} else if (navg>1) {
			// The first block of each average overwrites the accumulator, so earlier averages do
			// not leak in.
			if (iavg==1)
				DataOp.copy(db,addData);
			else
				DataOp.add(db,addData,addData);
			if (iavg<navg) return null;
			DataOp.scale(addData,addData,nout,rnavg);
			db = addData;
		}
		// The spectrum is converted to dB in place before rotation and writing. The statistics
		// work on these dB values.
		DataOp.dbf(db,nout,0);
 		if (nrot!=0) fftWorker.rotate(db);
		// This copies the input header, such as the timecode, onto the output record.
		db.setHeader(inData.getHeader());   // propagate timecode, etc.
		testFile.write(db);
		return db;
	}
	
	private void computeSigStatistics(Data statData) {
		// access the spectrum (dB) as a primitive array
 		double[] dbuf = dp ? statData.castD(true) : null;
		float[] fbuf = !dp ? statData.castF(true) : null;
		
		// compute signal statistics
		SNRResult peakSNR;
		SNRResult signalSNR;
		// A -1 bin means no usable signal frequency, so the whole band 0..nout is searched and the
		// signal entries stay at zero.
		if (signalBinMin<0) {
			// no valid signal frequency; report statistics for entire band
			peakSNR = findSNR(dbuf,fbuf, 1,0,nout);
			signalSNR = NO_RESULT;
		} else {
			// signal frequency known; compute statistics for receiver passband
			peakSNR = findSNR(dbuf,fbuf, 1,rcvrBinMin,rcvrBinMax);
			// compute signal strength over known signal bin range
			SNRResult tempSNR = findSNR(dbuf,fbuf, 1,signalBinMin,signalBinMax);
			// reference signal SNR against noise floor and threshold of full band
			int noise = peakSNR.noise;
			int signal = tempSNR.noise;
			signalSNR = new SNRResult(tempSNR.freq,signal,noise,peakSNR.thresh,"dB");
		}
		if (dp) {
			statData.uncast(dbuf,false);
		} else {
			statData.uncast(fbuf,false);
		}

		// add these measurements to running histories
		synchronized(this) {
			histSignal.add(signalSNR);
			histPeak.add(peakSNR);
			// Both histories always grow and shrink together, so entry i in each comes from the
			// same spectrum. Their length is capped at maxHistPoints.
			if (histSignal.size()>maxHistPoints) {
				histSignal.remove(0);
				histPeak.remove(0);
			}
		}

		// compute averages
		SNRResult avgPeak = avgResult(histPeak);
		SNRResult avgSignal = avgResult(histSignal);

		// update the statistics table under both the long and the short key names
		statTable_put("NOISE_FLOOR",             "NFLR", peakSNR.noise );
		statTable_put("NOISE_THRESHOLD",         "NTHR", peakSNR.thresh);
		statTable_put("SIGNAL_STRENGTH",         "SIG",  signalSNR.signal);
		statTable_put("SIGNAL_SNR",              "SSNR", signalSNR.snr);
		statTable_put("PEAK_SIGNAL_FREQ",        "FREQ", peakSNR.freq);
		statTable_put("PEAK_SIGNAL_STRENGTH",    "PEAK", peakSNR.signal);
		statTable_put("PEAK_SIGNAL_SNR",         "PSNR", peakSNR.snr);
		statTable_put("AVG_NOISE_FLOOR",         "ANF",  avgPeak.noise);
		statTable_put("AVG_NOISE_THRESHOLD",     "ANT",  avgPeak.thresh);
		statTable_put("AVG_SIGNAL_STRENGTH",     "ASIG", avgSignal.signal);
		statTable_put("AVG_SIGNAL_SNR",          "ASNR", avgSignal.snr);
		statTable_put("AVG_PEAK_SIGNAL_FREQ",    "AFRQ", avgPeak.freq);
		statTable_put("AVG_PEAK_SIGNAL_STRENGTH","APSG", avgPeak.signal);
		statTable_put("AVG_PEAK_SIGNAL_SNR",     "APSN", avgPeak.snr);
		
		// write these parameters to the output Midas file, if present
		if (outFile.isOpen()) {
			outFile.writeDataTable(statTable);
		}
	}
	
	/**
	 * This averages the rounded dB values, not linear power. It is called only after an add, so
	 * len is at least 1.
	 */
	private SNRResult avgResult(List<SNRResult> res) {
		double freq = 0;
		double signal = 0;
		double noise = 0;
		double thresh = 0;
		
		for (SNRResult r : res) {
			freq += r.freq;
			signal += r.signal;
			noise += r.noise;
			thresh += r.thresh;
		}
		
		int len = res.size();
		return new SNRResult((int)Math.rint(freq/len),(int)Math.rint(signal/len),
		                     (int)Math.rint(noise/len),(int)Math.rint(thresh/len),"dB");
	}
	
	/**
	 * Each value is stored under both names so either record layout finds its fields.
	 */
	private void statTable_put(String t6key, String t3key, Object val) {
		statTable.put(t6key,val);
		statTable.put(t3key,val);
	}
				
	private SNRResult findSNR(double[] dbuf, float[] fbuf, int spa, 
		int first, int last) {    
		
		boolean FUNC_DEBUG = false;
		
		// A weight of 1.0 replaces an out-of-range value by the clip bound itself, so clipped bins
		// still count fully, only at the bound.
		double CLIP_WEIGHT = 1.0;
		double CLIP_DELTA = 0.5;
			
		// First pass to determine the min, max@fmax and initial guess of noise floor mean & sd
		// computed from the data set using raw data (clipping considered only when transgressing the bounds)
		Stats initStats = dbuf!=null ? 
				computeStatistics(dbuf, spa, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, CLIP_WEIGHT, first, last) :
				computeStatistics(fbuf, spa, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, CLIP_WEIGHT, first, last);
    
    Stats lastStats = initStats;

    // The peak bin is mapped to receiver frequency by adding rcvrTF, matching the x-axis given to
    // the FFT file.
    double peakFreq = initStats.maxIndex * fftFreqDelta + fftFreqMin + rcvrTF;
    double peak = initStats.max;
    double upperClip = initStats.max;
    double lowerClip = initStats.min;
    
    double upperFloor = initStats.max;
    double lowerFloor = initStats.min;
    
    // Raise the lower clip until the statistics stop converging.
  	
    while (true) {
      Stats thisStats = dbuf!=null ? 
    		  computeStatistics(dbuf, spa, lowerClip, upperClip, CLIP_WEIGHT, first, last) : 
    		  computeStatistics(fbuf, spa, lowerClip, upperClip, CLIP_WEIGHT, first, last);
      if (thisStats == null) {
        break;
      }
      
      double dStdDev = thisStats.stdDev - lastStats.stdDev;
      double dMean = thisStats.rmean - lastStats.rmean;
      
      if (Math.abs(dMean) > Math.abs(dStdDev) || 
      		thisStats.min >= thisStats.max) {
        break;
      }
      
      lowerFloor = lowerClip;
      lowerClip += CLIP_DELTA;
      lastStats = thisStats;
    }
    
    // Now lower the upper clip until the statistics stop converging.
    
    lastStats = initStats;
    
    // This pass keeps the lowerClip reached above and restarts from initStats. upperFloor ends as
    // the last upper clip that passed and becomes the noise estimate.
    while (true) {
      Stats thisStats = dbuf!=null ? 
    		  computeStatistics(dbuf, spa, lowerClip, upperClip, CLIP_WEIGHT, first, last) : 
    		  computeStatistics(fbuf, spa, lowerClip, upperClip, CLIP_WEIGHT, first, last);
        
          double dStdDev = thisStats!=null ? thisStats.stdDev - lastStats.stdDev : 0;
          double dMean = thisStats!=null ? thisStats.rmean - lastStats.rmean : 0;
  
          if (thisStats == null || Math.abs(dMean) > Math.abs(dStdDev) ||
            thisStats.min >= thisStats.max) {
            // At this point we are out the bottom of the mean or standard deviation.
            // So use the next higher clip rate as the best value. 
            
            // Compute SNR from peak and noise floor
            return _snr(peak,upperFloor,lowerFloor,peakFreq);
          }
      upperFloor = upperClip;
      upperClip -= CLIP_DELTA;
      lastStats = thisStats;
    }
	}
	
	/* * * * * * * * * * * * * * * * * * * * * *
	 * 
	 * Accessors/mutators
	 * 
	 * * * * * * * * * * * * * * * * * * * * * */

  public int getNAvg() { return navg; }

  public int getNExp() { return nexp; }

  public int getNFft() { return nfft; }
  
  public double getOverlap() { return over; }
  
  public String getWindow() {return wname; }
  
	public void setNAvg(int value) { 
		navg = Math.max(1,value); 
		rnavg = 1.0/navg/nexp;
	}
	
	public void setNExp(int value) { 
		nexp = Math.max(1,value); 
		// This equals (nexp-1)*navg, using navg as it stands at the call. For example, nexp 2 and
		// navg 5 give 5.
		rnexp = (1.0 - (1.0 / nexp)) * nexp * navg;
	}

	public void setNFft(int value) { 
		if (value==nfft)
			return;
		MA.put("NFFT", ""+value);
		setState(7);
	}
	
	/**
	 * The stride is the input advance per block. For example, nin 1024 with over 0.25 gives 768,
	 * so consecutive blocks share 256 samples.
	 */
	public void setOverlap(double value) { 
		if (in2d && (stride % nin != 0))
			M.warning("Type 2000 inputs don't have integral overlap="+over);
		over = value; 
		stride = Math.max(0,(int)((1.0 - over) * nin));
		inFile.setXferLength(nin);
		inFile.setConsLength(stride);		
	}
	
	public void setWindow(String value) { 
		// The window never exceeds the input or FFT length. Zero padding fills the rest.
		int nwind = Math.min(nin,nfft);
		wname = value; 
		winData = DataOp.getWindow(wname,nwind,factor,M);
	}	
	
	public synchronized Table getStatTable() {
		return statTable.copy();
	}
	
	public int getNoiseFloor()            { return statTable.getL("NOISE_FLOOR"); }
	
	public int getAvgNoiseFloor()         { return statTable.getL("AVG_NOISE_FLOOR"); }
	
	public int getNoiseThreshold()        { return statTable.getL("NOISE_THRESHOLD"); }
	
	public int getAvgNoiseThreshold()     { return statTable.getL("AVG_NOISE_THRESHOLD"); }
	
	public int getSignalStrength()        { return statTable.getL("SIGNAL_STRENGTH"); }
	
	public int getAvgSignalStrength()     { return statTable.getL("AVG_SIGNAL_STRENGTH"); }
	
	public int getSignalSNR()             { return statTable.getL("SIGNAL_SNR"); }
	
	public int getAvgSignalSNR()          { return statTable.getL("AVG_SIGNAL_SNR"); }
	
	public int getPeakSignalFreq()        { return statTable.getL("PEAK_SIGNAL_FREQ"); }
	
	public int getAvgPeakSignalFreq()     { return statTable.getL("AVG_PEAK_SIGNAL_FREQ"); }
	
	public int getPeakSignalStrength()    { return statTable.getL("PEAK_SIGNAL_STRENGTH"); }
	
	public int getAvgPeakSignalStrength() { return statTable.getL("AVG_PEAK_SIGNAL_STRENGTH"); }
	
	public int getPeakSignalSNR()         { return statTable.getL("PEAK_SIGNAL_SNR"); }
	
	public int getAvgPeakSignalSNR()      { return statTable.getL("AVG_PEAK_SIGNAL_SNR"); }
	
	/* * * * * * * * * * * * * * * * * * * * * *
	 * 
	 * Static helpers
	 * 
	 * * * * * * * * * * * * * * * * * * * * * */

	public static int snr(int Sp, int Np) {
    return _snr(Sp,Np,0d,0d).snr;
  }
	
  @InternalUseOnly
  public static SNRResult _snr(double Sp, double Np, double Nt, double freq) {
  	// Inputs are in dB and become linear power, and signal is the power above noise. For example,
  	// Sp=20 and Np=10 give 100-10=90, so signal is 20 dB and SNR is 10*log10(9), rounded to 10 dB.
  	if (Sp>Np) {
  		double cn = Math.pow(10,Sp/10.0);
  		double n  = Math.pow(10,Np/10.0);
  		double t  = Math.pow(10,Nt/10.0);
  		return new SNRResult(freq,(cn-n),n,t);
    }
  	// Nothing above noise
  	double n  = Math.pow(10,Np/10.0);
  	double t  = Math.pow(10,Nt/10.0);
  	return new SNRResult(freq,n,n,t);
  }
  
  /**
   * Computes the mean, std. deviation, including min, max index and value
   * taken on the range of data at index i such that <pre>first <= i < last</pre>
   * A optional clip lower and upper bounds are specified by <pre>lowerClip</pre>
   * and <pre>upperClip</pre> respectively, and processed with dilution 
   * specified by <pre>clipWeight</pre>.
   
   * @param buf The buffer array to compute statistics from.
   * @param spa The number of samples per viable data point.
   * @param lowerClip Lower bound of rejection criteria.
   * @param upperClip Upper bound of rejection criteria.
   * @param clipWeight The dilution factor to be applied to clipped elements.
   * @param first the index of the range to start the computation (inclusive) of the range [first..last);
   * @param last the index of the range to terminate the computation (exclusive) of the range [first..last);
   
   * @return A {@link Stats} object, or null if no points were counted.
   */
  private static Stats computeStatistics(double[] buf, int spa, 
  		double lowerClip, double upperClip,	double clipWeight, 
  		int first, int last) {
  	
  	double rsum=0.0, isum=0.0, stdDev=0.0;
  	double min=Double.POSITIVE_INFINITY;
  	double max=Double.NEGATIVE_INFINITY;
  	
  	int rmin=-1, rmax=-1;
  	float ccnt=0;
  	
  	double upperClipSum = upperClip*clipWeight;
  	double lowerClipSum = lowerClip*clipWeight;
  	double upperClipSD = upperClipSum * upperClipSum;
  	double lowerClipSD = lowerClipSum * lowerClipSum;
  	
  	// Only spa 1 data is accumulated. For spa 2 the loop is skipped, ccnt stays 0 and null is
  	// returned.
  	if (spa!=2) {
  		// real computation
  		for (int i=first*spa;i<last*spa;i++) {
  			double val = buf[i];
  			
  			// Clipping due upper or lower clip bounds
  			if (val > upperClip) {
  				rsum += upperClipSum;
  				stdDev += upperClipSD;
  				ccnt += clipWeight;
  			} else if (val < lowerClip) { 
  				rsum += lowerClipSum;
  				stdDev += lowerClipSD;
  				ccnt += clipWeight;
  			} else {	
  	  		rsum += val;
  	  		stdDev += val*val;
  	  		ccnt++;
  			}
  			
  			// Retain max/min values of the original data
  			if (val>max) { 
  				max = val;
  				// The index is into buf itself, not relative to first.
  				rmax = i;
  			}
  			if (val<min) { 
  				min = val;
  				rmin = i;
  			}
  		}
  	}
  	double mean  = rsum/ccnt;
  	double imean = isum/ccnt;
  	// The variance is E[x^2] minus mean^2. isum is never added to, so imean adds nothing.
  	stdDev = stdDev/ccnt - mean*mean - imean*imean;
  	// This clamps small negative variance from rounding before the square root.
  	stdDev = stdDev<0 ? 0.0 : (float)Math.sqrt(stdDev);
  	if (spa==2) {
  		min   = (float)Math.sqrt(min);
  		max   = (float)Math.sqrt(max);
  	}
  	return ccnt==0 ? null : new Stats(mean,imean,stdDev,min,max,rmin,rmax);
  }

  private static Stats computeStatistics(float[] buf, int spa, 
  		double lowerClip, double upperClip,	double clipWeight,
  		int first, int last) {
  
  	double rsum=0.0, isum=0.0, stdDev=0.0;
  	double min = Double.POSITIVE_INFINITY;
  	double max = Double.NEGATIVE_INFINITY;
  	int rmin=-1, rmax=-1;
  	
  	float ccnt=0;
  	double upperClipSum = upperClip*clipWeight;
  	double lowerClipSum = lowerClip*clipWeight;
  	double upperClipSD = upperClipSum * upperClipSum;
  	double lowerClipSD = lowerClipSum * lowerClipSum;
  	
  	if (spa!=2) {
  		// real computation
  		for (int i=first*spa;i<last*spa;i++) {
  			double val = buf[i];
  			
  			// Clipping due upper or lower clip bounds
  			if (val > upperClip) {
  				rsum += upperClipSum;
  				stdDev += upperClipSD;
  				ccnt += clipWeight;
  			} else if (val < lowerClip) { 
  				rsum += lowerClipSum;
  				stdDev += lowerClipSD;
  				ccnt += clipWeight;
  			} else {	
  	  		rsum += val;
  	  		stdDev += val*val;
  	  		ccnt++;
  			}
  			
  			// Retain max/min values of the original data
  			if (val>max) { 
  				max = val;
  				rmax = i;
  			}
  			if (val<min) { 
  				min = val;
  				rmin = i;
  			}
  		}
  	}
  	double mean  = rsum/ccnt;
  	double imean = isum/ccnt;
  	stdDev = stdDev/ccnt - mean*mean - imean*imean;
  	stdDev = stdDev<0 ? 0.0 : (float)Math.sqrt(stdDev);
  	if (spa==2) {
  		min   = (float)Math.sqrt(min);
  		max   = (float)Math.sqrt(max);
  	}
  	return ccnt==0 ? null : new Stats(mean,imean,stdDev,min,max,rmin,rmax);
  }
  
	/* * * * * * * * * * * * * * * * * * * * * *
	 * 
	 * Inner Classes
	 * 
	 * * * * * * * * * * * * * * * * * * * * * */

	
	private static final class SNRResult {
		
		/**
		 * All fields are rounded integer dB, except freq, which is in Hz.
		 */
		final int freq, signal, noise, thresh, snr;  // [dB]
		
		public SNRResult() {
			this(0,0,0,0,"dB");
		}
		
		/**
		 * This takes linear power and converts it to dB.
		 */
		public SNRResult(double freq, double signal, double noise, double thresh) {
			this.freq   = (int)Math.rint(freq);
			this.signal = (int)Math.rint(10d*Math.log10(signal));
			this.noise  = (int)Math.rint(10d*Math.log10(noise));
			this.thresh = (int)Math.rint(10d*Math.log10(thresh));
			this.snr    = (int)Math.rint(10d*Math.log10(signal/noise));
		}
		
		/**
		 * This takes dB values, so the SNR is a plain difference.
		 */
		SNRResult(int freq, int signal, int noise, int thresh, String units) {
			this.freq   = freq;
			this.signal = signal;
			this.noise  = noise;
			this.thresh = thresh;
			this.snr    = signal - noise;
		}
		
		@Override
		public String toString() {
			return "{SIGNAL="+signal+" ,NOISE="+noise+" ,THRESH="+thresh+" , SNR="+snr+"}";
		}
	}
	
	private static final class Stats {
		
		final double rmean, imean, stdDev, min, max;
		final int minIndex, maxIndex;
		
		public Stats(double rmean, double imean, 
				double stdDev, double min, double max, 
				int minIndex, int maxIndex) {
			this.rmean = rmean;
			this.imean = imean;
			this.stdDev = stdDev;
			this.min = min;
			this.max = max;
			this.minIndex = minIndex;
			this.maxIndex = maxIndex;
		}
		
		@Override
		public String toString() {
			return "{RMEAN=" + rmean + " , IMEAN=" + imean + 
					" , STDDEV=" + stdDev + " ,MIN=" + min + 
					" ,MAX=" + max + "}";
		}
		
	}
	
}
