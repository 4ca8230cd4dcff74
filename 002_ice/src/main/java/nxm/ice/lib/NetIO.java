package nxm.ice.lib;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Shell;

//  Network IO uses 8MB receive buffer

public class NetIO {

public static int RXBUFSIZE = 8*1024*1024;
public static int TXBUFSIZE = 262080;
/**
 * Names in the same order as the bit flags below: Input = 1, Output = 2, and so on up to ThrSlv =
 * 512.
 */
public static String flagsList = "Input,Output,InOut,OutIn,RMIF,HTTP,RTable,UDP,Thread,ThrSlv";
public static int INPUT  =   1;
public static int OUTPUT =   2;
public static int INOUT  =   4;
public static int OUTIN  =   8;
public static int RMIF   =  16;
public static int HTTP   =  32;
public static int RTAB   =  64;
public static int UDP    = 128;
public static int THREAD = 256;         // Allocate One Thread PER Socket
public static int THRSLV = 512;         // Allocate One Thread for Multiple Socket Sub-Tasks

public static int MSG    = 0;
public static int SET    = 1;
public static int GET    = 2;
public static int RET    = 3;
public static int ACK    = 4;

protected int sock;

protected MulticastSocket ms;
protected DatagramPacket dp;

protected boolean useNative;

protected InetSocketAddress lisa;
protected InetSocketAddress risa;
protected InetAddress lia;
protected InetAddress ria;

/**
 * Evaluated once at class load. An exception from loadLibrary is rethrown and fails class
 * initialization; a false return just disables native mode.
 */
protected static boolean canUseNative = load();


//  ----------------------------------------------------------------------------
//  Methods
//  ----------------------------------------------------------------------------

    public NetIO(boolean useNative) {

        // Native mode needs both the caller's request and a successful library load.
        this.useNative = useNative && canUseNative;

    }


    public static boolean load() {

        try {
            return Shell.loadLibrary("ice", "lib", "NetIO");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    public int open(String url, int chans, int flags) {

//      Open Network Connection
//      ---------------------------------------------------------------------
//      Inputs:
//          url     String containing local host:port/remote host:port
//          chans   Number of Channels used if flag Native
//          flags   Input,Output,InOut,OutIn,RMIF(Reqd),HTTP(Reqd)
//      Return:
//          sock    Socket Handle (native), 1 if opened, or -1 if error

        if (useNative) {
            sock = nioOpen(url, chans, flags);
            return sock;
        }

        // The first four characters are skipped as the scheme. Example:
        // "udp:host1:5000/host2:6000" gives local host1:5000 and remote host2:6000. The '/' must
        // be present, or the substring calls throw.
        int lcolon = url.indexOf(":", 4);
        int slash  = url.indexOf("/", 4);
        int rcolon = url.indexOf(":", slash);
        int len = url.length();

        // A colon found after the slash belongs to the remote part, so the local port falls back
        // to 29495.
        if (lcolon <  0 || lcolon > slash)  lcolon = slash;
        if (rcolon < 0)  rcolon = len;

        String lhost = url.substring(4, lcolon);
        int lport = (slash  > lcolon) ? Convert.s2l(url.substring(lcolon+1, slash )) : 29495;
        String rhost = url.substring(slash+1, rcolon);
        int rport = (len  > rcolon) ? Convert.s2l(url.substring(rcolon+1, len )) : 29495;

        lisa = new InetSocketAddress(lhost, lport);
        lia  = lisa.getAddress();
        risa = new InetSocketAddress(rhost, rport);
        ria  = risa.getAddress();

        String slisa = lisa.toString().substring(1);
        String srisa = risa.toString().substring(1);
        System.out.println("Open local="+slisa+" remote="+srisa+" native="+useNative);

        try {
            ms = new MulticastSocket(lport);
            ms.setInterface(lisa.getAddress());
            ms.setReuseAddress(true);
            ms.setLoopbackMode(false);
            // The OUTPUT flag opens a sender, which sets only the send buffer. Otherwise the socket
            // receives with a 1 ms timeout and an 8 MB buffer, and joins the group if the remote
            // address is multicast.
            if ((flags & OUTPUT) != 0) {
                ms.setSendBufferSize(TXBUFSIZE);
            } else {
                ms.setSoTimeout(1);
                ms.setReceiveBufferSize(RXBUFSIZE);
                if (ria.isMulticastAddress()) ms.joinGroup(ria);
            }
            return 1;
        } catch(Exception e) {
            System.out.println("openErr: "+e);
        }
        return -1;

    }


    public int send(int chan, byte[] buffer, int off, int bytes, int flags) {

//      Send the "bytes" Bytes in "buffer" starting at "off"
//      ---------------------------------------------------------------------
//      Inputs:
//          chan    Channel
//          buffer  Byte array, starting at offset, holding data to send
//          off     Offset into "buffer" of the data
//          bytes   Number of bytes to send
//          flags   0 = default/ignored
//      Outputs:
//      Return:
//          bytes   >= 0 = number of bytes actually sent
//          -1 = I/O Error

        if (useNative) {
            return nioSendB(sock, chan, buffer, off, bytes, flags);
        }

        // One DatagramPacket is reused; setData rebinds it to the caller's buffer on every call.
        if (dp != null) {
            dp.setData(buffer, off, bytes);
        } else {
            dp = new DatagramPacket(buffer, off, bytes);
        }

        try {
            // Set on every send because a receive on the shared packet overwrites its address with
            // the sender's.
            dp.setSocketAddress(risa);
            ms.send(dp);
            return dp.getLength();
        } catch(Exception e) {
            System.out.println("sendErr: "+e);
        }
        return -1;

    }


    public int recv(int chan, byte[] buffer, int off, int bytes, int flags) {

//      Receive "bytes" Bytes into "buffer" starting at "off"
//      ---------------------------------------------------------------------
//      Inputs:
//          flags   0 = default/ignored
//      Outputs:
//      Return:
//          bytes   > 0 = number of bytes actually received
//          0 = timeout exceeded
//          -1 = I/O Error

        if (useNative) {
            return nioRecvB(sock, chan, buffer, off, bytes, flags);
        }

        if (dp != null) {
            dp.setData(buffer, off, bytes);
        } else {
            dp = new DatagramPacket(buffer, off, bytes);
        }

        try {
            ms.receive(dp);
            return dp.getLength();
        } catch(SocketTimeoutException te) {
            return 0;
        } catch(Exception e) {
            System.out.println("recvErr: "+e);
        }
        return -1;

    }


    public int send(int chan, long vaddr, int bytes, int flags) {

//      Send the "bytes" Bytes from "vaddr"
//      ---------------------------------------------------------------------
//      Inputs:
//          chan    Channel
//          vaddr   Address of Buffer holding data to send
//          bytes   Number of Bytes to send
//          flags   Flags passed to native layer
//      Outputs:
//      Return:
//          bytes   >= 0 = number of bytes actually sent
//          -1 = I/O Error

        if (useNative) {
            return nioSend(sock, chan, vaddr, bytes, flags);
        }
        // Without native support the address-based calls transfer nothing and return 0.
        return 0;

    }


    public int recv(int chan, long vaddr, int bytes, int flags) {

//      Receive "bytes" Bytes into "vaddr"
//      ---------------------------------------------------------------------
//      Inputs:
//          chan    Channel
//          vaddr   Address of Buffer to place received data
//          bytes   Number of Bytes to receive
//          flags   Flags passed to native layer
//      Outputs:
//      Return:
//          bytes   > 0 = number of bytes actually received
//          0 = timeout exceeded
//          -1 = I/O Error

        if (useNative) {
            return nioRecv(sock, chan, vaddr, bytes, flags);
        }
        return 0;

    }


    public int msg(int chan, int func, byte[] buffer, int bytes, int flags) {

//      Generic Message Passer
//      ---------------------------------------------------------------------
//      Inputs:
//          chan    Channel
//          func    MSG=0, SET=1, GET=2, RET=3, ACK=4
//          buffer  Buffer of Bytes containing user info
//          bytes   Number of Bytes in Buffer
//          flags   None required
//      Outputs:
//      Return:
//          bytes   >= 0 = number of bytes actually received
//          -1 = I/O Error/Timeout

        if (useNative) {
            return nioMsg(sock, chan, func, buffer, bytes, flags);
        }
        return 0;

    }


    public int file(String fname, String aname, int flags) {

//      Send/receive file over link
//      ---------------------------------------------------------------------
//      Inputs:
//          fname   Filename where File has/is to be stored
//          aname   Label of Network Info (where to get file from)
//          flags   Flags passed to native layer
//      Outputs:
//      Return:
//          bytes   > 0 = number of bytes actually received
//          -1 = Error

        if (useNative) {
            return nioFile(sock, fname, aname, flags);
        }
        return 0;

    }


    public int close() {

//      Close Resource
//      ---------------------------------------------------------------------
//      Inputs:
//      Outputs:
//      Return:
//          sock = native socket handle
//          1 = non-native resource is always closed Ok

        if (useNative) {
            // Only a positive handle is closed; the handle is returned either way.
            if (sock > 0) nioClose(sock);
            return sock;
        }

        if (ms != null) ms.close();
        return 1;

    }


//  ----------------------------------------------------------------------------
//  Native Methods
//  ----------------------------------------------------------------------------


    public native int  nioOpen (String url, int chans, int flags);
    public native int  nioClose(int sock);
    public native long nioAlloc(int size);
    public native int  nioFree (long addr);
    public native int  nioSendBank(int sock, int chan, int bank, long src, int scnt, int ssiz, long dst, int doff, int dcnt);
    public native int  nioSend (int sock, int chan, long vaddr, int bytes, int flags);
    public native int  nioRecv (int sock, int chan, long vaddr, int bytes, int flags);
    public native int  nioSendB(int sock, int chan, byte[] buffer, int off, int bytes, int flags);
    public native int  nioRecvB(int sock, int chan, byte[] buffer, int off, int bytes, int flags);
    public native int  nioMsg  (int sock, int chan, int func, byte[] buffer, int bytes, int flags);
    public native int  nioFile (int sock, String fname, String aname, int flags);

    public static native int swap2   (long src, long dst, int bytes);

    public static native int cvt12to16(long src, long dst, int wcnt);
    public static native int cvt16to12(long src, long dst, int wcnt);

}
