package nxm.sys.lib;

/** A position in data units. */
public class Position {
	public double x;
	public double y;
}
