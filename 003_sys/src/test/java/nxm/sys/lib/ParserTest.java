/*
 * Checks how Parser splits lists into items and how its static find, get and mask helpers map
 * names to indexes and bits.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParserTest {

	@Test
	void nestingAndEmptyItems() {
		// Commas inside parentheses, braces, brackets and quotes do not split. Items count from 1,
		// an empty item is kept, and an index past the end gives an empty string.
		Parser p = new Parser("a,muxf(%2,%3),{x,y},[1,2],\"q,r\",,b");
		assertEquals(7, p.elements());
		assertEquals("muxf(%2,%3)", p.get(2));
		assertEquals("{x,y}", p.get(3));
		assertEquals("\"q,r\"", p.get(5));
		assertEquals("", p.get(6));
		assertEquals("", p.get(9));
		assertEquals(2, new Parser("a,,b", false).elements());
		assertEquals(0, new Parser("").elements());
		assertEquals("", new Parser("").get(1));
		// With a space as separator, a run of spaces counts as one and a trailing space adds no
		// item.
		assertEquals(3, new Parser("import  *  x ", ' ').elements());
	}

	@Test
	void cleanSplitsCommandsLine() {
		Parser p = new Parser("SIGSTAT*ISTICS  P,5  IN= FFT=,OUT=  NFFT=-1");
		p.clean();
		// clean splits on runs of spaces as well as commas, giving seven items.
		assertEquals(7, p.elements());
		assertEquals("P", p.get(2));
		assertEquals("5", p.get(3));
		assertEquals("FFT=", p.get(5));
		assertEquals("NFFT=-1", p.get(7));
	}

	@Test
	void findAndGetWithOffsets() {
		String list = "-NShot,File,Stopped,OneShot,Continuous";
		assertEquals(2, Parser.find(list, "CONTINUOUS", 7, -3));
		assertEquals(2, Parser.find(list, "cont", 7, -3));
		assertTrue(Parser.find(list, "BOGUS", 7, -3) <= -3);
		assertEquals(7, Parser.find(list, "", 7, -3));
		assertEquals(1, Parser.find("ARRAY,STREAM,BUFFER", "1", 0, -1));
		assertEquals(2, Parser.find("ARRAY,STREAM,BUFFER", "BUFFER", 0, -1));
		assertEquals("JVM", Parser.get("JVM,CPU,ICE", 0, -1));
		assertEquals("CPU", Parser.get("JVM,CPU,ICE", 2));
		// Mask 5 has bits 0 and 2 set, naming the first and third entries, and mask maps those
		// names back to 5.
		assertEquals("Public,Inherited", Parser.mask2s("Public,Private,Inherited,Static", 5));
		assertEquals(5, Parser.mask("Public,Private,Inherited", "Public,Inherited", 0));
	}
}
