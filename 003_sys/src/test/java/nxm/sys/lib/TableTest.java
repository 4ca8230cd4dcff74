/*
 * Tests for Table parsed from brace text: nested tables, dotted paths into them, key order,
 * printing back to text, parent and root links, removal while iterating, and the Data type chosen
 * for a value from its text.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TableTest {

	@Test
	void literalNestingAndDottedNames() {
		Table t = new Table("{A=1,B={X=2,Y={Z=3}},C=f(1,2),D}");
		assertArrayEquals(new String[] {"A","B","C","D"}, t.getKeys());
		assertEquals(2, t.getL("B.X"));
		assertEquals(3, t.getL("B.Y.Z"));
		assertEquals("f(1,2)", t.getS("C"));
		// A key with no value reads back as an empty string and prints as "D=".
		assertEquals("", t.getS("D"));
		assertNull(t.get("B.Q"));
		assertEquals("{A=1,B={X=2,Y={Z=3}},C=f(1,2),D=}", t.toString());
		t.put("B.W", 5);
		assertEquals(5, ((Table)t.get("B")).getL("W"));
		t.remove("B.X", 16);
		assertFalse(t.containsKey("B.X"));
		Table b = (Table)t.get("B");
		// Y's previous table is B and B's previous is t, so two steps up reach the top, the same
		// table getRoot returns.
		assertSame(t, ((Table)b.get("Y")).getPrevious().getPrevious());
		assertSame(t, ((Table)b.get("Y")).getRoot());
	}

	@Test
	void iteratorSurvivesRemove() {
		Table t = new Table("{A=1,AB=2,B=3}");
		int seen = 0;
		// The loop runs over all three keys even though two are removed during the walk. Only B
		// remains afterwards.
		for (Table.Iterator it = t.iterator(); it.getNext(); seen++) {
			if (it.key.startsWith("A")) t.remove(it.key);
		}
		assertEquals(3, seen);
		assertArrayEquals(new String[] {"B"}, t.getKeys());
	}

	@Test
	void getDataTypesFromText() {
		Table t = new Table("{DEC=4,FS=1e6,NAME=abc}");
		assertEquals("SL", t.getData("DEC").getFormat());
		assertEquals("SD", t.getData("FS").getFormat());
		assertEquals("abc", t.getData("NAME").toString());
	}
}
