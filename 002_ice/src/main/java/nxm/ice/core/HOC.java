/*
 * Registers a Java core that passes set and get straight to Core and opens with no setup, plus
 * CPU, VHS and ICE variants that only declare a native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Data;

public class HOC extends CoreFactory {
  public static class JVM extends Core {
    public int set(String key, Data value) {
      return super.set(key, value);
    }
    public Data get(String key, byte type) { 
      return super.get(key, type);
    }
    public int open() { return 0; }
  }
  public static class CPU extends CoreNative { public native long alloc(); }
  public static class VHS extends CoreNative { public native long alloc(); }
  public static class ICE extends CoreNative { public native long alloc(); }
}
