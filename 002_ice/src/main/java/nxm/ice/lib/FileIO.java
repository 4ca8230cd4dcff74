/*
 * Wraps a native file and memory library: file open, read, write, seek and close, page-aligned
 * byte buffers, and raw malloc and free. Whether the library is usable is decided once, when the
 * class is loaded.
 */
package nxm.ice.lib;

import nxm.sys.lib.Shell;

public class FileIO {

    /**
     * Set during class initialization, before any method of this class runs.
     */
    private static boolean canUse = initUse();

    public static boolean initUse() //called at start only
    {
        // Because of the short-circuit, the library is only loaded when privilege 16 is granted.
        boolean use = Shell.getPriv(16);
        use = use && Shell.loadLibrary("ice", "lib", "FileIO");
        return use;
    }

    public static native int fopen(String filename, int omode, int core);
    public static native int fread(int fd, long ptr, int size, int count);
    public static native int fwrite(int fd, long ptr, int size, int count);    
    public static native int freadb(int fd, Object input, int isize, int count);
    public static native int fwriteb(int fd, Object output, int osize, int count);
    public static native long fseek(int fd, long pos);
    public static native void fclose(int fd);
    public static native long fid(int fd);

    public static int fopen(String file, int omode)
    {
        // Passes zero as the core argument.
        return fopen(file, omode, 0);
    }
    
    //--- MMAP functionality
    
    public static native byte[] allocBufferN(byte[] ptr, int bytes);
    
    public static native int freeBufferN(byte[] ptr);
    
    public static byte[] allocBuffer(int bytes)
    {
        // Requested size plus 4160 spare bytes are allocated before the native call places the
        // aligned region.
        byte[] buf = new byte[bytes+64+4096]; //large enough for alignments
        return allocBufferN(buf,bytes);
    }

    public static void freeBuffer(byte[] buf)
    {
        freeBufferN(buf);
    }
    
    private static native long malloc_buf(long size);
    
    private static native int mfree_buf(long ptr);

    public static long malloc(long size)
    {
        if (canUse) {
            // Returns -1 instead of calling native code when the library could not be used.
            return malloc_buf(size);
        }
        System.out.printf("Problem opening native FileIO library!\n");
        return -1L;
    }
    
    public static int mfree(long ptr)
    {
        return mfree_buf(ptr);
    }
}
