package nxm.sys.lib;

import nxm.sys.prim.fft;

/** Element-wise operations on Data buffers (scalars converted through double). */
public class DataOp {

	private DataOp() { }

	/**
	 * Scalar count, capped by what buf holds, so a size larger than the buffer never indexes past
	 * it.
	 */
	private static int scalars(Data d) { return Math.min(d.size * d.spa, d.buf.length / Data.getBPS(d.type)); }

	/** c = a + b. */
	public static void add(Data a, Data b, Data c) {
		int n = Math.min(scalars(a), Math.min(scalars(b), scalars(c)));
		for (int i = 0; i < n; i++) c.setScalar(i, a.getScalar(i) + b.getScalar(i));
	}

	/** c = a + b for n elements; b is broadcast when it holds one element. */
	public static void add(Data a, Data b, Data c, int n) {
		int m = Math.min(n * a.spa, Math.min(scalars(a), scalars(c)));
		boolean one = b.size == 1;
		// A one-element b repeats per component; with spa=2, i=5 reads b component 1.
		for (int i = 0; i < m; i++) c.setScalar(i, a.getScalar(i) + b.getScalar(one ? i % b.spa : i));
	}

	/** Real to complex (imaginary parts zero) of n elements, from a into b (may be the same). */
	public static void cmplx(Data a, Data b, int n, int mode) {
		// Reals are buffered first because a and b may be the same Data, and writing pair 2*i
		// would overwrite reals not yet read.
		double[] x = new double[n];
		for (int i = 0; i < n; i++) x[i] = a.getScalar(i);
		b.setSPA(2);
		if (b.size < n) b.setSize(n);
		for (int i = 0; i < n; i++) { b.setScalar(2*i, x[i]); b.setScalar(2*i+1, 0); }
	}

	/** Copies a into b. */
	public static void copy(Data a, Data b) {
		int n = Math.min(scalars(a), scalars(b));
		// A raw byte copy is used only when types match; otherwise each scalar is converted
		// through double.
		if (a.type == b.type) System.arraycopy(a.buf, 0, b.buf, 0, n * Data.getBPS(a.type));
		else for (int i = 0; i < n; i++) b.setScalar(i, a.getScalar(i));
	}

	/** In place 10*log10 of n power values (values <= 1e-30 give -300). */
	public static void dbf(Data a, int n, int mode) {
		n = Math.min(n * a.spa, scalars(a));
		// The 1e-30 floor turns zero or negative power into -300 instead of -Infinity or NaN.
		for (int i = 0; i < n; i++) a.setScalar(i, 10 * Math.log10(Math.max(a.getScalar(i), 1e-30)));
	}

	/** b = |a|^2 of complex a. */
	public static void mag2(Data a, Data b) {
		int n = Math.min(scalars(a) / 2, scalars(b));
		for (int i = 0; i < n; i++) {
			double x = a.getScalar(2*i), y = a.getScalar(2*i+1);
			b.setScalar(i, x*x + y*y);
		}
	}

	/** c = a * b. */
	public static void mul(Data a, Data b, Data c) {
		int n = Math.min(scalars(a), Math.min(scalars(b), scalars(c)));
		for (int i = 0; i < n; i++) c.setScalar(i, a.getScalar(i) * b.getScalar(i));
	}

	/** b[i] = a[i]*f for n elements. */
	public static void scale(Data a, Data b, int n, double f) {
		n = Math.min(n * a.spa, Math.min(scalars(a), scalars(b)));
		for (int i = 0; i < n; i++) b.setScalar(i, a.getScalar(i) * f);
	}

	/** b[0] = sum of the first n elements of a (per component). */
	public static void sum(Data a, Data b, int n) {
		int spa = a.spa;
		n = Math.min(n * spa, scalars(a));
		// One sum per component, stopping early if b has fewer scalars.
		for (int k = 0; k < spa && k < scalars(b); k++) {
			double s = 0;
			for (int i = k; i < n; i += spa) s += a.getScalar(i);
			b.setScalar(k, s);
		}
	}

	/** Zeroes n elements from element off. */
	public static void zero(Data a, int off, int n) {
		int end = Math.min((off + n) * a.spa, scalars(a));
		for (int i = off * a.spa; i < end; i++) a.setScalar(i, 0);
	}

	/**
	 * Window of n points named from fft.windowList (abbreviations accepted), times factor; type D.
	 * The windows are periodic and not normalised.
	 */
	public static Data getWindow(String name, int n, double factor, Midas M) {
		// A null or empty name selects HANN; a result of 0 or below counts as no match.
		int w = Parser.find(fft.windowList, name == null || name.isEmpty() ? "HANN" : name, 1, 0);
		if (w <= 0) {
			if (M != null) M.error("Unknown window: " + name);
			throw new MidasException("Unknown window: " + name);
		}
		Data d = new Data("SD", n);
		for (int i = 0; i < n; i++) {
			// Dividing by n rather than n-1 makes the window periodic; for HANN with n=4 this
			// gives 0, 0.5, 1, 0.5.
			double x = 2 * Math.PI * i / n, v;
			switch (w) {
				case 1: v = 0.5 - 0.5 * Math.cos(x); break;                                     // HANN
				case 2: v = 0.54 - 0.46 * Math.cos(x); break;                                   // HAMMING
				case 3: v = 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2*x); break;             // BLACKMAN
				case 4: v = 0.35875 - 0.48829 * Math.cos(x) + 0.14128 * Math.cos(2*x)
						- 0.01168 * Math.cos(3*x); break;                                         // BH92
				case 5: v = 1 - Math.abs(2.0 * i / n - 1); break;                               // BARTLETT
				case 6: v = 0.21557895 - 0.41663158 * Math.cos(x) + 0.277263158 * Math.cos(2*x)
						- 0.083578947 * Math.cos(3*x) + 0.006947368 * Math.cos(4*x); break;       // FLATTOP
				default: v = 1;                                                                   // RECT
			}
			d.setScalar(i, v * factor);
		}
		return d;
	}
}
