package nxm.sys.inc;

import java.lang.annotation.Documented;

/** Marks a member whose support may be limited in the future; the value says why. */
@Documented
public @interface LimitedFutureSupport {
	/**
	 * There is no default, so every use must give a reason.
	 */
	String value();
}
