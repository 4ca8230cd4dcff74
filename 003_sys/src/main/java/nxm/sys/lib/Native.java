package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * Raw memory and file handles in pure Java. Memory is off-heap (sun.misc.Unsafe); addresses are
 * plain process addresses. File handles are small ints over RandomAccessFile.
 */
public class Native {
	private static final Unsafe U;
	private static final long BASE;
	private static final Map<Integer,RandomAccessFile> files = new HashMap<Integer,RandomAccessFile>();
	/**
	 * Handles start at 3 and are never reused, so 0 stays free as the failure value.
	 */
	private static int lastFd = 2;

	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			U = (Unsafe)f.get(null);
			// Offset of element 0 in a byte[]; array indexes are added to it for copyMemory.
			BASE = U.arrayBaseOffset(byte[].class);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Native() { }

	/** Allocates n bytes (zeroed); <0 on failure. */
	public static long alloc(int n) {
		try {
			// At least 1 byte, so n = 0 still gives a real address that free can release.
			long p = U.allocateMemory(Math.max(1, n));
			U.setMemory(p, Math.max(1, n), (byte)0);
			return p;
		} catch (Throwable e) {
			// Failure gives -1, which free ignores because it only frees p > 0.
			return -1;
		}
	}

	public static void free(long p) { if (p > 0) U.freeMemory(p); }

	/** Copies n bytes from the array at off to native memory ptr+poff. */
	public static void ja2p(byte[] a, int off, long ptr, int poff, int n) {
		// No bounds checks: the caller must keep off+n within the array and the native block.
		U.copyMemory(a, BASE + off, null, ptr + poff, n);
	}

	/** Copies n bytes from native memory ptr+poff to the array at off. */
	public static void p2ja(long ptr, int poff, byte[] a, int off, int n) {
		U.copyMemory(null, ptr + poff, a, BASE + off, n);
	}

	/** Copies n bytes native to native (src+soff to dst+doff). */
	public static void p2p(long src, int soff, long dst, int doff, int n) {
		U.copyMemory(src + soff, dst + doff, n);
	}

	/** Opens a file: dir <= 0 read, > 0 create/write. Returns a handle > 0, or 0 on failure. */
	public static synchronized int fopen(String name, int dir) {
		try {
			if (dir > 0 && new File(name).getParentFile() != null) new File(name).getParentFile().mkdirs();
			RandomAccessFile f = new RandomAccessFile(name, dir > 0 ? "rw" : "r");
			// fopen is synchronized, so the counter and the map change together under one lock.
			files.put(++lastFd, f);
			return lastFd;
		} catch (IOException e) {
			return 0;
		}
	}

	private static synchronized RandomAccessFile file(int fd) { return files.get(fd); }

	public static synchronized int fclose(int fd) {
		RandomAccessFile f = files.remove(fd);
		try { if (f != null) f.close(); } catch (IOException e) { return -1; }
		// An unknown handle gives -1.
		return f == null ? -1 : 0;
	}

	/** Sets the file position in bytes. */
	public static int fseek(int fd, long pos) {
		// An unknown handle makes file(fd) null; the exception is caught and -1 is returned.
		try { file(fd).seek(pos); return 0; } catch (Exception e) { return -1; }
	}

	/** Reads up to n bytes into the array at off; bytes read or -1. */
	public static int freadb(int fd, byte[] a, int off, int n) {
		try {
			int k = 0, r;
			while (k < n && (r = file(fd).read(a, off + k, n - k)) > 0) k += r;
			return (k == 0 && n > 0) ? -1 : k;
		} catch (Exception e) {
			return -1;
		}
	}

	public static int fwriteb(int fd, byte[] a, int off, int n) {
		try { file(fd).write(a, off, n); return n; } catch (Exception e) { return -1; }
	}

	/** Reads n bytes into native memory ptr+off. */
	public static int fread(int fd, long ptr, int off, int n) {
		byte[] b = new byte[n];
		int k = freadb(fd, b, 0, n);
		if (k > 0) ja2p(b, 0, ptr, off, k);
		return k;
	}

	/** Writes n bytes from native memory ptr+off. */
	public static int fwrite(int fd, long ptr, int off, int n) {
		byte[] b = new byte[n];
		p2ja(ptr, off, b, 0, n);
		return fwriteb(fd, b, 0, n);
	}
}
