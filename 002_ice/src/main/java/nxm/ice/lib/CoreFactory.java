package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

/**
 * CoreFactory for ICE/HPC cores. Selects core implementation (JVM vs ICE HW)
 * and allocates worker objects implementing the Core class.
 *
 * Usage: Core core = CoreFactory.getCore(keys, args); where keys is the name
 * of the core class, optionally followed by ";" and the core option package,
 * and args is a nxm.sys.lib.Args object.
 *
 * The /CORE option selects core implementation choices including JVM and ICE
 * hardware, and /COREOPT specifies which core package to load.
 */
public class CoreFactory {

    //--- core factory --------------------------------------------------------
    public static final String factoryList = "JVM,CPU,PHI,GPU,MLS,VHS,ICE";

    // allocation types
    public static final int JVM = 0;
    public static final int CPU = 1; 	// CPU-based MAX-compile/exec
    public static final int PHI = 2;    // PHI-based MAX-compile/exec
    public static final int GPU = 3;    // GPU-based MAX-compile/exec
    public static final int MLS = 4;    // MLSTREAM-based MAX-compile/exec
    public static final int VHS = 5;	// VHS-based MAX-compile/exec
    public static final int ICE = 6;	// PCIe-based ICE-PES execution

    //--- stream/buffer factory -----------------------------------------------
    // i/o data types
    public static final int ARRAY = 0;
    public static final int STREAM = 1;
    public static final int BUFFER = 2;
    public static final int BUFSTR = 3; // both buffer and stream
    public static final int PACKET = 4; // PCIe user-mapped packets

    //--- provider stream options ---------------------------------------------
    public static final int FRAW = 0; // raw format
    public static final int FCXI = 8; // enable CXI-mode 512B transfer (also FRAW)
    public static final int FBIT = 2; // sparse-bit-vector I/O (both streams)
    public static final int FAXI = 3; // ASM AXI streaming I/O (both streams)
    public static final int FALL = 4; // AUTO-I/O using info in BUFFER/STREAM objects

    //--- buffer factory ------------------------------------------------------
    // buffer/format/sign/flags combinations
    public static final int BCIO = 0; // buffer, commo-unsigned (in,out)
    public static final int BCI = 1;  // buffer, common-signed (in-only)
    public static final int BCO = 2;  // buffer, commo-signed (out-only)
    public static final int BCIIO = 3; // buffer, iterative, commo-signed (in-only)
    public static final int BCIOO = 4; // buffer, iterative, commo-signed (in-only)
    public static final int BCIIOO = 5; // buffer, iterative, commo-signed (in-only)

    //--- MDevIce configuration constants -------------------------------------
    public static final int VERBOSE = 0x00;

    // Buffer data types (& sign conventions)
    public static final int BC_IO = 0;    // combo,  unsigned in/out
    public static final int BC_I = 1;    // common, unsigned...
    public static final int BC_O = 2;    // common,   signed in,
    public static final int BC_IIO = 3;    // cross,    signed out
    public static final int BC_IOO = 4;    // cross,    signed in,
    public static final int BC_IIOO = 5;    // cross,    unsigned out

    // stream buffer/fixed point formats
    public static final int BF_RAW = 0;	// raw format
    public static final int BF_CXI = 8;	// CXI-mode format
    public static final int BF_BIT = 2;	// 6-bit sparse uint
    public static final int BF_AXI = 3; // 32,64-bit AXI native
    public static final int BF_ALL = 4; // 8,16,32,64-bit AUTO-type selection
    public static String defKeys = null;

    public static Core getCore(String keys, Args args) {
        String config = null;
        String cflags = null;

        //--- get core implementation options ---------------------------------
        String copt = args.option;
        // Only a ";" after the first character splits off a core package, so "NAME;PKG" sets copt
        // to "PKG" while a leading ";" is kept as part of the name.
        int s = keys.indexOf(";");
        if (s > 0) {
            copt = keys.substring(s + 1);
            keys = keys.substring(0, s);
        }

        // /COREOPT takes priority over both the keys suffix and args.option.
        copt = args.getS("/COREOPT", copt);
        // The package name is lower-cased, so copt "ICE" gives "nxm.ice.core".
        String c = "nxm." + copt.toLowerCase() + ".core";

        // ICE (6) stays the type only for /CORE=ICEX; every other /CORE value is looked up in
        // factoryList below.
        int ctype = 6; //ICE native w/6-ICE default
        int coreio = 1; //default for non-ICE cores

        // CORE=ICEX: jvm-based stream i/o (ice i/o optimization via xcompiler)
        if (args.getS("/CORE").equals("ICEX")) {
            coreio = 0; //use JVM for buf/str i/o
        } else // CORE=JVM|CPU|PHI|GPU|MLS|VHS|ICE
        {
            // The index follows factoryList order, so JVM..ICE must keep matching the list
            // positions.
            ctype = args.getSelectionIndex("/CORE", CoreFactory.factoryList, 0, -1);
        }

        // /CORE=VHS with /COREDEV runs on ICE
        if (ctype == VHS) {
            if (args.isPresent("/COREDEV")) {
                ctype = ICE;
            }
        }

        // create configuration options for ICE
        if (ctype == ICE) {
            // The device string has the form NAME[:PMxCOREy or digits][|flags].
            String t = args.getS("/COREDEV", "PIC1AUTO:11");

            // trim suffix and put on cflags
            int m = t.indexOf('|');
            int n = t.indexOf(':');
            // The cflags suffix keeps its leading '|' and is appended unchanged to config later.
            if (m > 0) {
                cflags = t.substring(m);
                t = t.substring(0, m);
            }

            // get PM number and core number
            int p, q;
            // p holds PM*10+CORE, e.g. ":PM2CORE1" gives 20+1=21 and ":11" gives 11.
            p = 11; //default PM1CORE1
            if (n > 0) {
                p = 0;
                String pcore = t.substring(n + 1);
                if (pcore.startsWith("PM")) {
                    p = Convert.s2l(pcore.substring(2, 3)) * 10;
                    pcore = pcore.substring(3);
                }
                if (pcore.startsWith("CORE")) {
                    pcore = pcore.substring(4);
                }
                p += Convert.s2l(pcore);
                // A negative number is mapped above 40, e.g. -1 gives 41, which is PM4 CORE1.
                if (p < 0)
                    p = 40 - p;
                t = t.substring(0, n);
            }
            q = p / 10; // (PM)
            p = p % 10; // (CORE)
            // Odd cores get input side 1 and even cores side 2, e.g. core 1 gives (2%2)+1=1 and
            // core 2 gives (3%2)+1=2.
            int side = ((p + 1) % 2) + 1; // (input core)

            // get MDevIce configuration options
            config = MDevIce.getConfig(args, t);
            // Ports are added only when MDevIce.getConfig has not already set them.
            if (config.indexOf(",IPORT=") < 0) {
                config += (",IPORT=PM0CORE" + side);
            }
            if (config.indexOf(",OPORT=") < 0) {
                config += (",OPORT=PM" + q + "CORE" + p);
            }

            //--- /COREIO=0 -> streamJVM (ICE opt via xcomp)
            config += (",COREIO=" + coreio);

            //--- append any command line options:
            if (cflags != null) {
                config += cflags;
            }
        }

        //--- allocate core instance, set execution options -------------------
        Core core = getCore(c, keys, ctype);

        if (core != null) {
            // /XAB sets flag bit 3 and /XIO sets bit 4; allocNative later passes these flags to
            // the native side.
            if (args.getState("/XAB")) {
                core.halo.flgs |= (1 << 3);
            }
            if (args.getState("/XIO")) {
                core.halo.flgs |= (1 << 4);
            }
        }

        //--- allocate native core (if for CoreNative implementation) ---------
        if (ctype > 0) {
            // Every non-JVM type, including CPU through VHS, gets a native allocation.
            core.allocNative(config);
        }

        return core;
    }

    public static Core getCore(String c, String keys, int core_type) {
        // The class name becomes c.keys$TYPE, where TYPE is the factoryList entry, e.g. type 6
        // gives "...$ICE".
        keys = c + "." + keys + "$" + Parser.get(CoreFactory.factoryList, core_type, -1);
        Core task = (Core) Shell.getInstanceForClassName(keys);
        // allocNative later hands impl to the native config as key 3.
        task.halo.impl = core_type; //accessed by core/task

        return task;
    }

    public static byte getDataType(int core_type) {
        if (core_type == ICE) {
            // ICE and VHS share one data type code; all other core types use 70.
            return 73;
        }
        if (core_type == VHS) {
            return 73;
        }
        return 70; //default type for the other cores
    }

    public static class TypeDef {
        
    }

}
