/*
 * Reads commands-file entries through CommandLine. It checks which option of a path supplies a
 * command, how abbreviations are marked with a star, the defaults and padded command line, and the
 * helpers for the nargs and support fields.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The commands-file rules, on the test files nxm/user and nxm/dflt and the project's SYS file. */
class CommandLineTest {

	@Test
	void theFirstOptionOfThePathThatHoldsTheCommandWins() {
		CommandLine q = new CommandLine("QUERY", "ICE,DSP,SYS");
		assertEquals("SYS", q.getOption());
		assertEquals("I", q.getSupport());
		assertEquals("DFLT", new CommandLine("QUERY", "DFLT,SYS").getOption());
		assertEquals("SYS", new CommandLine("QUERY", "SYS,DFLT").getOption());
		assertEquals("USER", new CommandLine("MYMACRO", "USER,DFLT").getOption());
		// Lookup is case sensitive: a lower-case name finds no entry, leaving a null raw name and
		// an empty command line.
		CommandLine lower = new CommandLine("query", "USER,DFLT");
		assertNull(lower.getRawName());
		assertEquals("", lower.getCommandLine());
	}

	@Test
	void abbreviationsAreMarkedByTheStar() {
		assertEquals("QU", new CommandLine("QUERY", "USER,DFLT").getAbbrevName());
		CommandLine c = new CommandLine("CLIENT", null, "P", 3, "X,Y,Z,");
		// The prefix is upper-cased and the star goes right after it in the raw name, while
		// getName keeps the full name.
		assertTrue(c.setAbbrevName("cli"));
		assertEquals("CLI*ENT", c.getRawName());
		assertEquals("CLIENT", c.getName());
	}

	@Test
	void defaultsKeepTheirPositions() {
		CommandLine m = new CommandLine("MYMACRO", "USER,DFLT");
		assertEquals("MYMAC*RO", m.getRawName());
		assertEquals(2, m.getNargs());
		assertEquals("A,B,", m.getDefaults());
		assertEquals("MYMAC*RO        M,2     A,B,", m.getCommandLine());
		// The same command has positional defaults in DFLT but NAME= forms in SYS.
		assertEquals("SHOW,,5,", new CommandLine("REGISTRY", "USER,DFLT").getDefaults());
		assertEquals("FUNC=SHOW,P1=,P2=,", new CommandLine("REGISTRY", "SYS").getDefaults());
	}

	@Test
	void nargsAndSupportFieldsAreChecked() {
		// A trailing + is dropped, null gives -1 and text that is not a number gives 0.
		assertEquals(4, CommandLine.nargsStringToInt("4+"));
		assertEquals(-1, CommandLine.nargsStringToInt(null));
		assertEquals(0, CommandLine.nargsStringToInt("x"));
		assertTrue(CommandLine.isValidSupport("IP"));
		assertFalse(CommandLine.isValidSupport("%"));
	}
}
