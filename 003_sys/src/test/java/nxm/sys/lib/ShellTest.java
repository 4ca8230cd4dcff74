/*
 * Tests for the shell that run command lines through Shell.execute. A result of 9 counts as
 * success and anything else as failure. They check the error text for an unknown command, how far
 * a command name may be abbreviated, and the argument names and defaults that Shell.loadCommand
 * applies to a parsed line.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The shell's command lookup and the argument rules it gives the commands. */
class ShellTest {

	private final Midas M = new Midas();

	/**
	 * Swaps System.out for an in-memory stream so the command's printout can be returned and
	 * searched. The original stream is restored in finally, even when the assertion fails.
	 */
	private String run(String line, int expect) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			// Only success is compared here: 9 counts as success and every other status, such as 0
			// or -9, counts the same as the expected 0.
			assertEquals(expect == 9, Shell.execute(M, line) == 9, line);
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	void anUnknownCommandIsAnError() {
		assertTrue(run("NOSUCHCMD 1 2", 0).contains("Unknown command: NOSUCHCMD"));
	}

	@Test
	void aCommandMayBeAbbreviatedDownToTheStar() {
		assertTrue(run("quer java.lang.String length", 9).contains("ClassName -> java.lang.String"));
		// "quer" resolves to the query command, but the single letter Q is rejected as unknown, so
		// an abbreviation has a minimum length.
		assertTrue(run("Q java.lang.String", 0).contains("Unknown command: Q"));
	}

	@Test
	void argumentsTakeTheNamesAndDefaultsOfTheCommandsFile() {
		Args a = Shell.parseCommand(M, "REGISTRY COPY P2=y /TIMEOUT=2 /ALL");
		Command c = Shell.loadCommand(M, a);
		assertEquals('I', c.support);
		assertEquals("SYS", a.option);
		assertEquals("COPY", a.getU("FUNC"));
		assertEquals("", a.getU("P1"));
		assertEquals("y", a.getCS("P2"));
		// Switches are not counted. The positional slots run FUNC=1, P1=2 (empty) and P2=3, which
		// is why key 3 is P2.
		assertEquals(3, a.numberOf());
		assertEquals("P2", a.getKey(3));
		assertEquals(2.0, a.getD("/TIMEOUT", 5));
		assertTrue(a.getState("/ALL"));
		// An absent switch gives -1 from getL but 0.0 from getD with no default given.
		assertEquals(-1, a.getL("/NONE"));
		assertEquals(0.0, a.getD("/NONE"));
		Args d = Shell.parseCommand(M, "REGISTRY");
		Shell.loadCommand(M, d);
		assertEquals("SHOW", d.getU("FUNC"));
		// The default SHOW is filled in, yet isPresent still reports that FUNC was not given on
		// the line.
		assertFalse(d.isPresent("FUNC"));
		Args k = Shell.parseCommand(M, "REGISTRY P1=x COPY");
		Shell.loadCommand(M, k);
		assertEquals("COPY", k.getU("FUNC"));	// a positional value after a keyword takes the first unset name
	}
}
