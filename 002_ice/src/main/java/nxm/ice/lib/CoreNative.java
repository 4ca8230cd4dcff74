/*
 * Implements Core by forwarding each operation to a native library through an opaque long handle.
 * Construction loads the libraries; allocNative must then run before any other instance call,
 * because it creates the handle, pushes the implementation type, flow and flags into it and
 * initializes it. Key/value reads and writes try the native side first and fall back to Core's own
 * handling when the native call reports nothing. Every process overload collapses into one work
 * call, so a typical sequence is construct, allocNative, open, process or poll, then close.
 */
package nxm.ice.lib;

import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

/**
 * Core implementation backed by a native library.
 */
public class CoreNative
        extends Core {

    public native long alloc();

    public native int config(long handle, int key, int val);

    public native int init(long handle);

    public native int setkey(long handle, String keyStr, char typeStr, byte[] buffer, int offset, int length);

    public native int getkey(long handle, String keyStr, char typeStr, byte[] buffer, int offset, int length);

    public native int work(long handle, long bi, long sip, long so, long sop);

    public native int free(long handle);

    public native int sysrd(long handle, int addr);

    public native int syswr(long handle, int addr, int data);

    public static synchronized native int open(long handle);

    public static synchronized native int poll(long handle);

    public static synchronized native int upload(long handle);

    public static native long newStream(int mode, int type, int size);

    public static native void freeStream(long handle);

    public static native long loadStreamBuffer(long handle);

    public static native int loadStreamAvail(long handle);

    public static native int loadStreamStatus(long handle, int tCount);

    public static native long unloadStreamBuffer(long handle);

    public static native int unloadStreamAvail(long handle);

    public static native int unloadStreamStatus(long handle, int tCount);

    //******* support methods *************************
    public static native int xgetL(long ptr, int scale);

    public static native void xwrL(long ptr, int data);

    public static native void fp2fptx(long ptr, int scale);

    public static native void fptx2fp(long ptr, int scale);

    /**
     * Stays zero until allocNative stores the result of alloc; every instance native call passes
     * it as its first argument.
     */
    protected long handle;
    protected String config; //core configuration (device mode, etc)
    public static boolean useNative = false;
    
    /**
     * Loads the shared library for this class, then one named after the runtime subclass.
     * loadNative throws on failure, so an instance only exists once both loads succeed.
     */
    public CoreNative() {
        // loadNative either returns true or throws, so this flag is true after any successful
        // construction.
        useNative |= loadNative("nxm.ice.lib.CoreNative");
        loadNative(this.getClass().getName());
    }

    //--- load native library for implementation classes
    private static boolean loadNative(String name) {
        boolean useit = Shell.loadLibrary(name);
        if (!useit) {
            throw new MidasException("Problem with load of native library: " + name);
        }

        return useit;
    }

    @Override
    public int setFormats(String fmt0, String fmt1)
    {
        int fmts = getFormats(fmt0, fmt1);
        // The two format names are combined by getFormats into one int, which is sent as config
        // key 1.
        return config(handle,1,fmts);
    }

    @Override
    public int setMCID(int mcid) //sets device mcid
    {
        return config(handle,6,mcid);
    }

     @Override
    public int setTraceMode(int bitmap) //bit0=sys.err, bit1=memory (ICE only)
    {
        // The bitmap is moved into the top byte before it is sent, e.g. bitmap 3 becomes
        // 0x03000000.
        return config(handle,4,bitmap<<24);
    }
    
    @Override
    public int getTraceData(int off) //bit0=sys.err, bit1=memory
    {
        return sysrd(handle,0xFFC); //addr=ffc for scratch trace data
    }
    
    @Override
    public void allocNative(String config) {
        this.config = config;
        // A zero handle means the native allocation failed; nothing else is configured in that
        // case.
        handle = alloc();

        if (handle == 0) {
            throw new MidasException("Problem with alloc of native config=" + config);
        }
        // The implementation type, flow and flags must be pushed before init, since init runs last
        // on the configured handle.
        config(handle, 3, halo.impl);
        config(handle, 2, halo.flow);
        config(handle, 4, halo.flgs);
        init(handle);
    }

    //--- key/value access
    @Override
    public synchronized int set(String keyStr, Data data) {
        char ctype = (char) data.type;
        // ASCII 'A' data is handed to the native side as 'S' string type.
        if (ctype == 'A') {
            ctype = 'S';
        }

        // The byte count is elements times bytes per element, e.g. 4 elements of 8 bytes send 32
        // bytes.
        int result = setkey(handle, keyStr, ctype, data.buf, 0, data.size * data.bpe);
        // A negative native result means the key was not handled natively, so Core's own set is
        // used.
        if (result >= 0) {
            return result;
        }

        return super.set(keyStr, data);
    }

    @Override
    public synchronized Data get(String keyStr, byte dataType) {
        // The native reply is capped at 256 bytes.
        byte[] buf = new byte[256];

        char ctype = (char) dataType;
        // A prefix such as "L:COUNT" overrides the requested type with 'L' and strips the prefix,
        // leaving key "COUNT"; keys of two characters or fewer are never treated as prefixed.
        if (keyStr.length() > 2 && keyStr.charAt(1) == ':') {
            ctype = keyStr.charAt(0);
            keyStr = keyStr.substring(2);
        }

        int result = getkey(handle, keyStr, ctype, buf, 0, buf.length);

        //--- strings are returned as 'A' type padded to a multiple of 8 bytes
        if (dataType == 83) {
            // A request for 'S' is returned as 'A', and a 13-byte reply is zero-padded to 16.
            dataType = 65;
            while (result > 0 && (result % 8) != 0) {
                buf[result++] = 0;
            }
        }

        // A zero or negative result falls back to Core's lookup.
        if (result > 0) {
            return new Data(buf, 0, result, dataType, 1);
        }

        return super.get(keyStr, dataType);
    }

    @Override
    public synchronized int get(String keyStr, Data data) {
        char ctype = (char) data.type;
        if (keyStr.length() > 2 && keyStr.charAt(1) == ':') {
            ctype = keyStr.charAt(0);
            keyStr = keyStr.substring(2);
        }

        int result = getkey(handle, keyStr, ctype, data.buf, 0, data.buf.length);

        //--- pad 'A' type strings to a multiple of 8 bytes
        if (data.type == 65) {
            // Padding stops at the end of the caller's buffer, so a full buffer can leave the
            // length unaligned.
            while (result > 0 && (result % 8) != 0 && result < data.buf.length) {
                data.buf[result++] = 0;
            }
        }

        if (result > 0) {
            return result;
        }

        return super.get(keyStr, data);
    }

    // native i/o
    @Override
    public synchronized int get(String keyStr, Data data, int offset, int length) {
        char ctype = (char) data.type;
        if (keyStr.length() > 2 && keyStr.charAt(1) == ':') {
            ctype = keyStr.charAt(0);
            keyStr = keyStr.substring(2);
        }

        int result = getkey(handle, keyStr, ctype, data.buf, offset, length);

        //--- pad 'A' type strings to a multiple of 8 bytes
        if (data.type == 65) {
            while (result > 0 && (result % 8) != 0 && result < data.buf.length) {
                data.buf[result++] = 0;
            }
        }

        // Unlike the other get methods, the native result is returned as is, with no fallback.
        return result;
    }

    // input buffer/packet allocation
    @Override
    public int open() {
        return open(handle);
    }

    //--- process implements the compute method
    public synchronized int process(CoreComponent.Stream so) {
        // Zero is passed for every stream slot that the overload does not supply.
        return work(handle, 0, 0, so.handle, 0);
    }

    @Override
    public synchronized int process(CoreComponent.Stream si, CoreComponent.Stream so) {
        return work(handle, si.handle, 0, so.handle, 0);
    }

    @Override
    public synchronized int process(CoreComponent.Buffer bi, CoreComponent.Buffer bo) {
        return work(handle, bi.handle, 0, bo.handle, 0);
    }

    // Buffer-to-Stream with Stream output:
    @Override
    public synchronized int process(CoreComponent.Buffer bi, CoreComponent.Stream so) {
        return work(handle, bi.handle, 0, so.handle, 0);
    }

    // Buffer-to-Stream with Stream input & output:
    @Override
    public synchronized int process(CoreComponent.Buffer bi, CoreComponent.Stream sip, CoreComponent.Stream so,
            CoreComponent.Stream sop) {
        return work(handle, bi.handle, sip.handle, so.handle, sop.handle);
    }

    @Override
    public int poll() {
        return poll(handle);
    }

    @Override
    public int close() {
        // Releases the native handle; the field keeps its old value afterwards.
        return free(handle);
    }

}
