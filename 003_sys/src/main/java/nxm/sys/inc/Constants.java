package nxm.sys.inc;

/** Common constants (no members). */
public interface Constants {
}
