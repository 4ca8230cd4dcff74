package nxm.sys.inc;

/** An object whose named keys other components can read and set. */
public interface Keyable {

	/** @return the value of a key, or null when unknown */
	public Object getKey(String key);

	/** @return the names of the keys this object answers to */
	public String[] getKeys();

	/** @return the value set, or null when the key is not handled */
	public Object setKey(String key, Object value);
}
