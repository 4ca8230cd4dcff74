/*
 * Round trips of Time through its text form and through seconds counted from the start of 1950.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeTest {

	@Test
	void textRoundTrip() {
		Time t = new Time().fromString("2024:02:29::23:59:58.123456789");
		assertEquals("2024:02:29::23:59:58.123456789", t.toString(9));
		assertEquals(0.123456789, t.getFSec(), 1e-12);
		// 0.9999999 s rounded to three digits carries over to 1.000.
		assertEquals("1950:01:01::00:00:01.000", new Time().fromJ1950(0.9999999).toString(3));
		// One day is 86400 s, plus 0.5 s, past the 1950 start.
		assertEquals(86400.5, new Time().fromString("1950:01:02::00:00:00.5").toJ1950(), 1e-9);
	}
}
