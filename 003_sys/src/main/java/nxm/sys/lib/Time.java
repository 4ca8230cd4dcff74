package nxm.sys.lib;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A time as seconds since 1950-01-01 00:00:00 UTC (J1950), kept as whole plus fractional
 * seconds; also static time helpers. Text form "yyyy:mm:dd::hh:mm:ss.fff".
 */
public class Time {
	/** J1950 seconds at the Unix epoch (7305 days). */
	private static final long J1950_UNIX = 631152000L;

	private double wsec, fsec;

	/** Zero time. */
	public Time() { }

	/**
	 * Normalises so that wsec is whole and 0 <= fsec < 1. set(10.7, 1.5) gives wsec 12 and fsec
	 * 0.2, and set(-0.5, 0) gives -1 and 0.5.
	 */
	private Time set(double w, double f) {
		double fw = Math.floor(f);
		w += fw; f -= fw;
		double ww = Math.floor(w);
		f += w - ww;
		if (f >= 1) { ww += 1; f -= 1; }
		wsec = ww; fsec = f;
		return this;
	}

	public Time fromCurrent() {
		java.time.Instant t = java.time.Instant.now();
		return set(t.getEpochSecond() + J1950_UNIX, t.getNano() * 1e-9);
	}

	public Time fromJ1950(double sec) { return set(sec, 0); }

	public Time fromTime(Time t) { wsec = t.wsec; fsec = t.fsec; return this; }

	/** Sets from "yyyy:mm:dd::hh:mm:ss.fff" (the time part or its tail may be left out) or J1950 seconds. */
	public Time fromString(String s) {
		s = s.trim();
		// Text without ':' is read as J1950 seconds.
		if (s.indexOf(':') < 0) return fromJ1950(Convert.s2d(s));
		int dd = s.indexOf("::");
		String date = dd < 0 ? s : s.substring(0, dd), time = dd < 0 ? "" : s.substring(dd+2);
		String[] d = date.split(":"), t = time.isEmpty() ? new String[0] : time.split(":");
		int year = Integer.parseInt(d[0].trim());
		int mon = d.length > 1 ? Integer.parseInt(d[1].trim()) : 1, day = d.length > 2 ? Integer.parseInt(d[2].trim()) : 1;
		int hh = t.length > 0 ? Integer.parseInt(t[0].trim()) : 0, mm = t.length > 1 ? Integer.parseInt(t[1].trim()) : 0;
		String sec = t.length > 2 ? t[2].trim() : "0";
		int dot = sec.indexOf('.');
		// "12.25" gives ws 12 and fs 0.25, and ".5" gives ws 0 and fs 0.5.
		long ws = Long.parseLong(dot < 0 ? sec : (dot == 0 ? "0" : sec.substring(0, dot)));
		double fs = dot < 0 ? 0 : Double.parseDouble("0" + sec.substring(dot));
		// Year to minute go through LocalDateTime, so an out-of-range value throws
		// DateTimeException. Seconds are added afterwards and may exceed 59.
		long base = LocalDateTime.of(year, mon, day, hh, mm).toEpochSecond(ZoneOffset.UTC) + J1950_UNIX;
		return set(base + ws, fs);
	}

	/**
	 * floor also splits negative values: addSec(-0.25) adds -1 whole and 0.75 fraction.
	 */
	public void addSec(double sec) { set(wsec + Math.floor(sec), fsec + (sec - Math.floor(sec))); }

	/** this minus t in seconds. */
	public double diff(Time t) { return (wsec - t.wsec) + (fsec - t.fsec); }

	public double getWSec() { return wsec; }

	public double getFSec() { return fsec; }

	/** Seconds into the year of this time. */
	public double getYiS() {
		// The year is taken in UTC.
		LocalDateTime d = LocalDateTime.ofEpochSecond((long)wsec - J1950_UNIX, 0, ZoneOffset.UTC);
		long y0 = LocalDateTime.of(d.getYear(), 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC) + J1950_UNIX;
		return (wsec - y0) + fsec;
	}

	public boolean isZero() { return wsec == 0 && fsec == 0; }

	public double toJ1950() { return wsec + fsec; }

	/** Text with n fractional digits: "yyyy:mm:dd::hh:mm:ss.fff". */
	public String toString(int n) {
		long w = (long)wsec;
		String frac = "";
		if (n > 0) {
			// At most 15 digits, so 10^n stays within a long and within the precision of a double.
			n = Math.min(n, 15);
			long scale = (long)Math.pow(10, n), f = Math.round(fsec * scale);
			// A fraction that rounds up to a full second carries over: fsec 0.9999996 with n=6
			// prints the next second with ".000000".
			if (f >= scale) { w++; f -= scale; }
			frac = "." + String.format("%0" + n + "d", f);
		} else if (fsec >= 0.5) w++;
		LocalDateTime d = LocalDateTime.ofEpochSecond(w - J1950_UNIX, 0, ZoneOffset.UTC);
		return String.format("%04d:%02d:%02d::%02d:%02d:%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth(),
				d.getHour(), d.getMinute(), d.getSecond()) + frac;
	}

	@Override
	public String toString() { return toString(6); }

	/** Now in J1950 seconds. */
	public static double current() { return new Time().fromCurrent().toJ1950(); }

	public static void sleep(double sec) {
		// Zero or a negative time returns at once.
		if (sec <= 0) return;
		// Split into milliseconds plus leftover nanoseconds: 0.0025 s is 2 ms and 500000 ns. An
		// interrupt is kept by setting the flag again.
		try { Thread.sleep((long)(sec * 1000), (int)((sec * 1e9) % 1000000)); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** Text of a J1950 time (6 fractional digits). */
	public static String toString(double t) { return new Time().fromJ1950(t).toString(6); }

	/** Text of a J1950 time with the given fractional digits (mode is not used). */
	public static String toString(double t, int mode, int digits) { return new Time().fromJ1950(t).toString(digits); }
}
