package nxm.sys.lib;

/** A position in data units; a geodetic position keeps lon in x, lat in y and its altitude. */
public class Position {
	public double x;
	public double y;
	private double alt;

	/** Position from altitude, latitude and longitude. */
	public static Position fromGeo (double alt, double lat, double lon) {
		Position p = new Position();
		// Longitude goes in x and latitude in y, which is what getLon and getLat read back.
		p.alt = alt; p.y = lat; p.x = lon;
		return p;
	}

	public double getAlt() { return alt; }
	public double getLat() { return y; }
	public double getLon() { return x; }
}
