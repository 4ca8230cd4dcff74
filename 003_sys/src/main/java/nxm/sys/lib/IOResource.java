package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Bytes behind a URL: a local file (no scheme or file:), a class-path entry (classpath:), a jar entry
 * (jar:, read-only), a RAM disk (ramd:) or a card block resource (ice:). The last two are found by
 * class name, so this module does not depend on the card code.
 */
public abstract class IOResource {

	protected Midas M;
	/** 1 write (create), 2 read and write, <=0 read */
	protected int dir;
	public boolean isOpen;
	protected long length;
	protected long offset;
	protected Table qualTable;
	protected String urlstr;

	public IOResource() { }

	/** Resource for a URL in direction dir (1 write, <=0 read) with its qualifiers; null when a classpath: name is not found. */
	public static IOResource getInstance (Midas M, int type, String url, int dir, Table quals) {
		IOResource r;
		// The classpath: case returns at once, so M, dir, quals and the URL below are not set
		// here.
		if (url.startsWith("classpath:")) return ClassPathResource.INSTANCE.getResourceFor(M,type,url,dir,quals);
		else if (url.startsWith("ramd:")) r = byName("nxm.ice.lib.RamDiskResource");
		else if (url.startsWith("ice:")) r = byName("nxm.ice.lib.IceBlockResource");
		else if (url.startsWith("jar:")) r = new JarEntry();
		else r = new LocalFile();
		r.M = M;
		r.dir = dir;
		r.qualTable = quals;
		r.length = 0;
		// setURL comes after the fields because LocalFile builds its File from the URL in that
		// override.
		r.setURL(url);
		return r;
	}

	private static IOResource byName (String cname) {
		try {
			// A public or declared no-argument constructor is needed; any lookup or construction
			// failure becomes a MidasException naming the class.
			return (IOResource)Class.forName(cname).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new MidasException("Resource class "+cname+" not available: "+e);
		}
	}

	public void setURL (String url) { urlstr = url; }
	public String getURL() { return urlstr; }
	public String toString() { return urlstr; }

	public abstract boolean open();
	public abstract boolean close();
	public abstract boolean exists();
	public abstract boolean delete();
	public abstract long getLength();
	public abstract boolean seek (long offset);
	public abstract int read (byte[] buf, int boff, int bytes);
	public abstract int write (byte[] buf, int boff, int bytes);

	public boolean isFile() { return false; }
	public long lastModified() { return 0; }
	public Table getStatFS() { return null; }
	/** Bytes that can be read now. */
	public long avail() { return Math.max(0, getLength()-offset); }

	/** Reads n bytes at an absolute byte position. */
	public int read (byte[] buf, int boff, int bytes, long pos) {
		// A failed seek returns -1 without reading anything.
		if (!seek(pos)) return -1;
		return read(buf,boff,bytes);
	}

	/** Reads bytes into native memory at ptr+poff. */
	public int read (long ptr, int poff, int bytes) {
		byte[] b = new byte[bytes];
		int n = read(b,0,bytes);
		// Only the bytes actually read are copied; on -1 native memory is left untouched.
		if (n > 0) Native.ja2p(b,0,ptr,poff,n);
		return n;
	}

	/** Writes bytes from native memory at ptr+poff. */
	public int write (long ptr, int poff, int bytes) {
		byte[] b = new byte[bytes];
		Native.p2ja(ptr,poff,b,0,bytes);
		return write(b,0,bytes);
	}

	/** Stream over the bytes from the current position; reading fails when the resource is not open. */
	public InputStream getInputStream() {
		return new InputStream() {
			// The byte is masked to 0..255 so that -1 is left for end of stream; this read goes
			// through the isOpen check below.
			public int read() throws IOException { byte[] b = new byte[1]; return read(b,0,1) <= 0 ? -1 : b[0]&0xFF; }
			public int read (byte[] b, int off, int n) throws IOException {
				if (!isOpen) throw new IOException("Not open: "+urlstr);
				// A zero-length request returns 0, not -1, so it is not taken as end of stream.
				if (n == 0) return 0;
				int k = IOResource.this.read(b,off,n);
				return k <= 0 ? -1 : k;
			}
		};
	}

	/** A file on the local file system. */
	private static class LocalFile extends IOResource {
		private File file;
		private RandomAccessFile raf;

		public void setURL (String url) {
			super.setURL(url);
			if (url.startsWith("file:")) {
				// If the file: URL does not parse as a URI, the text after "file:" is used as the
				// path.
				try { file = new File(new URI(url)); }
				catch (Exception e) { file = new File(url.substring(5)); }
			}
			else file = new File(url);
		}
		public boolean exists() { return file.isFile(); }
		public boolean isFile() { return true; }
		public boolean delete() { return file.delete(); }
		public long lastModified() { return file.lastModified(); }
		public boolean open() {
			// Closing first lets open() be called again without leaving the earlier handle open.
			close();
			try {
				if (dir > 0) {
					// The absolute file is used so that a bare name still has a parent directory
					// to create.
					File p = file.getAbsoluteFile().getParentFile();
					if (p != null) p.mkdirs();
					raf = new RandomAccessFile(file,"rw");
					// Only dir 1 truncates; dir 2 keeps the existing bytes.
					if (dir == 1) raf.setLength(0);
				}
				else if (file.isFile()) raf = new RandomAccessFile(file,"r");
			} catch (IOException e) { raf = null; }
			offset = 0;
			// Reading a missing file leaves raf null, so open returns false.
			isOpen = raf != null;
			return isOpen;
		}
		public boolean close() {
			if (raf != null) try { raf.close(); } catch (IOException e) { }
			raf = null;
			isOpen = false;
			return true;
		}
		public long getLength() {
			// Before open, the length comes from the file on disk.
			try { return raf != null ? raf.length() : file.length(); } catch (IOException e) { return 0; }
		}
		public boolean seek (long off) {
			try { raf.seek(off); offset = off; return true; } catch (Exception e) { return false; }
		}
		public int read (byte[] buf, int boff, int bytes) {
			try {
				int n = 0;
				// RandomAccessFile.read may return fewer bytes than asked, so it loops until the
				// count is reached or the end is hit.
				while (n < bytes) {
					int k = raf.read(buf,boff+n,bytes-n);
					if (k < 0) break;
					n += k;
				}
				offset += n;
				// -1 only when nothing was read and bytes were asked for; near the end a short
				// count is returned.
				return (n == 0 && bytes > 0) ? -1 : n;
			} catch (Exception e) { return -1; }
		}
		public int write (byte[] buf, int boff, int bytes) {
			try { raf.write(buf,boff,bytes); offset += bytes; return bytes; } catch (Exception e) { return -1; }
		}
	}

	/** An entry of a jar file (jar:file:...!/...), read-only. */
	private static class JarEntry extends IOResource {
		private InputStream in;

		public boolean exists() {
			try (InputStream s = new URL(urlstr).openStream()) { return true; } catch (IOException e) { return false; }
		}
		public boolean delete() { return false; }
		public boolean open() {
			close();
			try {
				URLConnection c = new URL(urlstr).openConnection();
				// The content length is -1 when the connection does not report it.
				length = c.getContentLengthLong();
				in = c.getInputStream();
			} catch (IOException e) { in = null; }
			offset = 0;
			// Only read directions count as open; a write direction always gives false.
			isOpen = in != null && dir <= 0;
			return isOpen;
		}
		public boolean close() {
			if (in != null) try { in.close(); } catch (IOException e) { }
			in = null;
			isOpen = false;
			return true;
		}
		public long getLength() { return length; }
		public boolean seek (long off) {
			// The stream cannot go back, so a backward seek reopens it and skips forward from 0.
			if (off < offset) open();
			// At least one byte is counted per pass, so the loop ends even when skip returns 0.
			try { while (in != null && offset < off) offset += Math.max(1, in.skip(off-offset)); }
			catch (IOException e) { return false; }
			return in != null;
		}
		public int read (byte[] buf, int boff, int bytes) {
			try {
				int n = in.readNBytes(buf,boff,bytes);
				offset += n;
				return (n == 0 && bytes > 0) ? -1 : n;
			} catch (Exception e) { return -1; }
		}
		public int write (byte[] buf, int boff, int bytes) { return -1; }
	}
}
