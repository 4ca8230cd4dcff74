package nxm.sys.lib;

/** State of a stack walk in CallStackUtil. */
class IsFoundHelper {
	/**
	 * Package-private fields that the stack walk reads and writes directly.
	 */
	StackTraceElement elem;
	boolean isFound;
	boolean pastSelf;
	StackTraceElement save;
}
