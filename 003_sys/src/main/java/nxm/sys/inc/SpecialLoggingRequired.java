package nxm.sys.inc;

import java.lang.annotation.Documented;

/** Marks a type whose logging needs special handling. */
@Documented
public @interface SpecialLoggingRequired {
}
