package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/** Removes Labeled entries in a Table.
 */
public class Remove extends Intrinsic {

  /** Tagged Table of those Tables that may not be removed
   */
  final public static Table Protected_Results_Table
    = new Table("{1=OPT,2=REG,3=AUX,4=ENV,5=RAM}");

  /** Interface to removal of Labeled results.
   * 
   * @return the process status
   */
  @Override
  public int process() {

    boolean force = MA.getState("/FORCE");
    // /FORCE passes 16 as the option to Table.remove; this applies only to non-wildcard labels.
    int removeOption = force ? 16 : 0;
    verbose = MA.getState("/VERBOSE",false);

    Table rt = MR;
    // If both /PARENT and /GLOBAL are given, /GLOBAL wins because it is checked last.
    if (MA.getState("/PARENT")) rt = MR.getPrevious();
    if (MA.getState("/GLOBAL")) rt = MR.getRoot();

    for (int i=1; i<=MA.numberOf(); i++) {
      String label = MA.getU(i);
      // Wildcard labels remove every matching key in the chosen table, skipping the protected
      // top-level names.
      if (StringUtil.isWildcardString(label)) {
          Table.Iterator ti = rt.iterator();
          while (ti.getNext()) {
          String key = (String)ti.key;
          if (StringUtil.isWildcardMatch(label,key)) {
            if (isProtected(key)) {
              if (verbose) {   // if verbose, say what you are removing!
                M.println(key + " is protected ");
              } 
            } else {
              if (verbose) M.println("removing " + key);
              rt.remove(key);
            }
     }   }   }
     else {
       if (isProtected(label)) {
          if (verbose) {   // if verbose, say what you are removing!
               M.println(label + " is protected ");
          }
       } else {
         if (verbose) M.println("removing "+ label);
         rt.remove(label,removeOption);
       }
    }   }
    return 9;
   }

    /** Test if a result is protected
     * @param label
     * @return true if {@code label} is protected
     */
    private static boolean isProtected(String label) {
    // Compares against the table values OPT, REG, AUX, ENV and RAM using exact upper-case
    // equality; labels are upper-cased when read.
    boolean isProtected = false;
    Table tab = Protected_Results_Table;
    Table.Iterator ti = tab.iterator();
    while(ti.getNext()){
        String protectedLabel = ti.value.toString(); 
        if (protectedLabel.equals(label)) {
             isProtected = true;
             break;
        }
     }
     return isProtected;
} }
