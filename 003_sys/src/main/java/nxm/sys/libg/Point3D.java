package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasColor;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/** This is primary class for containing 2D or 3D data.
 Used by LayerT5.
 
 Holds a position (pos), an optional second position (posp), ellipse, cone,
 flags, time and color.
 Supports metadata Table or any other Object.
 */
class Point3D
{
	String name = "";
	private String note = "";

	boolean posSet;
	int distFromCurrentPix;
	double posAlt, posLat, posLon;  // posSet is true
	boolean pospSet;
	double pospAlt, pospLat, pospLon; // pospSet is true
	boolean elpsSet;
	double elpsSemiMajor, elpsSemiMinor, elpsTilt;  // elpsSet is true
	boolean coneSet;
	double coneA, coneB, coneAngle; // coneSet is true
	boolean conn;
	float hdg;

	byte flagNameLen, flagNamePos, flagFgColor, flagBgColor;   
	byte flagCone, flagInvert, flagSymCode, flagSymSize;

	// Pixel locations of pos and posp, set by prep()
	int _ixPos, _iyPos;  
	int _ixPosp, _iyPosp; 

	private double[] coords = null; // [ lon, lat, alt ] of pos followed by [ lon, lat, alt ] of posp
	
	// Bounds of pos, posp and ellipse. Updated by setPos, setPosp, setElps and setCone.
	double minLon, maxLon, minLat, maxLat, minAlt, maxAlt;
	
	private double lonNormalization; // adjust stored points for values outside LONGITUDE_DEFAULT_MIN and LONGITUDE_DEFAULT_MAX
	private double latNormalization; // adjust stored points for values outside LATITUDE_DEFAULT_MIN and LATITUDE_DEFAULT_MAX
	
	/**
	 * For determining distance from point to origin without changing the position
	 * of the point itself.
	 */
	double xRangeMax, yRangeMax, zRangeMax;
	
	private boolean hidden;
	/**
	 * Indices of the region this Point3D resides in.
	 */
	@InternalUseOnly
	public int xIndexInRegionsArray;
	@InternalUseOnly
	public int yIndexInRegionsArray;
	int indexInRegion, indexInPointsObject;

	public LayerT5 layer;
	double time;
	Color directColor;
	Object metadata;
	private MPlot MP;
	private boolean isGeodeticData;
	
	/**
	 * Whether this point lies in the current 2D view range.
	 */
	boolean in2DViewRange;
	
	public Point3D(LayerT5 layer)
	{
		posSet = pospSet = false;
		distFromCurrentPix = -1; // not set
		posAlt = posLat = posLon = 0;
		pospAlt = pospLat = pospLon = 0;
		elpsSemiMajor = elpsSemiMinor = elpsTilt = 0;
		elpsSet = false;
		coneA = coneB = coneAngle = 0;
		coneSet = false;
		conn = false;
		hdg = 0;
		flagNameLen = flagNamePos = flagCone = flagInvert = flagSymCode = flagSymSize = 0;
		name = "";
		note = "";
		coords = new double[6];
		lonNormalization = latNormalization = 0;
		xRangeMax = yRangeMax = zRangeMax = 0;
		xIndexInRegionsArray = yIndexInRegionsArray = -1;
		time = 0;
		directColor = null;
		metadata = null;
		isGeodeticData = true;
		if(layer != null){setLayerFields(layer);}
	}

	Point3D(Table tbl, LayerT5 layer)
	{
		this(layer);
		this.fromTable(tbl);
		// this(layer) already set the layer fields, and they are set again after fromTable runs.
		if(layer != null){setLayerFields(layer);}
	}
	
	private void setLayerFields(LayerT5 layer) {
		this.layer = layer;
		this.MP = layer.getMPlot();
		this.isGeodeticData = this.layer.isGeodeticData();
	}
	
	void prep(boolean doPosp)
	{
		int k = 0;
		if(doPosp) {
			// coords holds pos in slots 0-2 and posp in slots 3-5, so a count of 2 converts both
			// into pix slots 0 and 1. Only view 13 can mark a point hidden, and only when rwc2pix
			// reports that no point converted.
			k = MP.viewer.rwc2pix(this.coords, 0, 3, 2, this.layer.pix);
			_ixPosp = layer.pix.x[1];
			_iyPosp = layer.pix.y[1];
		} else {
			k = MP.viewer.rwc2pix(this.coords, 0, 3, 1, this.layer.pix);
		}
		this.hidden = (MP.view == 13) && (k < 1);
		_ixPos = layer.pix.x[0];
		_iyPos = layer.pix.y[0];
	}

	void done()
	{
	}
	
	/**
	 * Returns true when the bounds of pos, posp and the ellipse overlap the box. Both the lat and
	 * lon pairs must be given low-to-high.
	 */
	boolean hit(double lon1, double lon2, double lat1, double lat2)
	{
		// A cone's extent is not added to the bounds, so cones skip the range test and are always
		// drawn.
		if (this.coneSet) return true; // Cones are always treated as hit
		if (lat2 < this.minLat  || lat1 > this.maxLat)  return false;
		if (lon2 < this.minLon  || lon1 > this.maxLon) {
			// In view 14 a box that ends before minLon can still hit the point once the longitude
			// range is added to its left edge, unless that shifted edge lies at or beyond MP.rx2.
			if(MP.view != 14) return false;
			if(lon2 < this.minLon && !(lon1 + MPlot.LONGITUDE_RANGE < MP.rx2)) return false;
		}
		return true;
	}

	private void updateMinMax()
	{
		this.minLon = this.maxLon = this.posLon;
		this.minLat = this.maxLat = this.posLat;
		this.minAlt = this.maxAlt = this.posAlt;
		if (this.pospSet) {
			this.minLon = StrictMath.min(this.minLon, this.pospLon);
			this.maxLon = StrictMath.max(this.maxLon, this.pospLon);
			this.minLat = StrictMath.min(this.minLat, this.pospLat);
			this.maxLat = StrictMath.max(this.maxLat, this.pospLat);
			this.minAlt = StrictMath.min(this.minAlt, this.pospAlt);
			this.maxAlt = StrictMath.max(this.maxAlt, this.pospAlt);
		}
		if (this.elpsSet) {  /* @TODO Rotate ellipse by this.elpsTilt */
			// Pad by twice the larger semi-axis, converted from meters to degrees
			double r = StrictMath.max(this.elpsSemiMajor, this.elpsSemiMinor);
			// This scales meters to degrees and pads by twice the larger semi-axis. For example,
			// with semi-axes of 1000 and 500, the bounds grow by about 0.018 degrees on each side.
			// Tilt is not applied, so the doubled radius is what covers any rotation.
			double lat = r * 8.983152841195214e-06 * 2;
			double lon = r * 8.983152841195214e-06 * 2;
			this.minLon = StrictMath.min(this.minLon, this.posLon - lon);
			this.maxLon = StrictMath.max(this.maxLon, this.posLon + lon);
			this.minLat = StrictMath.min(this.minLat, this.posLat - lat);
			this.maxLat = StrictMath.max(this.maxLat, this.posLat + lat);
		}
		// These are the largest absolute extents on each axis. For example, with minLon -50 and
		// maxLon 10, xRangeMax is 50.
		this.xRangeMax = StrictMath.max(this.maxLon, StrictMath.abs(this.minLon));
		this.yRangeMax = StrictMath.max(this.maxLat, StrictMath.abs(this.minLat));
		this.zRangeMax = StrictMath.max(this.maxAlt, StrictMath.abs(this.minAlt));
		/* @TODO Rotate cone by this.coneAngle */
		this.layer.updateRange(this); // Update the layer Range (WC) to reflect new one.
	}

	/**
	 * Returns the pixel-coordinate location of the objects "Pos" location in the given Pix.
	 */
	Pix getPosPix(Pix p)
	{
		// This uses a new array, so the conversion does not touch coords.
		double[] pos = { posLon, posLat, posAlt };
		this.MP.viewer.rwc2pix(pos, 0, 3, 1, p);
		return p;
	}

	/**
	 * Returns the pixel-coordinate location of the objects "Posp" location in the given Pix.
	 */
	private Pix getPospPix(Pix p)
	{
		double[] posp = { pospLon, pospLat, pospAlt };
		this.MP.viewer.rwc2pix(posp, 0, 3, 1, p);
		return p;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public String getNote()
	{
		return this.note;
	}

	boolean getConn()
	{
		return this.conn;
	}

	void setConn(boolean conn)
	{
		this.conn = conn;
	}

	void setConn(byte conn)
	{
		this.conn = (conn == 1);
	}

	float getHdg()
	{
		return this.hdg;
	}

	void setHdg(float hdg)
	{
		this.hdg = hdg;
	}

	private void setConn(Object obj)
	{
		// Only the first byte decides the state, and any nonzero value means connected. A value
		// that is neither Data nor a byte array is parsed as text, and the current state is kept
		// when it cannot be read.
		if (obj instanceof Data){obj = toArray(obj, new byte[1]);}
		if (obj instanceof byte[]){setConn(((byte[]) obj)[0] != 0);}
		else if (obj != null){setConn(Convert.s2state(obj.toString(), this.conn));}
			
	}
	
	void setDirectColor(Object obj)
	{
		this.directColor = MidasColor.getColor(obj);
	}
	
	/**
	 * Get the directColor attribute of this Point3D, if present.
	 * Same as getDirectColor().
	 * @return directColor Color attribute of this Point3D, or null if not set
	 */
	Color getColor()
	{
		return this.directColor;
	}
	
	/**
	 * Set the directColor attribute for rendering this Point3D.
	 * Same as setDirectColor().
	 * @param obj is any value handled by MidasColor.getColor
	 */
	void setColor(Object obj)
	{
		this.directColor = MidasColor.getColor(obj);
	}
	
	/**
	 * Get the directColor attribute of this Point3D, if present.
	 * @return directColor Color attribute of this Point3D, or null if not set
	 */
	Color getDirectColor()
	{
		return this.directColor;
	}

	public void setPos(double alt, double lat, double lon)
	{
		// Geodetic positions are wrapped into the default longitude and latitude ranges, and the
		// total shift is kept so setPosp can move its partner point by the same amount. For
		// example, if the range is 360, a lon of 370 is stored as 10 and lonNormalization becomes
		// -360. Both offsets are reset here, so setPos must run before setPosp for the pair to
		// stay aligned.
		if(this.isGeodeticData) {
			this.lonNormalization = 0;
			this.latNormalization = 0;
			while(lon > MPlot.LONGITUDE_DEFAULT_MAX) {
				lon -= MPlot.LONGITUDE_RANGE;
				this.lonNormalization -= MPlot.LONGITUDE_RANGE;
			}
			while(lon < MPlot.LONGITUDE_DEFAULT_MIN) {
				lon += MPlot.LONGITUDE_RANGE;
				this.lonNormalization += MPlot.LONGITUDE_RANGE;
			}
			while(lat > MPlot.LATITUDE_DEFAULT_MAX	) {
				lat -= MPlot.LATITUDE_RANGE;
				this.latNormalization -= MPlot.LATITUDE_RANGE;
			}
			while(lat < MPlot.LATITUDE_DEFAULT_MIN) {
				lat += MPlot.LATITUDE_RANGE;
				this.latNormalization += MPlot.LATITUDE_RANGE;
			}
		}
		coords[0] = this.posLon = lon;
		coords[1] = this.posLat = lat;
		coords[2] = this.posAlt = alt;
		this.posSet = true;
		this.updateMinMax();
	}

	private void setPos(Object obj)
	{
		if (obj instanceof Table){setPos((Table) obj);}
		if (obj instanceof Position) {setPos((Position) obj);}
		if (obj instanceof double[]) {setPos((double[]) obj);}
	}

	public void setPos(Table t)
	{ 
		this.setPos(t.getD("ALT", this.posAlt), t.getD("LAT", this.posLat), t.getD("LON", this.posLon));
	}

	public void setPos(Position p)
	{
		this.setPos(p.getAlt(), p.getLat(), p.getLon());
	}

	public void setPos(double[] a)
	{
		this.setPos(a[2], a[1], a[0]);
	}
	
	public Position getPos()
	{
		return Position.fromGeo(this.posAlt, this.posLat, this.posLon);
	}

	public void setPosp(double alt, double lat, double lon)
	{
		if(this.isGeodeticData) {
			// Applies the shift taken from the last setPos call, not a fresh wrap of its own, so
			// posp may fall outside the default range and still sit next to pos on the plot.
			lon += this.lonNormalization;
			lat += this.latNormalization;
		}
		coords[3] = this.pospLon = lon;
		coords[4] = this.pospLat = lat;
		coords[5] = this.pospAlt = alt;
		// Only a layer whose bVec is -1 counts posp as set. The coordinates are stored in any
		// case, but bounds and detail output only include posp when this flag is true.
		this.pospSet = (this.layer.bVec == -1);
		this.updateMinMax();
	}

	private void setPosp(Object obj)
	{
		if (obj instanceof Table){setPosp((Table) obj);}
		if (obj instanceof Position) {setPosp((Position) obj);}
		if (obj instanceof double[]) {setPosp((double[]) obj);}
	}

	public void setPosp(Table t)
	{
		this.setPosp(t.getD("ALT", this.pospAlt), t.getD("LAT", this.pospLat), t.getD("LON", this.pospLon));
	}

	public void setPosp(Position p)
	{ 
		this.setPosp(p.getAlt(), p.getLat(), p.getLon()); 
	}

	public void setPosp(double[] a)
	{
		this.setPosp(a[2], a[1], a[0]);
	}
	
	public Position getPosp()
	{
		return Position.fromGeo(this.pospAlt, this.pospLat, this.pospLon);
	}
	
	/**
	 * Set the Point3D's flags from a byte array of length 8,
	 * a Table or a Midas.Data object.
	 * @param flags byte array, Table or Midas.Data
	 */
	void setFlags(Object flags)
	{
		if (flags instanceof Data){flags = toArray(flags, new byte[8]);}
		if (flags instanceof byte[]){setFlags((byte[]) flags);}
		// A Table without NAMELEN takes the current name length as its name length flag, which is
		// different from the private single-argument setFlags(Table).
		if (flags instanceof Table){setFlags((Table) flags, (byte) this.name.length());}
	}

	/**
	 * Set the Point3D's flags parameters. Array should have length 8.
	 * @param flags
	 */
	private void setFlags(byte[] flags)
	{
		// The array must hold at least 8 bytes, and the order matches getFlagsData.
		flagNameLen = flags[0];
		flagNamePos = flags[1];
		flagFgColor = flags[2];
		flagBgColor = flags[3];
		flagCone    = flags[4];
		flagInvert  = flags[5];
		flagSymCode = flags[6];
		flagSymSize = flags[7];
	}
	
	/**
	 * Set flags for name length.
	 * @param val byte
	 */
	void setFlagNameLen(byte val) 
	{
		this.flagNameLen = val;
	}

	/**
	 * Set flags for name position.
	 * @param val byte
	 */
	void setFlagNamePos(byte val) 
	{
		this.flagNamePos = val;
	}

	/**
	 * Set flags for foreground color.
	 * @param val byte
	 */
	void setFlagFgColor(byte val) 
	{
		this.flagFgColor = val;
	}

	/**
	 * Set flags for background color.
	 * @param val byte
	 */
	void setFlagBgColor(byte val) 
	{
		this.flagBgColor = val;
	}

	/**
	 * Set flags for cone generation, 1=generate cone, 0=do not generate cone.
	 * @param val byte
	 */
	void setFlagCone(byte val) 
	{
		this.flagCone = val;
	}

	/**
	 * Set flags for invert color, 1=invert, 0=don't invert.
	 * @param val byte
	 */
	void setFlagInvert(byte val) 
	{
		this.flagInvert = val;
	}

	/**
	 * Set flags for symbol code.
	 * @param val byte
	 */
	void setFlagSymCode(byte val) 
	{
		this.flagSymCode = val;
	}

	/**
	 * Set flags for symbol size.
	 * @param val byte
	 */
	void setFlagSymSize(byte val) 
	{
		this.flagSymSize = val;
	}
	
	/**
	 * Get the flag for name length.
	 * @return byte
	 */
	byte getFlagNameLen()
	{
		return flagNameLen; 
	}

	/**
	 * Get the flag for name position.
	 * @return byte
	 */
	byte getFlagNamePos()
	{
		return flagNamePos; 
	}

	/**
	 * Get the flag for foreground color.
	 * @return byte
	 */
	byte getFlagFgColor()
	{
		return flagFgColor; 
	}

	/**
	 * Get the flag for background color.
	 * @return byte
	 */
	byte getFlagBgColor()
	{
		return flagBgColor; 
	}

	/**
	 * Get the flag for cone generation, 1=generate cone, 0=do not generate cone.
	 * @return byte
	 */
	byte getFlagCone()
	{
		return flagCone; 
	}

	/**
	 * Get the flag for invert color, 1=invert, 0=don't invert.
	 * @return byte
	 */
	byte getFlagInvert()
	{
		return flagInvert; 
	}

	/**
	 * Get the flag for symbol code.
	 * @return byte
	 */
	byte getFlagSymCode()
	{
		return flagSymCode; 
	}
	
	/**
	 * Get the flag for symbol size.
	 * @return byte
	 */
	byte getFlagSymSize()
	{
		return flagSymSize; 
	}

	/**
	 * Set flags based on given Table, using the current name length flag
	 * as its default.
	 * @param t Table
	 */
	private void setFlags(Table t)
	{
		this.setFlags(t, this.flagNameLen);
	}

	/**
	 * Sets flag parameters based on given Table ("NAMELEN", "NAMEPOS", etc.).
	 * Keys missing from the Table keep their current values, except the name
	 * length, which defaults to the given nameLen.
	 * 
	 * @param tab Table
	 * @param nameLen
	 */
	private void setFlags(Table tab, byte nameLen)
	{
		this.flagNameLen = tab.getB("NAMELEN", nameLen);
		this.flagNamePos = tab.getB("NAMEPOS", flagNamePos);
		this.flagFgColor = tab.getB("COLOR", flagFgColor);
		this.flagBgColor = tab.getB("BGCOLOR", flagBgColor);
		this.flagCone    = tab.getB("CONE", flagCone);
		this.flagInvert  = tab.getB("INVERT", flagInvert);
		this.flagSymCode = tab.getB("SYMBOLID", flagSymCode);
		this.flagSymSize = tab.getB("SYMBOLSIZE", flagSymSize);
	}

	/**
	 * Get the Point3D's flags as a Midas.Data (byte array).
	 * @return Data - byte array
	 */
	private Data getFlagsData()
	{
		byte [] array = {flagNameLen, flagNamePos, flagFgColor, flagBgColor, flagCone, flagInvert, flagSymCode, flagSymSize};
		return new Data(array);
	}

	private Object toArray(Object obj, Object array)
	{
		Data data = (Data) obj;
		data.toArray(array);
		return array;
	}

	/**
	 * Set the values of the Point3D's (X, Y and Tilt) ellipse definitions
	 * using a Midas.Table.  If t does not have those keys, the Point3D's values 
	 * are set as the default (previous) values.
	 * @param t
	 */
	private void setElps(Table t)
	{
		this.setElps(t.getD("SEMIMAJOR", this.elpsSemiMajor), t.getD("SEMIMINOR", this.elpsSemiMinor), t.getD("TILT", this.elpsTilt));
	}

	/**
	 * Set the values of the Point3D's X, Y and Tilt ellipse definitions.
	 * 
	 * @param semiMajor
	 * @param semiMinor
	 * @param tilt
	 */
	public void setElps(double semiMajor, double semiMinor, double tilt)
	{
		this.elpsSemiMajor = semiMajor;
		this.elpsSemiMinor = semiMinor;
		this.elpsTilt = tilt;
		this.elpsSet = true;
		this.updateMinMax();
	}

	/**
	 * Set the values of the Point3D's (X, Y and Tilt) ellipse definitions
	 * using a double.  The values (in order) should be X (semi-major), Y 
	 * (semi-minor), and tilt, in that order.
	 * @param a
	 */
	public void setElps(double[] a)
	{
		this.setElps(a[0], a[1], a[2]);
	}

	private void setElps(Object obj)
	{
		if (obj instanceof Table){setElps((Table) obj);}
		// The Table branch does not return, so the checks after it simply fail to match a Table.
		if (obj instanceof Data){obj = toArray(obj, new double[3]);}
		if (obj instanceof double[]){setElps((double[]) obj);}
	}

	/**
	 * Set the values of the Point3D's cone definition.
	 * 
	 * @param a
	 * @param b
	 * @param angle
	 */
	public void setCone(double a, double b, double angle)
	{
		this.coneA = a;
		this.coneB = b;
		this.coneAngle = angle;
		this.coneSet = true;
		this.updateMinMax();
	}

	/**
	 * Get the ellipse parameters as a Midas.Data.
	 * @return Midas.Data
	 */
	private Data getElpsData()
	{
		double [] array = {this.elpsSemiMajor, this.elpsSemiMinor, this.elpsTilt};
		return new Data(array);
	}

	/**
	 * Set the values of the Point3D's cone definition using a double array.
	 * The values should be a, b and angle, in that order.
	 * @param a
	 */
	public void setCone(double[] a)
	{
		this.setCone(a[0], a[1], a[2]);
	}
	
	/**
	 * Set the value for time.
	 * @param time double
	 */
	void setTime(double time)
	{
		this.time = time;
	}
	
	/**
	 * Set the value for time from a double array or Data object.
	 * @param Object obj - either an array whose first element is the
	 * time value, or a Midas.Data holding the time value.
	 */
	void setTime(Object obj)
	{
		// A one-element array or Data is enough. An empty array leaves the time unchanged, and
		// other types such as a String are ignored.
		if (obj instanceof Data)
			this.setTime(((Data) obj).toD());
		if (obj instanceof double[]) {
			double[] times = (double[]) obj;
			if (times.length > 0)
				this.setTime(times[0]);
		}
	}
	
	/**
	 * Get the value for time.
	 * @return double
	 */
	double getTime()
	{
		return this.time;
	}
	
	/**
	 * Get the value for metadata.
	 * @return Object metadata
	 */
	Object getMetadata()
	{
		return this.metadata;
	}
	
	/**
	 * Set the value for metadata.
	 * @param Object metadata
	 */
	void setMetadata(Object metadata)
	{
		this.metadata = metadata;
	}
	
	private void setCone(Object obj) {
		if (obj instanceof Data) {
			obj = toArray(obj, new double[3]);
		}
		if (obj instanceof double[]) {
			setCone((double[])obj);
		}
	}

	/**
	 * Get the connected state as a Midas.Data (byte).
	 * 
	 * @return Midas.Data (byte)
	 */
	private Data getConnData()
	{
		return this.conn ? new Data(1) : new Data(0);
	}

	/**
	 * Get the cone parameters as a Midas.Data.
	 * 
	 * @return Midas.Data
	 */
	private Data getConeData()
	{
		double [] array = {this.coneA, this.coneB, this.coneAngle};
		return new Data(array);
	}

	public boolean isHidden()
	{
		return this.hidden;
	}
	
	/**
	 * Returns a Table representation of this Point3D.
	 */
	Table toTable()
	{
		Table table = new Table();
		table.put("NAME", this.getName());
		table.put("NOTE", this.getNote());
		table.put("CONN", this.getConnData());
		table.put("POS", this.getPos());
		table.put("POSP", this.getPosp());
		table.put("ELPS", this.getElpsData());
		table.put("CONE", this.getConeData());
		table.put("FLAG", this.getFlagsData());
		table.put("TIME", Time.toString(this.time, 1, 6));
		if(metadata != null) {
			table.put("METADATA", this.metadata);
		}
		if(this.layer != null && this.layer.name != null) {
			table.put("LAYER", this.layer.name);
		}
		return table;
	}
	
	/**
	 * Populate this Point3D with values for an appropriately-keyed Table.
	 */
	void fromTable(Table t)
	{
		this.setName(t.getS("NAME", this.name));
		this.setNote(t.getS("NOTE", this.note));
		this.setConn(t.getKey("CONN"));
		this.setPos(t.getKey("POS"));
		this.setPosp(t.getKey("POSP"));
		this.setFlags(t.getKey("FLAG"));
		this.setElps(t.getKey("ELPS"));
		this.setCone(t.getKey("CONE"));
		this.setTime(t.getKey("TIME"));
		// METADATA takes priority. Otherwise METADATAFIELDS lists pipe-separated keys, which are
		// copied into a new metadata Table and also registered on the layer. An empty list still
		// creates an empty Table and passes null names to the layer.
		if(!t.containsKey("METADATA")) {
			String pipeSeparatedMetaNames = t.getS("METADATAFIELDS");
			if(pipeSeparatedMetaNames != null) {
				String[] metaNames = pipeSeparatedMetaNames == null || pipeSeparatedMetaNames.isEmpty() ? null : t.getS("METADATAFIELDS").split("\\|");
				this.layer.setMetadataFieldNames(metaNames);
				metadata = new Table();
				if(metaNames != null) {
					for(String s : metaNames) {
						((Table)metadata).put(s, t.getKey(s));
					}
				}
			}
		} else {
			this.metadata = t.getKey("METADATA");
		}
		// COLOR is used here only as a direct color. setFlags reads the COLOR key only from a FLAG
		// Table.
		if(t.containsKey("COLOR")){
			Object colorValue = t.get("COLOR");
			this.directColor = MidasColor.getColor(colorValue);  
		}		
	}
		
	/**
	 * Returns this Point3D represented as a Table.toString.
	 */
	@Override
	public String toString()
	{
		return this.toTable().toString();
	}
	
	Table toDetailedTable()
	{
		Table table = new Table();
		if(name != null && !name.isEmpty()){
			table.put("NAME", this.getName());
		}
		if(isGeodeticData) {
			table.put("Pos Lat", posLat);
			table.put("Pos Lon", posLon);
			table.put("Pos Alt", posAlt);
			if(pospSet) {
				table.put("Posp Lat", pospLat);
				table.put("Posp Lon", pospLon);
				table.put("Posp Alt", pospAlt);
			}
		} else {
			table.put("Pos X", posLon);
			table.put("Pos Y", posLat);
			table.put("Pos Z", posAlt);
			if(pospSet) {
				table.put("Posp X", pospLon);
				table.put("Posp Y", pospLat);
				table.put("Posp Z", pospAlt);
			}
		}
		if(elpsSet) {
			table.put("Ellipse Major", elpsSemiMajor);
			table.put("Ellipse Minor", elpsSemiMinor);
			table.put("Ellipse Tilt", elpsTilt);
		}
		if(coneSet) {
			table.put("Cone A", coneA);
			table.put("Cone B", coneB);
			table.put("Cone Angle", coneAngle);
		}
		// Time is shown only when it is positive, so a zero time, the default, is left out.
		if(time > 0){
			table.put("Time", Time.toString(this.time, 1, 6));
		}
		if(note != null && !note.isEmpty()) {
			table.put("Note", this.note);
		}
		if(metadata != null) {
			table.put("Metadata", this.metadata);
		}
		if(this.layer != null && this.layer.name != null) {
			table.put("Layer", this.layer.getName());
		}
		return table;
	}
	
	public double getPosLat()
	{
		return this.posLat;
	}
	
	public double getPosLon()
	{
		return this.posLon;
	}
}
