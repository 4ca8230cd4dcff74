package nxm.sys.prim;

/** The FFT command; only its window list is used (by DataOp.getWindow and sigstatistics). */
public class fft {
	/** Window names accepted by DataOp.getWindow; HANN is the default. */
	public static String windowList = "HANN,HAMMING,BLACKMAN,BH92,BARTLETT,FLATTOP,RECT";
}
