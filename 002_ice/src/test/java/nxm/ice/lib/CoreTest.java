package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import nxm.sys.lib.Args;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;

/** Stream/Buffer wrap rules, key-table rules and the Core library job (JOBS.md 2). */
public class CoreTest {

	@Test
	public void streamFillsDrainsAndWraps() {
		CoreComponent.Stream s = new CoreComponent.Stream(16, 32, 32);
		for (int i = 0; i < 4; i++) s.wrL(10 + i);
		// Four 4-byte writes put 16 bytes in, so wok turns false and rok turns true.
		assertEquals(16, s.bib);
		assertFalse(s.wok);
		assertTrue(s.rok);
		// Values read back in the order they were written.
		for (int i = 0; i < 4; i++) assertEquals(10 + i, s.rdL());
		assertFalse(s.rok);
		assertEquals(0, s.woff); // both offsets wrapped to 0
		assertEquals(0, s.roff);
		s.rdL(); // a read past the data still moves roff; bib goes negative
		assertEquals(-4, s.bib);
	}

	@Test
	public void bufferPeeksWrapWithMask() {
		CoreComponent.Buffer b = new CoreComponent.Buffer(16, 32, 32, false);
		for (int i = 0; i < 3; i++) b.wrL(i);
		b.rnxt(12); // roff=12, woff=12
		b.setL(4, 77); // woff+4 = 16 wraps to byte 0
		assertEquals(77, b.getL(4)); // roff+4 wraps the same way
		assertEquals(12, b.woff); // setL does not move woff
		b.wnxt(8);
		assertEquals(4, b.woff);
		// rnxt consumed the first 12 bytes, so bib counts only the 8 bytes added by wnxt.
		assertEquals(8, b.bib);
		b.rokLen(12); // a new threshold takes effect at the next update
		assertTrue(b.rok);
		// setBPE applies the pending update: the 8 bytes held are below the threshold of 12.
		b.setBPE(4);
		assertFalse(b.rok);
	}

	@Test
	public void keyTableTypesPrefixesAndNesting() {
		Core c = Core.forName("DDC", args());
		assertEquals(0, c.halo.impl);
		Table t = new Table("{FS=1e6,FREQ=-100e3,DEC=4,X=,TUNE={FS=2e6}}");
		try {
			c.setKeyTable(null, t, false);
			fail("TUNE_FS is no DDC key");
		} catch (MidasException e) {
			assertTrue(e.getMessage().contains("D:TUNE_FS"), e.getMessage()); // nested keys get root_ names
		}
		assertEquals(1e6, c.getD("D:FS"));
		assertEquals(-100e3, c.getD("D:FREQ"), 1e-9); // FREQ was stored relative to the FS set before it
		assertEquals(2, c.setKeyTable(null, new Table("{FS=1e6,X=,DEC=4}"), false)); // empty values skipped
		assertEquals("DDC", c.getS("NAME"));
		assertTrue(c.isMatch("L:RATE", "rate"));
		assertFalse(c.isMatch("S:NAME", "L:NAME"));
		MidasException e = assertThrows(MidasException.class, () -> c.get("L:FOO"));
		assertEquals("Problem getting key=L:FOO", e.getMessage());
		// Setting an unknown key throws as well.
		assertThrows(MidasException.class, () -> c.set("FOO", 1));
	}

	@Test
	public void listItemsAndUserKey() {
		// Items count from 0, so REP3 (the third item) is index 2.
		assertEquals(2, CoreCommon.findListItem("NONE,REP2,REP3", "REP3", -2));
		assertEquals(2, CoreCommon.findListItem("CW,FSK", "FSK", -2));
		// A name not in the list returns the default that was passed in, here -2.
		assertEquals(-2, CoreCommon.findListItem("CW,FSK", "QPSK", -2));
		Core u = Core.forName("User", args());
		u.set("L:DECIMATION", 3); // keys arrive typed
		assertEquals(3, u.getL("L:DECIMATION"));
	}

	private static Args args() {
		// Test arguments come from a parsed command line with option ICE.
		Args a = Shell.parseCommand(new Midas(), "icecore IN OUT FUNC");
		a.option = "ICE";
		return a;
	}
}
