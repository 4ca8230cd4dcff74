/*
 * Runs QUERY, REMOVE and REGISTRY command lines through Shell.execute against a fresh Midas per
 * test. Each test then checks the captured console text, the status of the last line and what is
 * left in M.results and M.registry. A QUERY that finds its object is expected to end with status
 * 9.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** The jobs of QUERY, REMOVE and REGISTRY, run through the shell. */
class IntrinsicsTest {

	private final Midas M = new Midas();
	private int status;

	/** Runs the lines through the shell; returns what they printed, status of the last in status. */
	private String run(String... lines) {
		// System.out is swapped for a buffer so the commands' printing can be read back. The
		// finally restores it even when a command throws, so later output still reaches the
		// console.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			for (String line : lines) status = Shell.execute(M, line);
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	void queryListsTheMembersOfAClassMatchingAMethodName() {
		String out = run("QUERY java.lang.String length");
		assertEquals(9, status);
		assertTrue(out.contains("ClassName -> java.lang.String"), out);
		// The pattern needs the three sections in this order, with counts 0, 1 and 0 and length as
		// the only method listed.
		assertTrue(out.matches("(?s).*Constructors[^\n]*\\(0\\) -> \\s*\n Methods[^\n]*\\(1\\) -> \\s*\n  length\n Fields[^\n]*\\(0\\).*"), out);
	}

	@Test
	void queryListStoresTheMatchingNamesInAResult() {
		String out = run("QUERY java.lang.Integer MAX* /LIST=L");
		assertEquals(9, status);
		// MAX* picks up both the max method and the MAX_VALUE field, joined by a comma in that
		// order.
		assertEquals("max,MAX_VALUE", M.results.get("L"));
		assertTrue(out.contains("API location."), out);
		assertTrue(out.contains("Use of QUERY with JDK 7+ has limited functionality."), out);
	}

	@Test
	void queryOnACommandNameLoadsTheCommand() {
		String out = run("QUERY REGISTRY");
		assertEquals(9, status);
		assertTrue(out.contains("ClassName -> nxm.sys.intr.Registry"), out);
	}

	@Test
	void queryWithoutANameIsAnError() {
		String out = run("QUERY");
		assertNotEquals(9, status);
		assertTrue(out.contains("No object specified"), out);
	}

	@Test
	void removeTakesWildcardsAndForce() {
		// A* removes A and AB but leaves B, and AUX survives the same wildcard, so REMOVE does not
		// drop every matching result.
		run("QUERY java.lang.Integer MAX* /LIST=A", "QUERY java.lang.Integer MAX* /LIST=AB",
				"QUERY java.lang.Integer MAX* /LIST=B", "REMOVE A*");
		assertNull(M.results.get("A"));
		assertNull(M.results.get("AB"));
		assertNotNull(M.results.get("B"));
		assertNotNull(M.results.get("AUX"));
		run("REMOVE B /FORCE");
		assertNull(M.results.get("B"));
	}

	@Test
	void removeKeepsTheProtectedRegistry() {
		String out = run("REMOVE REG /VERBOSE");
		assertEquals(9, status);
		assertTrue(out.contains("REG is protected "), out);
		// The registry object itself stays under REG.
		assertSame(M.registry, M.results.get("REG"));
	}

	@Test
	void registryCopiesAndShowsEntries() {
		Object x = new Object();
		M.registry.put("X", x);
		String out = run("REGISTRY COPY X Y", "REGISTRY SHOW");
		// COPY puts the very same object under Y, not a duplicate.
		assertSame(x, M.registry.get("Y"));
		assertTrue(out.contains("X = ") && out.contains("Y = "), out);
	}

	@Test
	void registryWarnsOfAnUnknownFunction() {
		String out = run("REGISTRY FOO");
		assertTrue(out.contains("Unsupported function: FOO"), out);
	}
}
