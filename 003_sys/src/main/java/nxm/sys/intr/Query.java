/*
 * Reports the constructors, methods and fields of a class named on the command line. process turns
 * NAME into a Class in one of three ways: a stored result object, a class name, or a loaded
 * command. It then builds three filter masks from its switches. doQueryClass collects members by
 * reflection, sortNames filters them by mask and name and sorts them, and listInfo either prints
 * them or joins them into one comma list that process stores as a result. When the Docs bit is
 * set, getJavadocs pulls a member's text from the generated API html page and listDocs wraps it.
 * The masks, memberName, listName and listValue are set in process and read later, so process must
 * run first.
 */
package nxm.sys.intr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Keyable;
import nxm.sys.lib.Args;
import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/** Implements various Query functions on the NM Object System Objects.
 */
public class Query extends Intrinsic {

  // Note these strings are used in the parse to validate the mask arguments
  //   and these strings are used in the list function.
  // It is critical that these strings always correspond to the F_xxx fields.
  public static final String filterList =
      "Public,Private,Inherited,Interface,FullSig,Docs";

  /**
   * Each bit sits in the same order as its name in filterList: Public=1, Private=2, Inherited=4,
   * Interface=8, FullSig=16, Docs=32.
   */
  private static int F_NONE      = 0;
  private static int F_PUBLIC    = 1;
  private static int F_PRIVATE   = 2;
  private static int F_INHERIT   = 4;
  private static int F_INTER     = 8;
  private static int F_FULLSIG   = 16;
  private static int F_DOCS      = 32;
  /**
   * F_ALL is 15. It turns on the four visibility and origin filters but leaves FullSig and Docs
   * off, so a JDK 7+ run prints plain names only.
   */
  private static int F_ALL       = 1+2+4+8;

  // Local Data used
  private int    constMask;      // Specifies filter for Constructors
  private int    fieldMask;      // Specifies filter for Fields
  private int    methodMask;     // Specifies filter for Methods
  private int    numRows;        // Use to calculate the screen output size
  /**
   * This field is never set before process reads it, so it starts at zero and zero is the /NC
   * default. It is passed as the width argument to M.more for each name.
   */
  private int    colWidth;       // Column width used when listing names
  /**
   * "*" selects every member, and a trailing star gives a prefix match, as in "GET*". A name
   * containing "(" asks for an exact name with parameter types.
   */
  private String memberName;     // Member name or pattern to match
  /**
   * Result name from /LIST. When it is non-null, listInfo stops printing and accumulates names
   * into listValue instead.
   */
  private String listName;
  /**
   * Comma-joined names gathered across constructors, methods and fields. It stays null if nothing
   * matches.
   */
  private String listValue;

  /** Method does Query the Java Object System. */
  @Override
  public int process() {

    // Reset here so names from an earlier run are not appended to this run's list.
    listValue        = null;
    Class<?> clas    = null;
    Object object    = null;
    
    // compareVersions("1.7.0", running version) <= 0 is taken to mean Java 1.7.0 or later. In that
    // case every mask switch below is ignored.
    boolean jdk7plus = (StringUtil.compareVersions("1.7.0",Shell.getJavaVersion()) <= 0);
    
    // The case-sensitive name is kept for Class.forName and command loading. The upper-cased name
    // is used to look up the results table.
    String csName    = MA.getCS("NAME");
    String resName   = MA.getU("NAME");
    listName         = MA.getU("/LIST",null);                       
    memberName       = MA.getCS("METH");
    boolean all      = MA.getState("/ALL");     

    // On JDK 7+ all three masks become 15, and /MASK, /M, /F, /C, /GETS, /SETS and /FIELDS have no
    // effect.
    if (jdk7plus) {
        methodMask       =  
        constMask        = 
        fieldMask        = F_ALL;
    } else {
        // The default is Public|Inherited = 5. /ALL adds Private and Interface, giving 15.
        int defMask      = F_PUBLIC|F_INHERIT;
        if (all)    defMask   |= F_PRIVATE|F_INTER;
        defMask      = MA.getOptionMask("/MASK",filterList,defMask);
        // A specific member name adds FullSig and Docs. For example, METH=getName without /ALL
        // gives 5|16|32 = 53, so full signatures and javadoc text are shown.
        boolean doMatch = ( MA.isPresent("METH") && !memberName.equals("*") );     
        if (doMatch)   defMask |= F_FULLSIG|F_DOCS;

        methodMask       = defMask;
        constMask        = defMask;
        fieldMask        = defMask;   
        // /GETS narrows the listing to methods whose upper-cased names start with GET by clearing
        // the constructor and field masks. If /SETS is also given it runs afterwards, so its
        // "SET*" replaces "GET*".
        if (MA.getState("/GETS")) {
          memberName        = "GET*";
          constMask  = fieldMask       = F_NONE;
        }
        if (MA.getState("/SETS")) {
            memberName        = "SET*";
            constMask  = fieldMask       = F_NONE;
        }
        // /FIELDS keeps only fields by zeroing the method and constructor masks. listInfo skips
        // any kind whose mask is zero.
        if (MA.getState("/FIELDS")) {
            methodMask = constMask = F_NONE;
        }
        // Per-kind masks are applied last, with the value built above as their default, so /M, /F
        // and /C override every earlier switch.
        methodMask = MA.getOptionMask("/M",filterList,methodMask);
        fieldMask  = MA.getOptionMask("/F",filterList,fieldMask);
        constMask  = MA.getOptionMask("/C",filterList,constMask);    
    }

    if (MA.getState("/DEBUG")) {
      System.out.println("Query Name=" + csName +
                         " matche="+memberName +
                         " MethodMask="+methodMask +
                         " FieldMask="+fieldMask+
                         " all="+all);
    }

    // Resolution order is: an empty name is an error, then an object stored in the results table,
    // then a class name, then a command name.
    if (csName.length() == 0) {
      M.error ("No object specified");
    } else if ( ( object = MR.get(resName) ) != null) {
      clas = object.getClass();
    } else {
      try { 
        // Class.forName needs a fully qualified name, which is why the case-sensitive form is
        // used.
        clas = Class.forName ( csName );
      } catch (Exception e ) {
        // Not a class name, so try to load it as a command
        Args targs = Shell.parseCommand(M,csName);
        // Reached only when the name is not a loadable class. The text is parsed and loaded as a
        // command.
        Command command = Shell.loadCommand(M, targs);

        // For support 'I' or 'P' the command instance itself becomes the object, so doQuery can
        // follow its chain. Any other value falls back to a class lookup.
        switch (command.support) {
        case 'I':
          clas = command.getClass(); 
          object = command;
          break;
        case 'P':
          clas = command.getClass(); 
          object = command;
          break;
         default:
           // getClass tries the bare name first, then java.lang., java.util. and several nxm.sys
           // packages, returning null if none loads.
           clas = getClass(csName);
           break;
        }
      }
    }
    
   // Figure out the limits..
   colWidth  = MA.getL("/NC",colWidth);
   // The default row count comes from the terminal. It is written back only when /NR was given
   // explicitly.
   numRows   = MA.getL("/NR",M.terminal.getRows());  
   if (MA.find("/NR"))  M.terminal.setRows(numRows);
   
   if (clas == null) {
      M.error("Query Object "+csName+" not found");  // Crap out
      return 9;
   
   } else {
      // Yields null for classes outside nxm., and the message then falls back to the generic text.
      String fileName = getJavaDocsFilename(clas.getName().trim());
      if (fileName == null  )
        fileName = "API location.";
      
      M.info("For best viewing, view API in web browser at " + fileName);
      if (jdk7plus)  M.warning("Use of QUERY with JDK 7+ has limited functionality.");
   }

   // The /LIST path queries only the class itself, with no title or chained objects, and stores
   // the comma list under the given result name.
   if (listName != null) {
       doQueryClass(clas,memberName);
       MR.put(listName,listValue);
   } else {
       doQuery(clas,object);
   }
   return 9;
  }
  

    /**
     * Gets the path of the API javadoc file for a class.
     * @param fname The fully qualified class name
     * @return the javadoc file path, or null if the class is not an nxm class
     */
    private String getJavaDocsFilename(String fname) {
        if(fname == null) return null;
        String fileName = fname;
        if (fileName.startsWith("nxm.")) {
            // opt is the segment after "nxm.". For "nxm.sys.lib.Table", opt is "sys", and after
            // the dots become separators the path ends in htdocs/api/sys/nxm/sys/lib/Table.html.
            String opt = fileName.substring(4, fileName.indexOf('.', 4));
            fileName = Shell.getNmRoot() + "htdocs" + File.separator + "api"
                    + File.separator + opt + File.separator + fileName;
            fileName = fileName.replace('.', File.separatorChar) + ".html";
        }else{
            fileName = null;
        }
        return fileName;
    }

    //-----------------------------------------------------------------------------
    
  /** Next Chained object to find the Class */
  public Object nextChainedObject(Object object) {
    // A null return ends the chain walk in doQuery. Only Chainable objects can link further.
    Object nextObject = null;

    //  Check for chaining in case its Objects/Results
    if ( object instanceof Chainable ) {
      nextObject = ( (Chainable) object).getNextLink();
    }
    return nextObject;
  }

  //-----------------------------------------------------------------------------
  // Print out the docs for the Class
  //-----------------------------------------------------------------------------

  /** Do the Actual Query. */
  public void doQuery(Class<?> clas, Object object) {

    // Prints a blank line, then the class and its whole chain through the recursive overload.
    M.terminal.more(1);            // Output a blank line

    doQuery(clas,object,"ClassName");

    M.terminal.more(9);

    }

  /** Do the Actual Query. */
  private void doQuery(Class<?> clas, Object object, String title) {

    // The next link is fetched before printing. The recursion below repeats for each link until
    // nextChainedObject returns null.
    Object nextObj = nextChainedObject(object);

    M.more(title+" -> "+clas.getName());

    // Just a little warning in case you are confused ...
    if ( Keyable.class.isAssignableFrom ( clas ) ) {
        // Keyable classes can route setKey and getKey through their own lookup, so the methods
        // listed may not be the ones those calls reach.
        M.more
      (" *** Class implements Keyable, setKey and getKey may override methods ***");
    }

    doQueryClass(clas,memberName);

    M.more(2);

    // Handle case where object is chained...
    if (nextObj != null) {
      M.more("");
      doQuery(nextObj.getClass(),nextObj,"Chained to Class");
    }
  }

  //-----------------------------------------------------------------------------

    /** Lists the constructors, methods and fields of a class that match a name.
     * @param clazz The class to query
     * @param name A member name, or function signature.
     */
    @SuppressWarnings("unchecked")
    private void doQueryClass(Class<?> clazz, String name) {
        // Each header shows the active option names, decoded from that kind's mask with the same
        // filterList order.
        String constHeader, methodHeader, fieldHeader;
        constHeader   = "Constructors - all declared with options " +
                Parser.mask2s(filterList, constMask);

        methodHeader  = "Methods - all declared with options " +
                Parser.mask2s(filterList, methodMask);

        fieldHeader   = "Fields - all declared with options " +
                Parser.mask2s(filterList, fieldMask);
        List<Constructor<?>> consts = new ArrayList<Constructor<?>>();
        List<Method> methods = new ArrayList<Method>();
        List<Field> fields = new ArrayList<Field>();

        // Any star, such as "*" or "GET*", takes this branch. It gathers public members including
        // inherited ones, then adds the non-public members declared in the class itself.
        // removePublic keeps the declared public members from appearing twice.
        if (name.indexOf("*") >= 0 ) {
            consts.addAll(Arrays.asList(clazz.getConstructors()));
            methods.addAll(Arrays.asList(clazz.getMethods())); // public methods (all inherited)
            fields.addAll(Arrays.asList(clazz.getFields())); // public fields (all inherited)
            consts.addAll((Collection<? extends Constructor<?>>) removePublic(clazz.getDeclaredConstructors()));
            methods.addAll((Collection<? extends Method>) removePublic(clazz.getDeclaredMethods())); 
            fields.addAll((Collection<? extends Field>) removePublic(clazz.getDeclaredFields()));
            String[]        sortedConsts  = sortNames(clazz, consts.toArray(new Member[0]), name, constMask);
            String[]        sortedMethods = sortNames(clazz, methods.toArray(new Member[0]), name, methodMask);
            String[]        sortedFields  = sortNames(clazz, fields.toArray(new Member[0]), name, fieldMask);
            
            listInfo(constHeader,  sortedConsts,  clazz, constMask);
            listInfo(methodHeader, sortedMethods, clazz, methodMask);
            listInfo(fieldHeader,  sortedFields,  clazz, fieldMask);
        } else if (clazz.equals(nxm.sys.lib.Table.class) || clazz.equals(nxm.sys.lib.KeyVector.class)) {
            M.more(" *** Only getKey and setKey can be used ***");
            M.more(2);
        } else if (clazz.isArray()) {
            M.more(" *** Only getSize() and array access methods can be used ***");
            M.more(2);
        } else {
            String key = name.equals("*") ? null : name;
            Class<?>[] types = null;
            Member members[] = KeyObject.findMembers(clazz, key, types, false);
            // Sort out the members into separate list types (methods,constructors,fields)
            for (Member member : members) {
                if (member instanceof Constructor) {
                    consts.add((Constructor) member);
                } else if (member instanceof Method) {
                    methods.add((Method) member);
                } else if (member instanceof Field) {
                    fields.add((Field) member);
                }
            }

            // sortNames filters again by name and mask, so members returned by findMembers can
            // still be excluded here.
            String[]        sortedConsts  = sortNames(clazz, consts.toArray(new Member[0]), name, constMask);
            String[]        sortedMethods = sortNames(clazz, methods.toArray(new Member[0]), name, methodMask);
            String[]        sortedFields  =  sortNames(clazz, fields.toArray(new Member[0]), name, fieldMask);
            listInfo(constHeader,  sortedConsts,  clazz, constMask);
            listInfo(methodHeader, sortedMethods, clazz, methodMask);
            listInfo(fieldHeader,  sortedFields,  clazz, fieldMask);

        } // else

    }   // doQueryClass(-)

    /**
     * Returns the non-public members in their original order, used to complement the public lists
     * from getConstructors, getMethods and getFields.
     */
    private static List<? extends Member> removePublic(Member[] members) {
        List<Member> list = new ArrayList<Member>();
        for (Member member: members) {
            if (!Modifier.isPublic(member.getModifiers())){
                list.add(member);
            }
        }
        return list;
    }
    
    //-----------------------------------------------------------------------------

    /** Lists the names, or appends them to the list value when a list result is requested.
     * @param header
     * @param list
     * @param clazz
     * @param mask
     */
    private void listInfo(String header, String[] list, Class<?> clazz, int mask) {
        // A zero mask means that kind was switched off, for example by /FIELDS, so neither a
        // header nor names are produced.
        if (mask == 0) return;
        if (listName != null) {
            for (int i = 0; i < list.length; i++) {
                // The first name is stored without a comma. Names a and b give "a,b", and later
                // kinds keep appending to the same string.
                if (listValue == null) {
                    listValue = list[i];
                } else {
                    listValue += ","+list[i];
                }
            }
            
        } else {
            M.more(" " + header + " (" + list.length + ") -> ");

            for (int i = 0; i < list.length; i++) {
                // With the Docs bit, each entry is expanded to its javadoc text, with dashed lines
                // between entries. Otherwise one name is printed per line.
                if ((mask & F_DOCS) != 0) {
                    if(i != 0) M.more("----------");
                    String[] javadocs = getJavadocs(list[i], clazz.getName());
                    listDocs(javadocs);
                }else{
                    M.more("  " + list[i], colWidth);
                }
            }
            M.more(2);
        }
    } // private void listInfo(-)

    //-----------------------------------------------------------------------------

    /** Prints the javadoc lines, wrapping long lines to the terminal width.
     * @param javadocs
     */
    @SuppressWarnings("boxing")
    private void listDocs(String[] javadocs) {

        for (int line=0; line<javadocs.length; line++) {
            String text = javadocs[line];
            // The wrap limit is one less than the smaller of 100 and the terminal width. An
            // 80-column terminal gives 79.
            final int max  = Math.min(100,M.terminal.getColumns()) -1;
            int xx = 0;
            while (xx < text.length()) {
                // Text shorter than the limit is printed whole. Emptying it sets xx to 0 and ends
                // the loop.
                if (text.length() < max) {
                    M.more(text);
                    text = "";
                    xx = text.length(); // break
                } else {
                    // The break falls at the last space at or before the limit, and xx counts
                    // pieces already printed. A first piece with no usable space is cut hard at
                    // the limit. A later piece is cut hard too when the only space lies inside its
                    // six-space indent.
                    int index = text.lastIndexOf(' ', max);
                    String indent = "      ";
                    if (xx < 1 && index < 1) {
                        index = max;
                    } else if (xx >= 1 && index < indent.length()) {
                        index = max;
                    }
                    M.more(text.substring(0, index));
                    // The remainder is trimmed and re-indented by six spaces. For example, a
                    // 150-character line with a space at 70 prints 70 characters and then wraps
                    // the other 80 as a new indented piece.
                    text = indent + text.substring(index).trim();
                    xx++;
                }
            }
        }
    } // listDocs(String)

    /** Reads the javadoc text for a member from the API html files.
     * @param methodSig
     * @param clazz
     * @return the javadoc lines
     */
    @SuppressWarnings("boxing")
    private String[] getJavadocs(String methodSig, String clazz) {
        // A signature with no "(" is a field, matched by name alone. For "public void
        // nxm.sys.lib.Foo.bar(int,double[])", params is "int,double[]" and method is "bar".
        methodSig   = methodSig.trim();
        clazz     = clazz.trim();
        boolean isParam = methodSig.indexOf('(') < 0;
        int open          = methodSig.indexOf('(');
        int close         = methodSig.indexOf(')');
        String params     = isParam ? "" : methodSig.substring(open + 1, close);

        String prefix     = isParam ? methodSig : methodSig.substring(0, open);

        int start = 0;
        start = Math.max(0, prefix.lastIndexOf(' '));
        String name = prefix.substring(start);

        int dot = Math.max(0, name.lastIndexOf('.'));
        String method = name.substring(dot + 1);

        // Commas may be followed by spaces and square brackets are escaped, so the regex becomes
        // bar[(]int,\s*double\[\][)].
        String paramsList = params.replaceAll(",", ",\\\\s*").replaceAll(
                "\\[", "\\\\[").replaceAll("\\]", "\\\\]");
        String regex      = method + (isParam ? "" : "[(]" + paramsList + "[)]");

        // The class is taken from the text before the last dot of the signature name. Inherited
        // members are therefore looked up in their declaring class's page, such as
        // nxm.sys.lib.Foo.
        if (dot > 0) {
            if (!clazz.equals(name.trim()))
                clazz = name.substring(0, dot).trim();
        }

        File file = null;
        // Only nxm classes have API pages. For any other class file stays null and the "not found"
        // message is returned.
        if (clazz.startsWith("nxm.")) {
            file = new File(getJavaDocsFilename(clazz));
        }
        if (file != null && file.exists()) {
            try {
                String javadoc = " ";
                BufferedReader input = new BufferedReader(new FileReader(file));

                // Matches an anchor whose name attribute equals the regex, whether it is
                // double-quoted, single-quoted or unquoted, in any letter case.
                Pattern top = Pattern.compile(".*<[Aa]\\s+[Nn][Aa][Mm][Ee]="
                        + "((\"" + regex + "\")|('" + regex + "')|(" + regex
                        + "))\\s*>.*");

                Pattern btm = Pattern.compile(".*<[Hh][Rr]>.*");

                String line = null;
                while ((line = input.readLine()) != null) {
                    if (top.matcher(line).matches()) {
                        // The line just after the anchor is consumed before collecting. line stays
                        // null only if no anchor matched or the anchor was the last line.
                        line = input.readLine();
                        break;
                    }
                }
                if (line == null) {
                    input.close();
                    return new String[] { "  " + methodSig + "\n",
                            "    No Javadoc found" };
                }
                // Text is collected up to the next <hr>. DD, DT and BR tags become newlines, all
                // other tags are removed, and entities are decoded. &amp; is decoded last, so
                // "&amp;lt;" becomes "&lt;" and not "<".
                while ((line = input.readLine()) != null) {
                    if (btm.matcher(line).matches()) {
                        break;
                    }

                    javadoc += line.replaceAll("<[Dd][Dd]>", "\n").
                                    replaceAll("<[Dd][Tt]>", "\n").
                                    replaceAll("<[Bb][Rr]>", "\n").
                                    replaceAll("<[^>]+>", "")     .
                                    replaceAll("&nbsp;", " ")  .
                                    replaceAll("&lt;", "<")    .
                                    replaceAll("&gt;", ">")    .
                                    replaceAll("&amp;", "&")   .
                                    replaceAll("[ \t]+", " ")  + " ";
                }
                input.close();
                // Leading whitespace after each newline is stripped before splitting. Element 0 is
                // the text before the first newline, and the loop leaves it untouched.
                javadoc = javadoc.replaceAll("\n\\s*", "\n");
                String[] jdLines = javadoc.split("\n");
                // Section labels such as "Parameters:" are indented four spaces, and body lines
                // six, so labels stand out.
                for (int i = 1; i < jdLines.length; i++) {
                    jdLines[i] = jdLines[i].trim();
                    if (jdLines[i].startsWith("Parameters:")
                            || jdLines[i].startsWith("Returns:")
                            || jdLines[i].startsWith("Overrides:")
                            || jdLines[i].startsWith("Specified By:")
                            || jdLines[i].startsWith("Deprecated:")
                            || jdLines[i].startsWith("See Also:")
                            || jdLines[i].startsWith("Throws:")
                            || jdLines[i].startsWith("Author:")
                            || jdLines[i].startsWith("Since:")
                            || jdLines[i].startsWith("To Do:")) {
                        jdLines[i] = "    " + jdLines[i];
                    } else {
                        jdLines[i] = "      " + jdLines[i];
                    }
                }

                return jdLines;
            } catch (IOException e) {
                // Read failures give a short two-line message instead of the javadoc text.
                return new String[] { methodSig + "\n",
                        "  Javadoc file not available" };
            }
        } else {
            return new String[] { "  " + methodSig + "\n",
                    "    Javadoc file not found" };
        }
    }
    
    //-----------------------------------------------------------------------------

    /** Gets the names, or full signatures, of the members.
     * @param members
     * @param fullSig
     * @return the names
     */
    private static String[] getNames(Vector<Member> members, boolean fullSig) {

        String[] names = new String[members.size()];

        // Full signatures come from Member.toString, which includes modifiers and the declaring
        // class. Otherwise only the simple name is used.
        if (fullSig) {
          for (int i=0; i<names.length; i++)
            names[i] = members.get(i).toString();
        } else {
          for (int i=0; i<names.length; i++)
            names[i] = members.get(i).getName();
        }

        return names;
    }

    /**
     * Get the Types of a list of parameters to a method.
     * @param argStr
     * @return the parameter types, or null if a type is unknown
     */
    private static Class<?>[] getTypes(String argStr) {
        // Strips surrounding parentheses and splits on commas, so "int, String" becomes the
        // primitive int class and java.lang.String. An empty list gives a zero-length array, and
        // any unknown type gives null after a warning.
        Class<?>[] params = null;
        String args = argStr.trim();
        if (args.startsWith("(") && args.endsWith(")")) {
            args = args.substring(1,args.length()-1);
        }
        String[] pStrArr = args.split(",");
        // Splitting "" yields a single empty element, which this test treats as a no-argument
        // list.
        if (pStrArr.length != 1 || pStrArr[0].trim().length() != 0) {
            params = new Class[pStrArr.length];
            for (int i = 0; i < params.length; i++) {
                params[i] = getClass(pStrArr[i].trim());
                if (params[i] == null) {
                    Shell.warning("Unknown type '"+pStrArr[i]+"'.");
                    
                    params = null;
                    break;
                }
            }
        } else {
            params = new Class[0];
        }
        return params;
    }

    /** Sorts the names
     * @param clazz
     * @param objArray Array of Members
     * @param memberName
     * @param mask Filter Mask
     * @return the sorted names of the matching members
     */
    @SuppressWarnings("boxing")
    private static String[] sortNames(Class<?> clazz, Member[] objArray, String memberName, int mask) {

        ArrayList<String> nameList = new ArrayList<String>();
        // all holds only for exactly "*". A later star cuts the name into a prefix, so "GET*"
        // becomes "GET".
        boolean all    = memberName.equals("*");
        boolean exact  = (memberName.indexOf('(')>=0); // Contains a '('
        boolean fullSig  = ((mask & F_FULLSIG) != 0);

        int istar = memberName.indexOf("*");

        if (istar > 0)  memberName = memberName.substring(0,istar);

        Class<?>[] params = null;

        // For "bar(int)", params becomes [int] and the name becomes "bar". If there is no ")",
        // params stays null and any member named bar matches.
        if (exact) {
          int pStart = memberName.indexOf('(');
          int pEnd   = memberName.indexOf(')');
          if (pEnd > 0) {
            params = getTypes(memberName.substring(pStart+1,pEnd));
          }
          memberName = memberName.substring(0,pStart).trim();
        }

        // Prefix matching ignores case through the upper-cased copy. Exact and field matching use
        // the name as given.
        String memberNameUC = memberName.toUpperCase();
        String memberNameCS = memberName;

        try {
        for (int i = 0; i < objArray.length; i++) {
          Member member = (Member) objArray[i];
          String sig    = member.toString();
          String name   = member.getName();
          int    mods   = member.getModifiers();
          String signame = fullSig ? sig : name;
          // A member declared in an interface counts as Interface rather than Inherited, so the
          // two bits filter separate sets.
          boolean isInherited = (member.getDeclaringClass() != clazz);
          boolean isInterface = isInherited && member.getDeclaringClass().isInterface();
          if(isInterface) isInherited = false;

          // The name is reset after signame is built, so a constructor is displayed under its real
          // name but matched as "<init>".
          if (member instanceof Constructor) {
            name = "<init>"; 
          }

          // Now check modifiers and match all terms to decide whether to add

          if  ( (Modifier.isPrivate(mods) && (mask & F_PRIVATE)   == 0) ||
                (Modifier.isPublic(mods)  && (mask & F_PUBLIC)    == 0) ||
                (isInherited && (mask & F_INHERIT)  == 0) ||
                (isInterface && (mask & F_INTER)     == 0)) {
            // do nothing

          } else if (all)                                                             {
            // Reached only if no set trait is switched off. With mask 5, private and interface
            // members are dropped, while protected and package-private ones pass both visibility
            // tests.
            nameList.add(signame);
            
          } else if (member instanceof Field &&
                     name.equals(memberNameCS)) {
              // Fields match only on their exact, case-sensitive name.
              nameList.add(signame);

          } else if (exact && name.equals(memberNameCS))                                   {
            if (params != null) {
                 Class<?>[] methParams = null;
                if (member instanceof Method) {
                    methParams = ((Method) member).getParameterTypes();
                } else if (member instanceof Constructor) {
                    methParams = ((Constructor) member).getParameterTypes();
                } else {
                    // A non-method, non-constructor member adds its full signature here and stops
                    // the scan of all remaining members.
                    nameList.add(sig);                   // could be field
                    break;
                }
                // Parameter classes are compared in order. "bar(int)" matches bar(int) but not
                // bar(long) or bar(Integer).
                if(methParams.length == params.length) {
                    boolean match = true;
                    for (int j=0; j<params.length; j++) {
                        match = match && params[j].equals(methParams[j]);
                    }
                    if(match) nameList.add(signame);                  
                } 
              
            } else {
                nameList.add(signame);                   // could be field
            }

          } else if (!exact && name.toUpperCase().startsWith(memberNameUC))                    {
            // Prefix match ignoring case, so "get" selects getName as well as GETX.
            nameList.add(signame);

          } else                                                                               {
            //do nothing

          }   // if (mask)

        }   // for
        } catch (IllegalArgumentException e) {
            Shell.warning("Can not load an array of "+objArray.getClass());
        }   // try

    String[] sortedList = nameList.toArray(new String[0]);

    // Sorted in natural string order. With full signatures this groups entries by leading modifier
    // text, for example "private" before "public".
    Arrays.sort(sortedList);

    return sortedList;

  }   // sortNames

  //-----------------------------------------------------------------------------



  /** Get the Class specified by the String.
   * @param str
   * @return the Class corresponding to the String.
   */
  private static Class<?> getClass(String str) {

    // The empty prefix comes first so fully qualified names load directly. The first package that
    // loads the name wins.
    String[] PACKAGE_SEARCH = {"", "java.lang.","java.util.","nxm.sys.inc.","nxm.sys.lib.","nxm.sys.libg.","nxm.sys.libm.","nxm.sys.net."};
    Class<?> clazz = null;

    // Primitive names are mapped directly because Class.forName cannot load them. A match skips
    // the package search.
    if ( str.equals("long")  ) clazz = Long.TYPE;
    if ( str.equals("int")   ) clazz = Integer.TYPE;
    if ( str.equals("short") ) clazz = Short.TYPE;
    if ( str.equals("char")  ) clazz = Character.TYPE;
    if ( str.equals("byte")  ) clazz = Byte.TYPE;
    if ( str.equals("double")) clazz = Double.TYPE;
    if ( str.equals("float") ) clazz = Float.TYPE;
    if ( str.equals("boolean")) clazz = Boolean.TYPE;

    // Load failures are ignored. If no prefix works, null is returned and callers report an
    // unknown type or a missing object.
    for (int i=0; clazz==null && i<PACKAGE_SEARCH.length; i++) {
      try {
        clazz = Class.forName ( PACKAGE_SEARCH[i] + str );
      } catch (Exception e) {
        // do nothing.
        }
     }
     return clazz;
  }


}
