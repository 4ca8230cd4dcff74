package nxm.sys.libm;

import nxm.sys.lib.Data;

/**
 * Forward FFT, in place on a Data. Flags: 1 real input, 2 complex input, 0x20 packed real output
 * (nfft/2 bins, Nyquist in the imaginary part of bin 0), 0x40 unpacked (nfft/2+1 bins).
 * Radix-2 for powers of two, a plain DFT otherwise.
 */
public class Fft {
	private final int nfft, flags;
	private double[] re, im;

	public Fft(int nfft, int flags) {
		this.nfft = nfft;
		this.flags = flags;
		re = new double[nfft];
		im = new double[nfft];
	}

	/** Transforms the buffer in place. */
	public void work(Data d) {
		// Flag 2 means complex; without it the input is taken as real.
		boolean real = (flags & 2) == 0;
		int nd = d.size * d.spa;
		for (int i = 0; i < nfft; i++) {
			// Input shorter than nfft is zero-padded; longer input is cut at nfft.
			if (real) { re[i] = i < nd ? d.getD(i) : 0; im[i] = 0; }
			else { re[i] = 2*i < nd ? d.getD(2*i) : 0; im[i] = 2*i+1 < nd ? d.getD(2*i+1) : 0; }
		}
		transform(re, im);
		// Real input: nfft/2 bins packed, or nfft/2+1 with 0x40. Complex input: nfft bins.
		int nout = real ? ((flags & 0x40) != 0 ? nfft/2 + 1 : nfft/2) : nfft;
		// Output stops at the buffer capacity in values, so a small buffer gets fewer bins.
		int cap = d.buf.length / Data.getBPS(d.type);
		for (int k = 0; k < nout && 2*k+1 < cap; k++) {
			d.setD(2*k, re[k]);
			// For real input, bin 0 and bin nfft/2 are real. Packed output puts the nfft/2 bin in
			// bin 0's imaginary slot.
			d.setD(2*k+1, (real && k == 0 && (flags & 0x40) == 0) ? re[nfft/2] : im[k]);
		}
	}

	/** Swaps the halves of a complex buffer (DC to the centre). */
	public void rotate(Data d) {
		// Shifts by h = n/2 complex points: with n 4, bin 0 goes to 2 and 2 to 0. With odd n 5, k
		// goes to (k+2)%5.
		int n = d.size * d.spa / 2, h = n / 2;
		double[] x = new double[2*n];
		// Copied first, because the moves overwrite values not yet read.
		for (int i = 0; i < 2*n; i++) x[i] = d.getD(i);
		for (int k = 0; k < n; k++) {
			int j = (k + h) % n;
			d.setD(2*j, x[2*k]);
			d.setD(2*j+1, x[2*k+1]);
		}
	}

	public void free() { re = im = null; }

	private static void transform(double[] re, double[] im) {
		int n = re.length;
		if (n == 0) return;
		// Sizes that are not powers of two take the O(n^2) DFT.
		if ((n & (n - 1)) != 0) { dft(re, im); return; }
		// Bit-reversal reorder, so the butterflies can run in place.
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			// Twiddle step for this stage: -2π/len.
			double a = -2 * Math.PI / len;
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double c = Math.cos(a * k), s = Math.sin(a * k);
					int p = i + k, q = p + len / 2;
					double xr = re[q] * c - im[q] * s, xi = re[q] * s + im[q] * c;
					re[q] = re[p] - xr; im[q] = im[p] - xi;
					re[p] += xr; im[p] += xi;
				}
			}
		}
	}

	private static void dft(double[] re, double[] im) {
		int n = re.length;
		double[] or = new double[n], oi = new double[n];
		for (int k = 0; k < n; k++) {
			for (int t = 0; t < n; t++) {
				// k*t is taken mod n in long, which avoids int overflow and keeps the angle small.
				double a = -2 * Math.PI * ((long)k * t % n) / n;
				or[k] += re[t] * Math.cos(a) - im[t] * Math.sin(a);
				oi[k] += re[t] * Math.sin(a) + im[t] * Math.cos(a);
			}
		}
		System.arraycopy(or, 0, re, 0, n);
		System.arraycopy(oi, 0, im, 0, n);
	}
}
