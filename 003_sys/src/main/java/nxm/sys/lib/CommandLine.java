package nxm.sys.lib;

/********************************************************************************************
 * Utilities for parsing, create, and managing various forms of CommandsFile elements
 * which describe progem commands to Midas.
 **/

public class CommandLine 
{
	/**
	 * These stay null until set. setName ignores null, so when no commands file has the command,
	 * RawCommandName stays null and getCommandLine returns "".
	 */
	private String RawCommandName = null, 
			CommandOption = null,
			CommandSupport = null,
			CommandNargsString = null,
			CommandDefaults = null;

	/** Option string. **/
	public static final String DEFAULT_OPTION = "USER";
	/** Support string. **/
	public static final String DEFAULT_SUPPORT = "M";
	/** Support string. **/
	public static final String VALID_SUPPORTS = "IPMHDOU";
	
	/** Support strings indicating all possible supports. **/
	public static final String ALL_SUPPORTS = VALID_SUPPORTS+"%";
	
	/**
	 * Only read by debug(), which prints parseDefaults tracing to standard output.
	 */
	private static boolean Debug = false;
	
	/********************************************************************************************
	* Class Constructor which extract all necessary information from a commands file line.
	* The provided name may contain an asterisk indicating the minimum
	* allowed abbreviation.  The command line
	* should define keyword defaults as "key=defval".
	* This information  is entered in the constructor. 
	* 
	* @param name The command name (<b>excluding</b> arglist, which is extracted
	* 	from the commandsFull file.
	* @param path An option string (e.g., "USER,DFLT,MAID"). This
	* 	determines which commands files are accessed as well as the current sequence.  The first
	*	match is used.  If not found, nothing is set.
	**/
	public CommandLine (String name, String path)
	{
		// extract all relevant data from the command commands.cnf file or the input
		// arguments
	
		setAllFromFile (name, path);
	}	
	
	/********************************************************************************************
	* Class Constructor which extract all necessary information from a commands file line.
	* The provided name may contain an asterisk indicating the minimum
	* allowed abbreviation.  The command line
	* should define keyword defaults as "key=defval".
	* This information  is entered in the constructor. 
	* 
	* @param cmdline A commands file line describing the command.
	**/
	public CommandLine (String cmdline)
	{
		// extract all relevant data from the commands file line
	
		this (parseRawName(cmdline), 
				null, 
				parseSupport(cmdline), 
				parseNargsString(cmdline), 
				parseDefaults(cmdline));
	}	
	
	/********************************************************************************************
	 * Initialization with an integer nargs.  Otherwise see constructor with the {@link #CommandLine(String, String, String, String, String) 
	 * same signature but which takes a String nargs}.
	 * 
	 * @see #CommandLine(String, String, String, String, String)
	 */
	
	public CommandLine (String cmdName, String opt, String support, int nargs, String defaults)
	{
		// Goes through the String form so an int nargs is normalized the same way, e.g. 3 becomes
		// "3".
		this (cmdName, opt, support, String.valueOf(nargs), defaults);
	}
	
	/********************************************************************************************
	 * Initialization with all required elements of data.  The number of arguments at the 
	 * interpreter level is controlled by the parameter nargs.
	 * Note that the nargs argument should contain the NumberOfArguments and possibly a "+"
	 * indicating that there may be additional same-type arguments allowed.
	 * (see other initialization with an integer nargs_int).
	 * 
	 * @param cmdName Fully qualified command or the empty string ""
	 * @param opt The Commands.cnf file option.  Use null only if creating a valid CommandLine
	 * for a specific command.
	 * @param support A string of {@link #ALL_SUPPORTS} characters
	 * @param sargs A strung which represents an integer number of arguments and/or arg =repeat
	 * @param defaults The default values for the arguments.
	 * 
	 * @see #CommandLine(String, String, String, int, String) 
	 */
	
	public CommandLine (String cmdName, String opt, String support, String sargs, String defaults)
	{
		// setName upper-cases the name. setNargsString normalizes, so "03+" is stored as "3+", and
		// null or "abc" as "0".
		setName (cmdName);
		setOption (opt);
		setSupport (support);
		setNargsString (sargs);
		setDefaults (defaults);
	}	
	
	/********************************************************************************************
	* Return the full command name. This is the command name without special characters.
	**/
	public String getName()
	{
		// return the full command name without minimum abbreviation info

		String cmdName = RawCommandName;
		
		if (cmdName != null)
		{
			int lstar = cmdName.indexOf("*");
			
			// Only the first star is removed, and only when it is past position 0. For example,
			// "CLI*ENT" gives "CLIENT", while "*ABC" is returned unchanged.
			if (lstar > 0)
			{
				cmdName = cmdName.substring(0,lstar)+cmdName.substring(lstar+1);
			}
		}
		
		return cmdName;
	}
	
	/********************************************************************************************
	 * Return the command name, fully contracted when possible.  This differs from {@link #getRawName()}
	 * which indicates that a user-supplied abbreviation is valid.
	 * 
	 * @return The command name up to the minimum abbreviation marker.
	 */
	
	public String getAbbrevName()
	{
		// return the command name with minimum abbreviation info
		String cmdName = RawCommandName;
		
		// Needs a name to have been set. For example, "CLI*ENT" gives "CLI", and a name without a
		// star is returned whole.
		int lstar = cmdName.indexOf("*");
		
		if (lstar > 0)
		{
			cmdName = cmdName.substring(0,lstar);
		}
		
		return cmdName;
	}
	
	/********************************************************************************************
	* Return the raw command name. This is the command name which may include special characters.
	**/	
	public String getRawName()
	{
		// return the full command name with minimum abbreviation info

		return RawCommandName;
	}
		
	/********************************************************************************************
	* Return the command support string.
	**/	
	public String getSupport(){return CommandSupport;}
	
	/********************************************************************************************
	 * Return the  nargsString, which specifies number of arguments and possible repeats.
	 * A trailing "+" indicates that the arguments may repeat.
	 */
	
	public String getNargsString(){return CommandNargsString;}
	
	/********************************************************************************************
	* Return the number of arguments.  If nargsString indicates a "+", then this counts as
	* 1 argument, but the actual arglist for this can hold more.
	**/	
	public int getNargs(){return nargsStringToInt (CommandNargsString);}

	/********************************************************************************************
	* Return the default string.
	**/	
	public String getDefaults(){return CommandDefaults;}
	
	/********************************************************************************************
	 * Return the default string for the indicated element (starting with 1)
	 * 
	 * @param defnum Number of the default, starting with 1
	 * @return The default, or null if no such default.
	 **/	
	public String getDefault(int defnum)
	{
		String defstr = null;
		
		if (CommandDefaults != null)
		{
			// The defaults are parsed again on every call and nothing is cached. Elements are
			// numbered from 1.
			Parser defParser = new Parser (CommandDefaults);
			
			defParser.clean();
			
			defstr = defParser.get (defnum);		
		}
		
		return defstr;
	}
	
	/********************************************************************************************
	* Return the fully reconstructed command line.
	**/
	public String getCommandLine()
	{
		String cmdLine = "";
		
		// Gives "" rather than null when no name has been set.
		if (RawCommandName != null)
		{
			cmdLine = buildCommandLine (RawCommandName, 
					CommandSupport,
					CommandNargsString, 
					CommandDefaults);
		}
		return cmdLine;
	}	

	/********************************************************************************************
	* Return the command option found during initialization/
	**/
	
	public String getOption(){return CommandOption;}	

	/********************************************************************************************
	* Return true if and only if this command file is in the path.
	* 
	* @param path Log_option line.
	**/
	
	public boolean isInCommandsFile (String path)
	{
		// look for a matching command line in the current sequence of files
		
		boolean exists = false;
		
		// Uses the star-free name, and file entries are star-stripped before comparing. The match
		// is case-sensitive and the stored name is upper case, so file entries must be upper case
		// to match.
		if (getCommandLine (getName(), path) != null)
		{exists = true;}
		
		return exists;
	}
	
	/********************************************************************************************
	 * Convert a string representation of possible integers and/or further arglist repeats to an
	 * integer portion:
	 * <ul>
	 * <li>"x" or "x+" => x
	 * <li>null => -1
	 * <li>otherwise => 0
	 * </ul>
	 * 
	 * @see #getNargs nargsStringToInt
	 */
	
	public static int nargsStringToInt (String sargs)
	{
		// parse a command nargs field
	
		int nargs = -1;
		
		// null gives -1. A '+' is cut only when it comes after the first character, so "4+" gives
		// 4, while "+" or "x" fails to parse and gives 0.
		if (sargs != null)
		{
			try
			{
				int index = sargs.indexOf ("+");

				if (index > 0)
				{sargs = sargs.substring (0,index);}

				nargs = Integer.parseInt (sargs);
			}
			catch (NumberFormatException e)
			{
				nargs = 0;
			}
		}
		
		return nargs;
	}

	/********************************************************************************************
	* Return the command support string, the second element of the input line.
	**/
	
	public static String parseSupport (String cmdLine)
	{
		// parse a command support string

		Parser cmdParser = new Parser (cmdLine);
		
		cmdParser.clean();
		
		// Field layout of a commands line: 1 is the name, 2 the support, 3 the nargs, and 4 onward
		// the defaults.
		return cmdParser.get (2);
	}
	
	/********************************************************************************************
	* Return the full command name from the input line, without the abbreviation marker.
	**/
	
	public static String parseName  (String cmdLine)
	{
		// parse a command name

		String name = parseRawName (cmdLine);
		
		// Same star removal as getName, but the name is not upper-cased here.
		int la = name.indexOf("*");
		
		if (la > 0)
		{
			name = name.substring(0,la)+name.substring(la+1);
		}

		return name;
	}

	/********************************************************************************************
	* Return the command raw name.
	**/
	
	public static String parseRawName  (String cmdLine)
	{
		Parser cmdParser = new Parser (cmdLine);

		cmdParser.clean();

		return cmdParser.get (1);
	}

	/********************************************************************************************
	* Return the number of arguments string.  This is 
	* the third element of a commands.cnf command definition line.
	**/
	
	public static String parseNargsString (String cmdLine)
	{
		Parser cmdParser = new Parser (cmdLine);

		cmdParser.clean();

		return cmdParser.get (3);
	}
	
	/********************************************************************************************
	 * Return a keyword=defval string, either in the form of say "{@literal key,defval,key,defval...}"
	 * or as positional args "defval1,defval2...".  Args not to be defaulted should be present
	 * as ","
	 */
	
	public static String parseDefaults (String cmdLine)
	{
		Parser cmdParser = new Parser (cmdLine);

		cmdParser.clean();
		
		// Defaults are collected only when nargs > 0. A missing, zero or unparsable nargs field
		// gives "".
		int nargs = getNargs (cmdLine);

		// create the defaults string
		
		String defaultsString = "";
		
		if (nargs > 0)
		{
			String val = cmdParser.get (4);
			
			// A missing first default becomes a placeholder; an empty field stays empty, giving one
			// ',' so later defaults keep their positions.
			if (val == null || val == " ") 
			{val = ",";}
			
			defaultsString = val + ",";
			
			// Takes every field from 5 to the last, whatever nargs says. With fields "CMD M 2 A
			// B", the result is "A,B,".
			for (int i=2; i<=cmdParser.elements()-3; i++)
			{
				val = cmdParser.get(i+3);

				if (val == null || val == " ") 
				{val = ",";}
				
				defaultsString = defaultsString + val + ",";
			}
		}
		
		debug ("parseDefaults; returning "+defaultsString);
		
		return defaultsString;
	}
	
	/********************************************************************************************
	* Set the full command name.
	**/
	
	public void setName (String name)
	{
		if (name != null)
		{
			// Names are always stored upper case, which file lookups depend on.
			this.RawCommandName = name.toUpperCase();
		}
	} 

	/*****************************************************/
	/**
	* Set the abbreviated command name if it matches the command name.  There is no 
	* check of the form "ABB*BA". The command length should be 15 characters or less although 
	* no specific checks are made.
	* 
	* @return True if the abbreviation is valid.
	**/
	
	public boolean  setAbbrevName (String abbrevName)
	{
		String setNameStr = null;  // string to eventually set in case of success
		
		// Needs a name already set and a non-null abbrevName. Example values are given on the
		// right.
		String cmdName = this.getName(); // e.g., CLIENT
		String rawCmdName = this.getRawName(); // e.g., CLI*ENT
		
		// compare with the full command name and also with the star representation        
		
		if (abbrevName.equalsIgnoreCase (rawCmdName))
		{                    
			setNameStr = rawCmdName;                    
		}
		
		else if (abbrevName.equalsIgnoreCase (cmdName))
		{                   
			setNameStr = cmdName;
		}
		
		else
		{
			int lstar = abbrevName.indexOf ("*");
			
			// Text after the star in abbrevName is ignored. For example, "cl*x" against CLIENT
			// gives "CL*IENT".
			if (lstar > 0)
			{
				// abbreviated name has a star entry, compare upto the star
				
				String nameToStar = abbrevName.substring (0,lstar);
				
				// Guards the substring below against a star past the end of the full name.
				if (cmdName.length() >= lstar)
				{
					// we can use the full command name just like the abbreviation 
										
					if (cmdName.substring(0, lstar).equalsIgnoreCase (nameToStar))
					{
						// the abbreviated name is valid
							
						String rawName = cmdName.substring(0,lstar);
						String afterStar = cmdName.substring (lstar);
					 
						// A star at the very end of the full name would mark nothing, so it is not
						// inserted.
						if (afterStar.length() > 0)
						{rawName = rawName + "*" + afterStar;}
						
						setNameStr = rawName;
					}
				}
			}
			
			else				
			{
				// check if the supplied abbreviation matches
				
				int la = abbrevName.length (); 
				
				// An empty abbreviation is rejected. For example, "cli" gives "CLI*ENT", while
				// "client" gives "CLIENT" with no star.
				if (la >0)
				{
					if (cmdName.length() >= la)
					{
						// check if abbreviation matches
						
						final String cmdAbbrev = cmdName.substring(0,la);
						
						if (cmdAbbrev.equalsIgnoreCase (abbrevName))
						{
							// abbreviation is correct.  Insert a star if the abbreviation is less than
							// the full command name
							
							String rawName = cmdName.substring(0,la);
							
							if (!cmdAbbrev.equalsIgnoreCase (cmdName))
							{rawName = rawName + "*" + cmdName.substring(la);}
							
							setNameStr = rawName;
						}
					}
				}
			}
		}
		
		// The name is replaced only on success. Otherwise it is left as it was.
		if (setNameStr != null)
		{this.setName (setNameStr);}

		return (setNameStr != null);
	}

	/********************************************************************************************
	* Set the command line option.
	**/
	
	public void setOption (String opt){this.CommandOption = opt;}
	
	/********************************************************************************************
	* Set the command support
	**/
	
	public void setSupport (String support){this.CommandSupport = support;}
	
	/********************************************************************************************
	 * <p>Handle the "x" and "x+" possibilities for setting nargs.
	 * <p>Convert a string representation of an integer number of arguments and/or further arglist repeats to an
	 * integer representation:
	 * <ul>
	 * <li>x =&gt; (x,"")
	 * <li>x+ =&gt; (x,"+")
	 * <li>otherwise =&gt; (0,"")
	 * </ul>
	 * 
	 */
	
	public void setNargsString (String nargsString)
	{
		
		int nargs = 0;
		String sargs = nargsString;

		int plusIndex = (nargsString != null) ? nargsString.indexOf ("+") : -1;
		
		String moreString = "";
		
		if (sargs != null)
		{
			// Only a '+' after the first character marks repeats. For example, "2+" stays "2+",
			// while "+" becomes "0".
			if (plusIndex > 0)
			{
				sargs = sargs.substring (0,plusIndex);
				moreString = "+";
			}

			try
			{
				nargs = Integer.parseInt (sargs);
			}
			catch (NumberFormatException e)
			{
				nargs = 0;
			}
		}

		// nargs and string set, finish
		
		this.setNargsString (nargs);
		// The suffix is appended after the integer form is stored, so it survives the
		// normalization.
		CommandNargsString += moreString;
	}
	
	private void setNargsString (int nargs)
	{
		// set the nargs string
		
		this.CommandNargsString = Integer.toString (nargs);
	}

	/********************************************************************************************
	 * Set the default string.
	 * @param defaults The values to be associated with each argument, or the empty string
	 * if none are to be defaulted.
	 */
	
	public void setDefaults (String defaults) 
		{CommandDefaults = defaults;}  
	
	/********************************************************************************************
	 * True if and only if <i>in</i> is non-empty and each of its characters is in {@link #VALID_SUPPORTS}
	 * 
	 * @param in
	 * @return
	 */
	
	public static boolean isValidSupport (String in)
	{
		boolean status = true;
		
		if (in == null) status = false;
		else
		{
			int len = in.length();
			
			// An empty string is invalid. '%' is not accepted here even though ALL_SUPPORTS
			// contains it.
			status = len > 0;
			
			// Stops at the first character that is not in VALID_SUPPORTS.
			for (int ii=0; ii<len && status; ii++)
			{
				char ch = in.charAt (ii);
				
				status = VALID_SUPPORTS.indexOf (ch) >= 0;
			}
		}
		
		return status;
	}
	
	/********************************************************************************************
	 * Returns a strings containing all valid support types, if "%" is used to refer to all supports.
	 * 
	 * @return The valid supports as a string of mode/type codes (without commas).
	 */
	
	public static String getValidSupports (){return VALID_SUPPORTS;}
			
	// -----------------------------------------------------------------------------------------
	// PRIVATE METHODS
	// -----------------------------------------------------------------------------------------

	/********************************************************************************************
	 * Create a commands file line.
	 **/
	
	public static String buildCommandLine 
				(String cmdName, String support, String nargsString, String defaults)
	{
		String line = "";
		String tabstr = "";

		// Column layout: the name field is padded to 15 and "support,nargs" to 7, each followed by
		// one space, and then the defaults.
		String cmdNamePad = StringUtil.padRight (cmdName,15) + " ";
		String padString = StringUtil.padRight (support + "," + nargsString,7) + " ";

		line = cmdNamePad + padString + defaults;
		
		return line;
	}
	
	private String getOption (String path){
		// return the option found in the specified path

		return getOption (this.RawCommandName, path);
	}
	
	// ------------------------------------------------------
	// STATIC PRIVATE METHODS
	// ------------------------------------------------------
	
	private static int getNargs (String cmdLine)
	{
		// extract the nargs entry and return nargs
		
		String sargs = parseNargsString (cmdLine);
		
		int nargs = nargsStringToInt (sargs);
		
		return nargs;
	}
	
	/**
	 * Options are tried in path order. The first commands file with a matching entry wins and its
	 * option is returned; otherwise the result is null.
	 */
	private static String getOption (String cmdName, String path)
	{
		// return the option in the input path which contains a matching command entry

		String optionOut = null;
		String cmdLine = null;
		
		Parser pathParser = new Parser (path);

		// check each option in the path for an entry matching cmdName
		
		for (int i=1; i<=pathParser.elements(); i++)
		{
			String opt = pathParser.get(i);

			// get the text file with the commands for this option
			
			Midas M = new Midas();
			
			String fname = M.io.name ("CFG", "COMMANDS", "CNF", opt);

			TextFile textFile = new TextFile (M, fname);

			cmdLine = getCommandLineFromText (cmdName, textFile);

			if (cmdLine != null)
			{
				// the command entry has been found, with the input arguments as well as support 
				// which are specified and the commands file name

				optionOut = opt;
				break;
			}
		}
		
		return optionOut;
	}

	/********************************************************************************************
	 * Returns the first command line from the input path pertaining to the
	 * input cmdName, or null if none is found.
	 */
	
	private static String getCommandLine (String cmdName, String path)
	{
		// return the first found command line in the path.  This will return the first command 
		// line found with a matching name.  If nothing is found, null is returned.

		String cmdLineOut = null;
		String opt;
		
		Parser pathParser = new Parser (path);

		// Same search order as getOption, but this returns the matching line itself.
		for (int i=1; i<=pathParser.elements(); i++)
		{
			opt = pathParser.get(i);

			// get the commands file

			Midas M = new Midas();
			
			String fname = M.io.name ("CFG", "COMMANDS","CNF", opt);

			TextFile textFile = new TextFile (M, fname);

			String cmdLine = getCommandLineFromText (cmdName, textFile);

			if (cmdLine != null)
			{
				cmdLineOut = cmdLine;
				break;
			}
		}

		return cmdLineOut;
	}
	
	/********************************************************************************************
	* Set private data from the specified  option found in the specified path.
	* Options are treated in sequence and the first matching command entry in the first matching
	* commands file is used.
	**/
	
	private void setAllFromFile (String cmdName, String path)
	{
		// cmdName must match the file entry exactly, including case, with the star left out. If no
		// option matches, no field is set.
		Parser pathParser = new Parser (path);
		String opt = null;
		Midas M = new Midas();
		String fname = null;

		String cmdLine = null;

		for (int i=1; i<=pathParser.elements(); i++)
		{
			opt = pathParser.get(i);

			// get the commands file
			
			fname = M.io.name ("CFG", "COMMANDS", "CNF", opt);

			TextFile textFile = new TextFile (M, fname);

			cmdLine = getCommandLineFromText (cmdName, textFile);

			if (cmdLine != null)
			{
				// the command entry has been found, with the input arguments as well as support 
				// which are specified and the commands file name

				setOption (opt);
				// The name is taken from the file entry, so the stored raw name keeps its
				// abbreviation star.
				setName (parseRawName (cmdLine));
				setSupport (parseSupport (cmdLine));
				setNargsString (parseNargsString (cmdLine));
				setDefaults (parseDefaults (cmdLine));
				
				break;
			}
		}
	}

	private static String getCommandLineFromText (String cmdName, TextFile infile)
	{
		// get the commands line from the given text file
		
		boolean done = false;
		String  lineout = null;

		// A null name, or a file that fails to open, gives null. The file is closed only when it
		// was opened.
		if (cmdName != null)
		{
			// attempt to open the file for reading

			if (infile.open (33))
			{
				// read until cmdName found

				while (!done)
				{
					// Reads line by line and stops at the first matching entry.
					final String line = infile.read();

					if (line == null)
					{
						// reached the end of the file
						
						done = true;
					}
					else
					{
						// check if this command entry matches
					
						String curname = parseRawName (line);
						
						int la = curname.indexOf("*");
						
						if (la > 0)
						{
							curname = curname.substring(0,la)+curname.substring(la+1);
						}
						
						if (curname.compareTo (cmdName) == 0)
						{
							// found the chosen  command and option.
							
							lineout = line;
							done = true;
						}
					}
				}
				
				infile.close();
			}
		}
		
		return lineout;
	}
	
	private static void debug (String str)
	{
		if (Debug){System.out.println (str);}
	}
	
}
