package nxm.sys.inc;

import java.awt.Color;

/** Colours by name or number. */
public class MidasColor {
	public static final Color RED = Color.RED;

	/** Colour from a Color, a name ("red") or an RGB number ("0xff0000"); null when the object gives none. */
	public static Color getColor (Object o) {
		if (o == null || o instanceof Color) return (Color)o;
		String s = o.toString().trim();
		// Color fields are looked up by lower-case name, so "RED" finds Color.red; any failure
		// falls through to the number parse.
		try { return (Color)Color.class.getField(s.toLowerCase()).get(null); } catch (Exception e) { }
		// Integer.decode takes "0xff0000", "#ff0000" or a decimal number; any other text gives
		// null.
		try { return new Color(Integer.decode(s)); } catch (NumberFormatException e) { return null; }
	}
}
