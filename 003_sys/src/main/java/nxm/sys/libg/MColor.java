package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.MidasColor;

/** Plot colours. */
public class MColor {
	/** Colour from a name or RGB number (MidasColor). */
	public static Color getColor (String name) { return MidasColor.getColor(name); }
}
