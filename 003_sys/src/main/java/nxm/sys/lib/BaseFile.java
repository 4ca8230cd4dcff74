package nxm.sys.lib;

import java.io.File;
import java.net.URLConnection;

/**
 * A file of bytes named by a URL (see IOResource). Sizes and positions are in bytes.
 */
public class BaseFile {

	public Midas M;
	/** Local path of the file (with its extension). */
	public String filename;
	public FileName fn;
	/** Resource of the data. */
	public IOResource io;
	public boolean isOpen;

	/** Name as given, with the scheme (e.g. "ramd:/x/y.tmp"), without qualifiers. */
	protected String url;
	/** Qualifiers given in braces after the name, e.g. "out{TYPE=3000}". */
	protected String quals;
	/** Byte position in the data. */
	protected long bpos;

	public BaseFile (Midas M, String name) {
		this.M = (M != null) ? M : Shell.getMidasContext();
		setName(name,null);
	}

	protected BaseFile() { }

	/** Sets the name; ext (without dot) is added when the name has no extension. */
	protected void setName (String name, String ext) {
		if (name == null) name = "";
		int i = name.indexOf('{');
		quals = (i >= 0) ? name.substring(i) : null;
		url = (i >= 0) ? name.substring(0,i) : name;
		// The extension is added only to a non-empty name with no extension of its own that is not
		// a udp: or tcp: address. For example, "out" with "tmp" becomes "out.tmp".
		if (ext != null && url.length() > 0 && fileExt(url).isEmpty() && !url.matches("(?i)(udp|tcp):.*")) url += "." + ext;
		filename = localPath(url);
		fn = new FileName(filename,false);
	}

	/** Local path of a name: a file: URL becomes its path, ramd: and ice: names lose the scheme, others stay. */
	static String localPath (String u) {
		if (u.startsWith("file:")) {
			// A valid file: URI gives its decoded path. A string that is not a valid URI keeps
			// everything after "file:" as it is.
			try { return new File(new java.net.URI(u)).getPath(); } catch (Exception e) { return u.substring(5); }
		}
		// ramd: and ice: names keep the path after the first colon, so "ramd:/x/y.tmp" becomes
		// "/x/y.tmp".
		return (u.startsWith("ramd:") || u.startsWith("ice:")) ? u.substring(u.indexOf(':')+1) : u;
	}

	/** Extension of the last path element, without the dot; "" if none. */
	static String fileExt (String u) {
		// Only a dot after the last '/' or ':' counts, so a dot in a directory or scheme gives no
		// extension: "a.b/c" gives "".
		int s = Math.max(u.lastIndexOf('/'), u.lastIndexOf(':'));
		int d = u.lastIndexOf('.');
		return (d > s) ? u.substring(d+1) : "";
	}

	public String getName() { return url; }
	public String getURL() { return url; }
	public IOResource getResource() { return io; }
	public String toString() { return url; }
	public boolean isOpen() { return isOpen; }

	public boolean exists() {
		// Uses the open resource if there is one. Otherwise a resource is looked up with direction
		// -1 and is not opened.
		IOResource r = (io != null) ? io : IOResource.getInstance(M,0,url,-1,null);
		return r != null && r.exists();
	}

	public void open() { open(1); }

	/** Opens: 1 input, 2 output, 3 both; 32 a missing input gives false without an error; 64 an empty name is quietly not opened. */
	public boolean open (int flags) {
		if (url.isEmpty()) {
			if ((flags & 64) != 0) return false;
			M.error("No file name given");
		}
		// Direction passed to IOResource: flags 3 give 2, flag 2 gives 1, anything else gives -1
		// (input).
		int dir = ((flags & 3) == 3) ? 2 : ((flags & 2) != 0) ? 1 : -1;
		io = IOResource.getInstance(M,0,url,dir,null);
		if (io != null) io.open();
		isOpen = io != null && io.isOpen;
		if (!isOpen && (flags & 32) == 0) M.error("Unable to open file "+url);
		// Every open restarts at byte 0.
		bpos = 0;
		return isOpen;
	}

	public void close() {
		if (io != null && io.isOpen) io.close();
		isOpen = false;
	}

	/** Size in bytes. */
	public double getSize() {
		IOResource r = (io != null) ? io : IOResource.getInstance(M,0,url,-1,null);
		return (r != null) ? r.getLength() : 0;
	}

	/** Moves the position (bytes). */
	public void seek (double pos) { bpos = (long)pos; }

	/** Current position (bytes). */
	public double seek() { return bpos; }

	/** Reads up to n bytes; <0 at end. */
	public int read (byte[] buf, int off, int n) {
		// Offsets come from dataOffset, so a subclass can shift all byte I/O by a data start. This
		// read passes the offset in; the other three seek first.
		int k = io.read(buf,off,n,dataOffset());
		if (k > 0) bpos += k;
		return k;
	}

	public int write (byte[] buf, int off, int n) {
		io.seek(dataOffset());
		int k = io.write(buf,off,n);
		if (k > 0) bpos += k;
		return k;
	}

	/** Reads bytes into native memory at ptr+off. */
	public int read (long ptr, int off, int n) {
		io.seek(dataOffset());
		int k = io.read(ptr,off,n);
		if (k > 0) bpos += k;
		return k;
	}

	/** Writes bytes from native memory at ptr+off. */
	public int write (long ptr, int off, int n) {
		io.seek(dataOffset());
		int k = io.write(ptr,off,n);
		if (k > 0) bpos += k;
		return k;
	}

	/** Byte offset of the current position in the resource. */
	protected long dataOffset() { return bpos; }

	/** MIME type from a file name, null when unknown. */
	public static String getMimeType (Object o, String name) {
		return URLConnection.guessContentTypeFromName(name);
	}
}
