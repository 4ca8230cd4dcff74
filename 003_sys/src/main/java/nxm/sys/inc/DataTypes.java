package nxm.sys.inc;

/** Common data type codes (no members). */
public interface DataTypes {
}
