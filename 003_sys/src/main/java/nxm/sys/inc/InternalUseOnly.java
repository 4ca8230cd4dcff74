package nxm.sys.inc;

import java.lang.annotation.Documented;

/** Marks a type or member that is for use inside the framework only. */
@Documented
public @interface InternalUseOnly {
}
