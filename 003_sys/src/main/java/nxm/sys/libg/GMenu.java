package nxm.sys.libg;

/** A control choosing one of a list of items. */
public class GMenu extends GWidget {
	private final String items;

	/** items: comma list. */
	public GMenu(String label, String value, String items, int flags) {
		super(label, value, flags);
		// Kept as the raw comma list, not split here.
		this.items = items;
	}

	public String getItems() { return items; }
}
