package nxm.sys.libg;

/** Plot layer "T5" of type-5000 files (records of positions). */
public class LayerT5 extends Layer {

	/** -1: the posp (velocity) point is drawn. */
	public int bVec;
	public String name;
	/** Work area for pixel conversion (0 = pos, 1 = posp). */
	public Pix pix = new Pix();
	protected boolean geodetic;
	protected String[] metadataFieldNames;

	public LayerT5() { super("T5"); }

	public MPlot getMPlot() { return MP; }
	public String getName() { return name; }
	/** True when positions are alt/lat/lon. */
	public boolean isGeodeticData() { return geodetic; }
	public void setMetadataFieldNames (String[] names) { metadataFieldNames = names; }
}
