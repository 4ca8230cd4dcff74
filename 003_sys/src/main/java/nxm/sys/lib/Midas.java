package nxm.sys.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The context of a shell: messages, results, registry, file names and terminal.
 */
public class Midas {

	/** Root results table with the sub-tables OPT, REG, AUX, ENV and RAM. */
	public Table results = new Table();
	/** Commands and objects registered by name (the same object as results REG). */
	public final RegTable registry = new RegTable();
	/** File names and resources. */
	public final IO io = new IO();
	/** Terminal. */
	public final Terminal terminal = new Terminal();
	/** 1 when commands run in a pipe. */
	public int pipeMode;

	private static List<String> settings;
	private final StringBuilder packed = new StringBuilder();

	public Midas() {
		results.put("OPT", new Table());
		// REG holds the registry object itself, so changes made under either name are seen through
		// both.
		results.put("REG", registry);
		results.put("AUX", new Table());
		results.put("ENV", new Table());
		results.put("RAM", new Table());
		for (String line : getSettings()) {
			// Only lines with a dot before the '=' are kept; "ENV.A = 1" stores "1" as A in the
			// ENV table, with the key upper-cased.
			int eq = line.indexOf('='), dot = line.indexOf('.');
			if (dot > 0 && dot < eq) put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
		}
	}

	/** Stores a dotted settings key, making the sub-tables it names. */
	private void put(String key, String value) {
		Table t = results;
		int dot;
		while ((dot = key.indexOf('.')) > 0) {
			Object o = t.get(key.substring(0, dot));
			// A missing name, or one holding a non-Table value, gets a new Table.
			if (!(o instanceof Table)) t.put(key.substring(0, dot), o = new Table());
			t = (Table) o;
			key = key.substring(dot + 1);
		}
		t.put(key, value);
	}

	/** Reads the settings file once: the nm.settings file, else the class-path nxm/sys/cfg/settings.cnf. */
	private static synchronized List<String> getSettings() {
		// Synchronized and cached, so the lines are read once per JVM and shared by every Midas; a
		// file that does not open leaves the list empty.
		if (settings == null) {
			settings = new ArrayList<String>();
			String name = System.getProperty("nm.settings");
			TextFile tf = new TextFile(null, name != null ? name : "nxm/sys/cfg/settings.cnf");
			if (tf.open(33)) {
				String line;
				while ((line = tf.readProper()) != null) settings.add(line);
				tf.close();
			}
		}
		return settings;
	}

	/** Prints an information message. */
	public void info(String s) {
		println("INFO: " + s);
	}

	/** Prints a warning. */
	public void warning(String s) {
		println("WARNING: " + s);
	}

	/** Signals an error: throws a MidasException. */
	public void error(String s) {
		throw new MidasException(s);
	}

	/** Prints a plain line. */
	public void println(String s) {
		// Flushing first ends any packed line, so output keeps its order.
		flush();
		System.out.println(s);
	}

	/** Prints a paged output line. */
	public void more(String s) {
		println(s);
	}

	/** Packs names into columns of the given width (0 = one per line). */
	public void more(String s, int width) {
		if (width <= 0) { println(s); return; }
		// Starts a new line when the next column would pass 80 characters; width 20 gives 4 names
		// per line.
		if (packed.length() > 0 && packed.length() + width > terminal.getColumns()) flush();
		packed.append(s);
		// Names are padded to width; longer names are not cut.
		for (int i = s.length(); i < width; i++) packed.append(' ');
	}

	/** Paging control: 1 gives a blank line, any code ends a packed line. */
	public void more(int code) {
		flush();
		if (code == 1) System.out.println();
	}

	private void flush() {
		if (packed.length() > 0) {
			// trim drops the padding of the last column.
			System.out.println(packed.toString().trim());
			packed.setLength(0);
		}
	}

	/** Registry of running commands: the results REG table. */
	public static class RegTable extends Table {

		/** @return the command registered under name, or null */
		public Object getCommand(String name, int flags) {
			Object o = get(name);
			return (o instanceof Command) ? o : null;
		}
	}

	/** Terminal of the shell. */
	public class Terminal {
		private int rows = 24;

		public int getColumns() {
			return 80;
		}

		public int getRows() {
			return rows;
		}

		public void setRows(int rows) {
			this.rows = rows;
		}

		/** Paging control: 1 = start (blank line), 9 = end of listing. */
		public void more(int code) {
			// Any code other than 1 becomes 2, which only ends a packed line.
			Midas.this.more(code == 1 ? 1 : 2);
		}

		/** Prints a line. */
		public void writeln(String s) {
			println(s);
		}
	}

	/** File names and resources. */
	public class IO {

		/** @return the resource for a file name or URL */
		public IOResource findResource(String name, int dir, String ext, Table qualTable, boolean quiet) {
			// The extension is added only when the last path element has no dot.
			if (ext != null && ext.length() > 0 && name.indexOf('.', name.lastIndexOf('/') + 1) < 0) name += "." + ext;
			return IOResource.getInstance(Midas.this, 0, name, dir, qualTable);
		}

		/** @return the directory of a named aux area, or null */
		public String getAuxPath(String aux) {
			Object o = results.get("AUX." + aux.toUpperCase());
			if (o == null) return null;
			String s = o.toString();
			int comma = s.indexOf(',');
			// Only the part before the first comma is taken as the directory.
			return comma < 0 ? s : s.substring(0, comma);
		}

		/** @return the bare names of the files in dir matching glob and extension ("" = any) */
		public String[] listFiles(String dir, String glob, String ext) {
			List<String> list = new ArrayList<String>();
			if (dir != null) {
				// A leading lower-case scheme such as "file:" is removed before listing.
				File[] files = new File(dir.replaceFirst("^[a-z]+:", "")).listFiles();
				// The glob becomes a regex that must match the whole name: "a?c*" becomes "a.c.*".
				String re = glob.replace(".", "\\.").replace("?", ".").replace("*", ".*");
				if (ext != null && ext.length() > 0) re += "\\." + ext;
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isFile() && files[i].getName().matches(re)) list.add(files[i].getName());
				}
			}
			return list.toArray(new String[0]);
		}

		/** @return the path of the file NAME.EXT of kind TYPE in option tree opt, e.g. nxm/user/cfg/commands.cnf */
		public String name(String type, String name, String ext, String opt) {
			// The whole path is lower-cased, name included.
			return ("nxm/" + opt + "/" + type + "/" + name + "." + ext).toLowerCase();
		}
	}
}
