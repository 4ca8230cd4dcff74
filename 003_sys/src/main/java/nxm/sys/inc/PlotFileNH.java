package nxm.sys.inc;

/** A plottable file with a type code (DataFile). */
public interface PlotFileNH extends PlotFile {
	/** File type code (1000, 2000, 3000, ...). */
	int getType();
	/** True for a pipe or stream. */
	boolean isStream();
}
