package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The shell: "./nm CMD ARGS" runs one command line and exits with 0 when it finished (status 9),
 * else 1; "./nm" alone prompts and runs each line until end of input or EXIT.
 * Commands are found through the commands files of the option path ICE,DSP,SYS.
 */
public class Shell {

	/** OS tag, e.g. "linamd64". */
	public static String ostag = System.getProperty("os.name").toLowerCase().replaceAll("\\s", "").substring(0, 3) + System.getProperty("os.arch");

	private static final String PATH = "ICE,DSP,SYS";
	private static final int ERROR = -9;
	private static final InheritableThreadLocal<Midas> CONTEXT = new InheritableThreadLocal<Midas>();

	public static void main(String[] args) throws IOException {
		Midas M = new Midas();
		CONTEXT.set(M);
		if (args.length > 0) {
			StringBuilder line = new StringBuilder();
			// Arguments that contain whitespace are quoted again so that Args reads each one as a
			// single token.
			for (String a : args) line.append(line.length() > 0 ? " " : "").append(a.matches(".*\\s.*") ? "\"" + a + "\"" : a);
			// In one-shot mode the process exits here and the prompt loop below never runs.
			System.exit(execute(M, line.toString()) == 9 ? 0 : 1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (true) {
			System.out.print("nM> ");
			System.out.flush();
			if ((line = in.readLine()) == null || line.trim().equalsIgnoreCase("EXIT")) break;
			execute(M, line);
		}
		System.exit(0);
	}

	/**
	 * Runs one command line in context M: an intrinsic's process() once, a primitive's whole life
	 * cycle (in the background with /BG, registered under /ID=NAME or its command name).
	 * @return the final status: 9 finished (at once for /BG), -9 error
	 */
	public static int execute(Midas M, String line) {
		line = line.trim();
		// A blank line, or a line starting with "!", is a comment and counts as finished.
		if (line.length() == 0 || line.startsWith("!")) return 9;
		CONTEXT.set(M);
		try {
			Args a = parseCommand(M, line);
			final Command c = loadCommand(M, a);
			c.verbose = a.getState("/VERBOSE");
			// An intrinsic runs process() once and returns its status; it gets no checkin, open or
			// close.
			if (!(c instanceof Primitive)) return c.process();
			final Primitive p = (Primitive) c;
			if (!a.getState("/BG")) return run(M, p);
			// Registered before the thread starts, so the name can be looked up as soon as execute
			// returns.
			M.registry.put(a.getU("/ID", a.getName()), p);
			new MidasThread(M, new Runnable() {
				public void run() {
					Shell.run(p.M, p);
				}
			}).start();
			return 9;
		} catch (Exception | LinkageError e) {
			System.out.println("ERROR: " + (e instanceof MidasException ? e.getMessage() : e.toString()));
			return ERROR;
		}
	}

	/** Runs the life cycle of a primitive on the current thread. */
	private static int run(Midas M, Primitive p) {
		CONTEXT.set(M);
		// Recorded here so that thisIsMe is true only on the thread that runs the life cycle.
		p.thread = Thread.currentThread();
		int stat = ERROR;
		boolean opened = false;
		try {
			p.checkin(M);
			stat = p.open();
			// Set only after open returns normally, so the finally block closes only a primitive
			// that opened.
			opened = true;
			p.state = 2;
			// If open returns 9, processing is skipped and the primitive is closed straight away.
			while (stat != 9) {
				p.deliver();
				String rq = p.request;
				p.request = null;
				if (rq != null) {
					// FINISH and ABORT both leave the loop as a normal finish with status 9.
					if (rq.equals("FINISH") || rq.equals("ABORT")) break;
					// Any other request, such as START, RUN or an unknown word, resumes
					// processing.
					p.state = (rq.equals("PAUSE") || rq.equals("STOP")) ? 3 : 2;
				}
				// State 7 reopens the primitive: it is closed, opened again, and processing
				// resumes unless open returns 9.
				if (p.state == 7) {
					p.close();
					stat = p.open();
					p.state = 2;
				} else if (p.state == 3) {
					Time.sleep(p.pollTime);
				} else {
					stat = p.process();
					// After status -1 or 12 the loop waits pollTime before the next call. Any
					// other status except 9 calls process again at once.
					if (stat == -1 || stat == 12) Time.sleep(p.pollTime);
				}
			}
			// Reached both after process returns 9 and after a FINISH or ABORT request.
			stat = 9;
		} catch (Exception | LinkageError e) {
			System.out.println("ERROR: " + (e instanceof MidasException ? e.getMessage() : e.toString()));
			stat = ERROR;
		} finally {
			try {
				if (opened) p.close();
			} catch (Exception e) {
				System.out.println("ERROR: " + e);
				stat = ERROR;
			}
			// State 4 is set on every exit, with or without an error.
			p.state = 4;
		}
		return stat;
	}

	/** @return the Args of a command line */
	public static Args parseCommand(Midas M, String line) {
		return new Args(M, line);
	}

	/**
	 * Finds a command through the commands files (the full name, or an abbreviation down to the
	 * '*' of its entry) and makes it, without running it. Support I loads nxm.&lt;opt&gt;.intr.&lt;Name&gt;,
	 * P loads nxm.&lt;opt&gt;.prim.&lt;name&gt;.
	 */
	public static Command loadCommand(Midas M, Args MA) {
		String name = MA.getName();
		CommandLine cl = new CommandLine(name, PATH);
		// When the name has no exact entry, it is tried as an abbreviation of one.
		if (cl.getRawName() == null) cl = new CommandLine(fullName(M, name), PATH);
		if (cl.getRawName() == null) M.error("Unknown command: " + name);
		String opt = cl.getOption().toLowerCase(), cmd = cl.getName();
		char support = cl.getSupport().charAt(0);
		String cname;
		// Intrinsic class names are capitalised and primitive class names are all lower case.
		// Command STATUS in option ICE gives nxm.ice.intr.Status or nxm.ice.prim.status.
		if (support == 'I') cname = "nxm." + opt + ".intr." + cmd.charAt(0) + cmd.substring(1).toLowerCase();
		else if (support == 'P') cname = "nxm." + opt + ".prim." + cmd.toLowerCase();
		else throw new MidasException("Command " + cmd + " has unsupported support " + support);
		Command c = (Command) getInstanceForClassName(cname);
		MA.option = cl.getOption();
		MA.setDefaults(cl.getDefaults());
		c.M = M;
		c.MA = MA;
		c.MR = M.results;
		c.support = support;
		return c;
	}

	/** @return the full name of the first commands-file entry that name abbreviates, or name */
	private static String fullName(Midas M, String name) {
		for (String opt : PATH.split(",")) {
			TextFile tf = new TextFile(M, M.io.name("CFG", "COMMANDS", "CNF", opt));
			// 33 is read plus quiet, so an option without a commands file is skipped.
			if (!tf.open(33)) continue;
			String line, found = null;
			while (found == null && (line = tf.read()) != null) {
				String raw = CommandLine.parseRawName(line);
				int star = raw.indexOf('*');
				String full = raw.replace("*", "");
				// The name must reach at least the '*' position. Entry "CON*VERT" has star 3, so
				// "CON" and "CONV" give CONVERT but "CO" does not. Entries without a '*', or
				// starting with one, are never abbreviated. The first match along ICE, DSP, SYS
				// wins.
				if (star > 0 && name.length() >= star && full.startsWith(name)) found = full;
			}
			tf.close();
			if (found != null) return found;
		}
		return name;
	}

	/** @return a new instance of the named class (no-argument constructor) */
	public static Object getInstanceForClassName(String name) {
		try {
			return Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			// A MidasException thrown by the constructor arrives wrapped by reflection and is
			// rethrown as itself.
			if (e.getCause() instanceof MidasException) throw (MidasException) e.getCause();
			throw new MidasException("Cannot make an instance of class " + name + ": " + e);
		}
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/** @return the current Midas context (of this MidasThread or thread, else a new one) */
	public static Midas getMidasContext() {
		if (Thread.currentThread() instanceof MidasThread) return ((MidasThread) Thread.currentThread()).M;
		Midas M = CONTEXT.get();
		// A thread that is neither a MidasThread nor has a context gets a new Midas, kept for its
		// later calls.
		if (M == null) CONTEXT.set(M = new Midas());
		return M;
	}

	/** @return the install root (the current directory), ending with a separator */
	public static String getNmRoot() {
		return System.getProperty("user.dir") + File.separator;
	}

	/** @return true when the bits of mask are set in ENV.PRIV */
	public static boolean getPriv(int mask) {
		Object o = getMidasContext().results.get("ENV.PRIV");
		int priv = 0;
		try {
			// Integer.decode also accepts hex such as "0x6". Unparsable text counts as 0. With
			// ENV.PRIV=6, mask 2 gives true and mask 3 gives false.
			priv = (o == null) ? 0 : Integer.decode(o.toString().trim());
		} catch (NumberFormatException e) {
		}
		return (priv & mask) == mask;
	}

	public static String getProperty(String name) {
		return System.getProperty(name);
	}

	/** Loads the JNI library of a class (named after its simple name); false when absent. */
	public static boolean loadLibrary(String className) {
		// "a.b.Foo$Bar" loads the library "Foo_Bar".
		String lib = className.substring(className.lastIndexOf('.') + 1).replace('$', '_');
		return loadLibrary(null, null, lib);
	}

	/** Loads a JNI library by name; false (never an exception) when absent. */
	public static boolean loadLibrary(String opt, String subdir, String name) {
		try {
			System.loadLibrary(name);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static void warning(String s) {
		getMidasContext().warning(s);
	}

	public static void writeln(String s) {
		System.out.println(s);
	}
}
