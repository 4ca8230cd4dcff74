package nxm.sys.lib;

/**
 * A file name as path plus extension. With dotted true, a name without '/' is a dotted class-like
 * name ("nxm.ice.core.Deci" is the path nxm/ice/core/Deci, no extension); otherwise the
 * extension follows the last dot of the last path element ("data/x.tmp" has "tmp").
 */
public class FileName {
	private String path;
	private String ext = "";

	public FileName(String name, boolean dotted) {
		if (dotted && name.indexOf('/') < 0 && name.indexOf('\\') < 0) {
			path = name.replace('.', '/');
			return;
		}
		int dot = name.lastIndexOf('.');
		// The dot must follow the last separator, so "a.b/c" stays whole as the path, with no
		// extension.
		if (dot > Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'))) {
			path = name.substring(0, dot);
			ext = name.substring(dot + 1);
		} else {
			path = name;
		}
	}

	/** Extension without the dot. */
	public String getExt() { return ext; }

	/**
	 * A null extension becomes "", so getFullName then adds no trailing dot.
	 */
	public void setExt(String ext) { this.ext = ext == null ? "" : ext; }

	/** Path with the current extension. */
	public String getFullName() { return ext.isEmpty() ? path : path + "." + ext; }

	@Override
	public String toString() { return getFullName(); }
}
