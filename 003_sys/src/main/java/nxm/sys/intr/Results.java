package nxm.sys.intr;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/** Lists results. */
public class Results {

	/**
	 * Lists one (possibly dotted) entry of a table; a Table entry is listed with its entries.
	 * @param level indent level
	 * @param all list every entry of sub-tables too
	 */
	public static void listSingleResult(Midas M, Table t, String name, int level, boolean all) {
		Object o = t.get(name);
		// The indent is two spaces per level, capped at 20, the length of the literal, so deep
		// levels cannot overrun substring.
		String pad = "                    ".substring(0, Math.min(20, 2 * level));
		if (o == null) {
			M.warning("Result " + name + " not found");
		} else if (o instanceof Table) {
			Table tab = (Table) o;
			M.more(pad + name + " = Table(" + tab.size() + ")");
			Table.Iterator ti = tab.iterator();
			while (ti.getNext()) {
				// This recurses with tab, so the key is looked up in the sub-table. Without all, a
				// sub-table prints only as its class name.
				if (all && ti.value instanceof Table) listSingleResult(M, tab, ti.key, level + 1, all);
				else M.more(pad + "  " + ti.key + " = " + describe(ti.value));
			}
		} else {
			M.more(pad + name + " = " + describe(o));
		}
	}

	/** Lists every entry of a table whose name matches a wildcard. */
	public static void listMultipleResult(Midas M, Table t, String pattern, int level, boolean all) {
		Table.Iterator ti = t.iterator();
		while (ti.getNext()) {
			if (nxm.sys.lib.StringUtil.isWildcardMatch(pattern, ti.key)) listSingleResult(M, t, ti.key, level, all);
		}
	}

	/** @return the text of a value: strings as they are, other objects with their class */
	private static String describe(Object o) {
		if (o == null || o instanceof String || o instanceof Number) return String.valueOf(o);
		return o.getClass().getSimpleName() + (o instanceof nxm.sys.lib.Command ? " state=" + ((nxm.sys.lib.Command) o).state : "");
	}
}
