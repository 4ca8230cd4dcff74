/*
 * Checks Fft on a 64-point real signal with three parts: a tone at bin 8, a 0.5 DC offset and a
 * ±0.25 alternation at Nyquist. The signal is packed into 32 complex elements and each expected
 * output bin is read back.
 */
package nxm.sys.libm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nxm.sys.lib.Data;

class FftTest {

	@Test
	void realToneGivesItsBin() {
		int n = 64;
		// 32 complex elements hold the 64 real samples, and setSPA(1) lets the loop fill them one
		// scalar at a time.
		Data d = new Data("CF", n/2);
		d.setSPA(1);
		// The ±0.25 alternation gives 0.25·64 = 16 at Nyquist. The cosine of amplitude 1 gives
		// 64/2 = 32 at bin 8.
		for (int i = 0; i < n; i++) d.setF(i, (float)(Math.cos(2*Math.PI*8*i/n) + 0.5 + (i % 2 == 0 ? 0.25 : -0.25)));
		new Fft(n, 8|1|0x20).work(d);
		// Read as pairs again, index 16 is the real part of bin 8, 17 its imaginary part and 18
		// the real part of bin 9.
		d.setSPA(2);
		assertEquals(32, d.getD(0), 1e-4);   // DC: 0.5*64
		assertEquals(16, d.getD(1), 1e-4);   // Nyquist packed into imag of bin 0
		assertEquals(32, d.getD(16), 1e-4);  // bin 8: 64/2
		assertEquals(0, d.getD(17), 1e-4);
		assertEquals(0, d.getD(18), 1e-4);
	}
}
