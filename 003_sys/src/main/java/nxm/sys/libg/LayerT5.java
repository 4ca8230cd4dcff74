package nxm.sys.libg;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;

/**
 * Plot layer "T5" of type-5000 files: each record (NAME, POS = lon,lat,alt, ... as Point3D.fromTable
 * reads them) is a point, drawn as a dot with its name; a click on a point pops up its table.
 */
public class LayerT5 extends Layer {

	/** -1: the posp (velocity) point is drawn. */
	public int bVec;
	public String name;
	/** Work area for pixel conversion (0 = pos, 1 = posp). */
	public Pix pix = new Pix();
	protected boolean geodetic = true;
	protected String[] metadataFieldNames;
	private final List<Point3D> points = new ArrayList<>();

	public LayerT5() { super("T5"); }

	public MPlot getMPlot() { return MP; }
	public String getName() { return name; }
	/** True when positions are alt/lat/lon. */
	public boolean isGeodeticData() { return geodetic; }
	public void setMetadataFieldNames (String[] names) { metadataFieldNames = names; }

	/** Widens the layer range (x = lon, y = lat) by a point. */
	void updateRange (Point3D p) {
		x1 = Math.min(x1,p.minLon); x2 = Math.max(x2,p.maxLon);
		y1 = Math.min(y1,p.minLat); y2 = Math.max(y2,p.maxLat);
	}

	/** Reads the records of the file as points, once. */
	@Override
	public int getData (int flag) {
		if (isDone) return 0;
		DataFile df = (DataFile)pf;
		if (name == null) name = df.getName();
		// The range starts inverted so the first point widens it to its own bounds.
		x1 = y1 = Double.MAX_VALUE; x2 = y2 = -Double.MAX_VALUE;
		// Each Point3D is built with this layer.
		for (int i = 0; i < df.getNumberOfRows(); i++) points.add(new Point3D(df.getDataTable(i),this));
		ndata = points.size();
		isDone = true;
		return 0;
	}

	/** The range is kept by updateRange. */
	@Override
	public void findRange() { }

	@Override
	public void draw (int flag) {
		for (Point3D p : points) {
			// Pixels are prepared on every draw, because MPlot rescales on each paint. bVec -1
			// also prepares the posp point.
			p.prep(bVec == -1);
			if (p.isHidden()) continue;
			MP.setColor((p.getColor() != null) ? p.getColor() : Color.blue);
			if (p.pospSet) MP.gc.drawLine(p._ixPos,p._iyPos,p._ixPosp,p._iyPosp);
			// A 7x7 dot centred on the point (offset 3).
			MP.gc.fillOval(p._ixPos-3,p._iyPos-3,7,7);
			MP.gc.drawString(p.getName(),p._ixPos+5,p._iyPos-5);
		}
	}

	/** Pops up the table of the point nearest to a click within 5 pixels. */
	void click (int ix, int iy) {
		for (Point3D p : points) {
			// The test is a 5-pixel square on both axes. The first point in list order that passes
			// is shown.
			if (p.isHidden() || Math.abs(p._ixPos-ix) > 5 || Math.abs(p._iyPos-iy) > 5) continue;
			Table t = p.toDetailedTable();
			Map<String,Object> m = new LinkedHashMap<>();
			// A LinkedHashMap keeps the table's key order in the popup.
			for (String k : t.getKeys()) m.put(k,t.get(k));
			new PopUpHTML(m,MP);
			return;
		}
	}
}
