package nxm.sys.intr;

import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Time;

/** Utility to handle registry queries and manipulate Commands in the Registry.
 */
public class Registry extends Intrinsic {

  /**
   * func and p1 are upper-cased on read, so registry names are looked up in upper case.
   */
  String func;                     // The function to perform
  String p1;                       // The first parameter (Command name)
  String p2;                       // The second parameter (timeout or copy target)
  boolean all;                     // List full if set

  /** Interface for Registry actions.
   */
  @Override
  public int process() {

    func  = MA.getU("FUNC");
    p1    = MA.getU("P1");
    p2    = MA.getU("P2");
    all   = MA.getState("/ALL");

    if (func.equals("SHOW")) {
      if (p1.length() == 0) {       // List for complete registry
        Results.listSingleResult(M,M.results,"REG",0,all);
      } else {
        Object cmd = M.results.get("REG."+p1);
        if (cmd == null) {
           M.warning ( "REGISTRY: "+p1+" not found." );
        } else if (cmd instanceof Macro) {
          // A macro's own registry is listed in full, whatever /ALL says.
          Results.listMultipleResult(M,((Macro) cmd).getRegistry(),"*",0,true);
        } else {
          Results.listSingleResult(M,M.results,"REG."+p1,0,all);
        }
      }

    } else if (func.equals("SET")) {
        M.warning ( func+" function: not yet CODED" );
    } else if (func.equals("GET")) {
        M.warning ( func+" function: not yet CODED" );
    } else if (func.equals("START") || func.equals("STOP") ||
               func.equals("RUN")   || func.equals("PAUSE") ||
               func.equals("FINISH")|| func.equals("ABORT") ) {

       Command cmd = (Command) M.registry.getCommand(p1,0);
       // Processing ends here if the command is not in the registry.
       if (cmd == null) { M.error("Command "+p1+" not found in registry"); return 9; }
       cmd.setState(func);
       // /TIMEOUT overrides P2, and the default wait is 5 seconds.
       double timeout = MA.getD("/TIMEOUT",MA.getD("P2",5));

// Wait for the command to reach the requested state

       if (func.equals("FINISH") || func.equals("ABORT")) {
         // Polls every 0.1 s until state 4 is reached or the timeout runs out; other functions do
         // not wait at all.
         while ( timeout >= 0 && cmd.state != 4) {
           Time.sleep(.1);
           timeout -= .1;
         }
       }
       if (func.equals("START") || func.equals("RUN") ) {
         while ( timeout >= 0 && cmd.state != 2) {
           Time.sleep(.1);
           timeout -= .1;
         }
       }
       // A negative remaining time means the wait loop ran out before the command reached the
       // requested state.
       if (timeout < 0)  M.warning ("Command "+p1+" to "+func+" timed out");

    } else if (func.equals("WAIT") ) {
      Command cmd = (Command) M.registry.getCommand(p1,0);
      if (cmd == null) { M.error("Command "+p1+" not found in registry"); return 9; }
      double timeout = MA.getD("/TIMEOUT",MA.getD("P2",5));
      // Waits while state is 0 or 1, meaning until the command moves past those states.
      while (  timeout >= 0 && (cmd.state == 0 ||
               cmd.state == 1) ) {
        Time.sleep(.1);
        timeout -= .1;
       }
       if (timeout < 0)  M.warning ("Command "+p1+" to "+func+" timed out");
    } else if ( func.startsWith("COPY") ) {
      // Any function beginning with COPY stores the same entry object under the p2 name as well;
      // it is not copied.
      Object entry = M.registry.get(p1);
      if (entry == null) { M.error("Object not in registry"); }
      else {
        M.registry.put(p2,entry);
      }
    } else {
       M.warning ("Unsupported function: "+func);
    }
    return 9;
    }
}
