package nxm.sys.libg;

/** A labelled value control; a web page shows it through its label, value and flags. */
public class GWidget {
	/** Label (the name the control sets). */
	public String label;
	protected String value;
	protected int flags;

	/** flags: 8 not editable, 2097152 typed input allowed (GMenu). */
	public GWidget(String label, String value, int flags) {
		this.label = label;
		this.value = value;
		this.flags = flags;
	}

	/** @return true when the flag bits are set */
	public boolean getFlag(int bit) { return (flags & bit) == bit; }

	public String getValueString() { return value; }

	@Override
	public String toString() { return value; }
}
