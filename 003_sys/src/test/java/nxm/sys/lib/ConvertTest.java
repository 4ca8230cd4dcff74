/*
 * Checks Convert's parsing of numbers written as text and its little-endian packing.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConvertTest {

	@Test
	void s2lForms() {
		assertEquals(3, Convert.s2l("3 "));
		assertEquals(255, Convert.s2l("0xFF"));
		// The all-ones hex value comes back as -1. A + between terms adds them (0x1E+1 is 30+1 =
		// 31), but not inside an exponent such as 1e+5.
		assertEquals(-1, Convert.s2l("0xFFFFFFFF"));
		assertEquals(12, Convert.s2l("12L"));
		assertEquals(16, Convert.s2l("15+1"));
		assertEquals(6, Convert.s2l("3+1+2"));
		assertEquals(31, Convert.s2l("0x1E+1"));
		assertEquals(100000, Convert.s2l("1e+5"));
		assertEquals(-1, Convert.s2l("-1"));
		assertEquals(0, Convert.s2l("ARRAY"));
		assertEquals(0, Convert.o2l(null));
		assertEquals(0.0, Convert.o2d(null));
		assertEquals(0x100000000L, Convert.s2xl("100000000"));
	}

	@Test
	void littleEndian() {
		byte[] b = new byte[8];
		Convert.packL(b, 0, 0x01020304);
		// The lowest byte of 0x01020304, which is 4, is stored first.
		assertEquals(4, b[0]);
		assertEquals(0x01020304, Convert.unpackL(b, 0));
		Convert.packS(b, 0, 4, "SF");
		assertEquals("SF", Convert.unpackS(b, 0, 4));
	}
}
