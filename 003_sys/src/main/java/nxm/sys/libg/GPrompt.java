package nxm.sys.libg;

/** A control prompting for text; with an aux area it chooses a file. */
public class GPrompt extends GWidget {
	private final String aux, filter;

	/** aux: aux area name of a file chooser, null for a plain prompt; filter: "root.ext". */
	public GPrompt(String label, String value, String aux, String filter, int flags) {
		super(label, value, flags);
		this.aux = aux;
		this.filter = filter;
	}

	/**
	 * A null aux makes a plain prompt. Any other aux, even empty, makes a file chooser.
	 */
	public boolean isFileChooser() { return aux != null; }

	public String getAux() { return aux; }

	public String getFilter() { return filter; }
}
