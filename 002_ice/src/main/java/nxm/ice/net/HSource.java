package nxm.ice.net;

/**
 * A handler of the requests whose URI starts with its name (HServer asks each source in turn).
 */
public abstract class HSource {

	/** URI prefix of the handler. */
	protected String name;

	/**
	 * Subclasses must set name before requests arrive, because the default canHandleRequest calls
	 * startsWith on it.
	 */
	public HSource() { }

	public String getName() { return name; }

	/** @return true when this source serves the URI (default: it starts with the name) */
	public boolean canHandleRequest(String uri) { return uri.startsWith(name); }

	/** @return true when HEAD requests are also given to handleRequest */
	public boolean handleHeadRequest() { return false; }

	/** Serves one request. */
	public abstract void handleRequest(String uri, HPage hp);
}
