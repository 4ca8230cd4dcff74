package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A comma-separated text file: a first line of column names, then one row of numbers per line.
 * Plotted with a multi-column layer (CsvFileModSwapInterface).
 */
public class CsvFile extends BaseFile implements CsvFileModSwapInterface {

	private String[] names = new String[0];
	private final List<double[]> rows = new ArrayList<>();
	private int row;

	public CsvFile (Midas M, String name) { super(M,name); }

	/** Reads the whole file; false when it cannot be read. */
	public boolean open (int flags) {
		// Flag 32 is forced on, so a missing file gives false instead of an error.
		if (!super.open(flags | 32)) return false;
		rows.clear();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(io.getInputStream()))) {
			String s = r.readLine();
			// Limit -1 keeps trailing empty names, so "a,b," gives 3 columns. An empty file keeps
			// the names of an earlier open.
			if (s != null) names = s.split(",",-1);
			for (int i = 0; i < names.length; i++) names[i] = names[i].trim();
			while ((s = r.readLine()) != null) {
				if (s.trim().isEmpty()) continue;
				String[] f = s.split(",",-1);
				// Every row has one value per name. Missing fields stay 0, extra fields are
				// ignored and unparsable fields become NaN.
				double[] v = new double[names.length];
				for (int i = 0; i < v.length && i < f.length; i++) {
					try { v[i] = Double.parseDouble(f[i].trim()); } catch (NumberFormatException e) { v[i] = Double.NaN; }
				}
				rows.add(v);
			}
		} catch (java.io.IOException e) { return false; }
		// The row cursor goes back to the start on each open.
		row = 0;
		return true;
	}

	/** Column names of the first line. */
	public String[] getNames() { return names; }

	/** Value of column col (from 0) in row r (from 0). */
	public double getValue (int r, int col) { return rows.get(r)[col]; }

	/** Number of rows. */
	public double getSize() { return rows.size(); }
	public double getXStart() { return 0; }
	public double getXDelta() { return 1; }
	public double seek() { return row; }
	public void seek (double r) { row = (int)r; }
}
