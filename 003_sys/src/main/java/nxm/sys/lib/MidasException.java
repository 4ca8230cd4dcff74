package nxm.sys.lib;

/** Unchecked exception of the framework (thrown by Midas.error). */
public class MidasException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of Midas.error need no throws clause.
	 */
	public MidasException(String msg) { super(msg); }
}
