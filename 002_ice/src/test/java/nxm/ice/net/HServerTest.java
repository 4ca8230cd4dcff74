/*
 * Runs the webserver primitive through the shell on a temporary directory under the current
 * directory, then checks HArchive, HFile and HServer over HTTP. The tests cover whole and ranged
 * files, data-file slices, export and import, refused paths, and preprocessed pages. One server is
 * started before all tests and told to FINISH after them, and the tests share its port and files.
 */
package nxm.ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nxm.ice.lib.Archiver;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GValue;

/** The web server primitive with HArchive and HFile (JOBS.md section 8), through the shell. */
class HServerTest {

	static Midas M;
	/**
	 * The archive serves paths relative to the current directory, so the tests must not create
	 * this directory under the system temp area.
	 */
	static Path dir;      // under the current directory: HArchive serves relative paths
	static String rel;    // its name as a relative path
	static byte[] ramp;   // ramp.tmp: 512-byte header + 1024 int16
	static int port;
	/**
	 * The client's connect timeout keeps a server that is not running from hanging a test.
	 */
	static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory(Path.of(""), "h9web");
		rel = dir.getFileName().toString();
		ramp = dataFile(1024);
		Files.write(dir.resolve("ramp.tmp"), ramp);
		// The page mixes substitutions (ND, HS.PORT, an unknown name, a GValue) with a FORALL
		// loop, to check each rule in one request.
		Files.writeString(dir.resolve("p.html"), "<html> NMSSPP=ON nd=^{ND} port=^{HS.PORT} x=^{NOSUCH} g=^{GAIN}"
				+ " <!-- FORALL i 10:12 -->[#]<!-- ENDFOR --></html>");
		M = new Midas();
		M.results.put("ND", 2);
		M.results.put("GAIN", new GValue("GAIN", "3", 0));
		port = startServer("WEB", rel + "/p.html");
	}

	@AfterAll
	static void stop() throws IOException {
		// Both servers are finished, then the tree is deleted deepest path first so each directory
		// is empty when its turn comes.
		for (String id : new String[] { "WEB", "WEBJ" }) {
			Object p = M.registry.get(id);
			if (p != null) ((Primitive) p).setState("FINISH");
		}
		try (var s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** Starts the web primitive in the background through the shell on a free port. */
	static int startServer(String id, String page) throws Exception {
		int p;
		// The port is found free, then released for the server to bind. It is only likely to stay
		// free.
		try (ServerSocket ss = new ServerSocket(0)) { p = ss.getLocalPort(); }
		assertEquals(9, Shell.execute(M, "webserver " + p + " PAGE=" + page + " /BG /ID=" + id));
		// The server starts in the background, so the test tries to connect up to 100 times, 50 ms
		// apart, about 5 s in all.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", p)) { return p; } catch (IOException e) { Thread.sleep(50); }
		}
		fail("server did not start");
		return p;
	}

	/** A type-1000 SI file of n samples 0..n-1. */
	static byte[] dataFile(int n) {
		ByteBuffer b = ByteBuffer.allocate(512 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 32 holds the data start (512), offset 40 the data size (2n bytes), offset 48 type
		// 1000 and offset 52 format SI. The slice test reads 32 and 40 back the same way.
		b.put(4, "EEEIEEEI".getBytes()).putDouble(32, 512).putDouble(40, 2 * n).putInt(48, 1000).put(52, "SI".getBytes()).putDouble(264, 1);
		for (int i = 0; i < n; i++) b.putShort(512 + 2 * i, (short) i);
		return b.array();
	}

	static HttpResponse<byte[]> get(int port, String path, String... headers) throws Exception {
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		if (headers.length > 0) r.headers(headers);
		return send(r.build());
	}

	/** Sends and waits at most 10 s for the whole answer. */
	static HttpResponse<byte[]> send(HttpRequest r) throws Exception {
		// sendAsync with a 10 s get bounds the wait for the whole body, which send alone would
		// not.
		return client.sendAsync(r, HttpResponse.BodyHandlers.ofByteArray()).get(10, TimeUnit.SECONDS);
	}

	static String header(HttpResponse<?> r, String name) {
		return r.headers().firstValue(name).orElse(null);
	}

	@Test
	void archiveFileWholeHeadAndRange() throws Exception {
		HttpResponse<byte[]> r = get(port, "/arch/" + rel + "/ramp.tmp");
		assertEquals(200, r.statusCode());
		assertArrayEquals(ramp, r.body());
		HttpResponse<byte[]> h = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/arch/" + rel + "/ramp.tmp"))
				.method("HEAD", HttpRequest.BodyPublishers.noBody()).build());
		// The length is 512 header bytes plus 1024 samples of 2 bytes, 2560 in all.
		assertEquals("2560", header(h, "Content-Length"));
		assertEquals("application/octet-stream", header(h, "Content-Type"));
		r = get(port, "/arch/" + rel + "/ramp.tmp", "Range", "bytes=512-");
		// A range from 512 to the end gives 206 and the bytes from 512 to 2559.
		assertEquals(206, r.statusCode());
		assertEquals("bytes 512-2559/2560", header(r, "Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(ramp, 512, 2560), r.body());
		// handlePipe declares 100 MB and sends less: the reply still ends after the data
		HServer hs = new HServer(null, 0);
		// This server is separate from the shared one, on a free port, with a single source that
		// pipes the data of ramp.
		hs.addSource(new HSource() {
			{ name = "/pipe"; }
			public void handleRequest(String uri, HPage hp) { HFile.handlePipe(new DataFile(M, rel + "/ramp"), hp); }
		});
		try (Socket s = new Socket("127.0.0.1", hs.getPort())) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("GET /pipe HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
			// readAllBytes returns only once the server closes the connection, so the reply must
			// end after the data. Its last 2048 bytes are the 1024 samples.
			byte[] all = s.getInputStream().readAllBytes();
			assertArrayEquals(Arrays.copyOfRange(ramp, 512, 2560), Arrays.copyOfRange(all, all.length - 2048, all.length));
		} finally {
			hs.close();
		}
	}

	@Test
	void dataFileSliceIsServedAttached() throws Exception {
		// elements 100..199 of ramp.tmp, as a self-contained attached file
		HttpResponse<byte[]> r = get(port, "/arch/" + rel + "/ramp(100:199)");
		ByteBuffer b = ByteBuffer.wrap(r.body()).order(ByteOrder.LITTLE_ENDIAN);
		// 100 elements of 2 bytes follow a 512-byte header, 712 bytes in all. Elements 100 to 199
		// lie at ramp bytes 712 to 911.
		assertEquals(712, r.body().length);
		assertEquals(0, b.getInt(12));
		assertEquals(0, b.getInt(28));
		assertEquals(512.0, b.getDouble(32));
		assertEquals(200.0, b.getDouble(40));
		assertArrayEquals(Arrays.copyOfRange(ramp, 712, 912), Arrays.copyOfRange(r.body(), 512, 712));
		// a ranged slice starts at the ranged data position (slip: it restarted at element 0)
		r = get(port, "/arch/" + rel + "/ramp(100:199)", "Range", "bytes=612-");
		assertEquals("bytes 612-711/712", header(r, "Content-Range"));
		// Byte 612 of the slice is 100 bytes into its data, element 150, which is ramp byte 812.
		assertArrayEquals(Arrays.copyOfRange(ramp, 812, 912), r.body());
	}

	@Test
	void exportThenImport() throws Exception {
		DataFile t = new DataFile(M, rel + "/ramp");
		t.open(1);
		Archiver a = new Archiver();
		a.init(null, rel + "/arc", t, 0);
		a.open(0);
		// Two writes of 1024 bytes each go into the archive named arc, which Archiver stores as
		// arc_1.tmp.
		a.write(0, ramp, 512, 1024, 0);
		a.write(0, ramp, 1536, 1024, 0);
		a.close();
		t.close();
		byte[] arc = Files.readAllBytes(dir.resolve("arc_1.tmp"));
		HttpResponse<byte[]> r = get(port, "/arch/Export/" + rel + "/arc");
		assertEquals(200, r.statusCode());
		assertEquals(arc.length, r.body().length);
		assertEquals(512.0, ByteBuffer.wrap(r.body()).order(ByteOrder.LITTLE_ENDIAN).getDouble(32));
		// Only the data after byte 512 is compared byte for byte. Of the header, only the data
		// start at 32 is checked.
		assertArrayEquals(Arrays.copyOfRange(arc, 512, arc.length), Arrays.copyOfRange(r.body(), 512, arc.length));
		byte[] exp = r.body();
		// the import answers with the 512-byte header it declares (slip: it declared the whole size)
		HttpResponse<byte[]> i = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/arch/Import/" + rel + "/imp"))
				.POST(HttpRequest.BodyPublishers.ofByteArray(exp)).build());
		// The import answers with the 512-byte header and writes the whole body to imp_1.tmp.
		assertArrayEquals(Arrays.copyOf(exp, 512), i.body());
		assertArrayEquals(exp, Files.readAllBytes(dir.resolve("imp_1.tmp")));
		// a body shorter than its header says ends the import (it used to loop without end)
		i = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/arch/Import/" + rel + "/imp2"))
				.POST(HttpRequest.BodyPublishers.ofByteArray(Arrays.copyOf(exp, 1000))).build());
		assertEquals(200, i.statusCode());
		// A body of 1000 bytes, shorter than its header says, still gets 200. The server keeps
		// serving, and imp2_1.tmp holds the 1000 bytes that arrived.
		assertEquals(200, get(port, "/arch/" + rel + "/ramp.tmp").statusCode());
		assertEquals(1000, Files.size(dir.resolve("imp2_1.tmp")));
	}

	@Test
	void dotDotAndMissingFileGive404() throws Exception {
		// A path with .., a path that becomes absolute after /arch/, and a missing file all give
		// 404. A URI that no source takes also gets 404 from HServer.handle.
		assertEquals(404, get(port, "/arch/" + rel + "/../" + rel + "/ramp.tmp").statusCode());
		assertEquals(404, get(port, "/arch//etc/hostname").statusCode());
		assertEquals(404, get(port, "/arch/" + rel + "/nosuch.tmp").statusCode());
		assertEquals(404, get(port, "/nosuch").statusCode());
	}

	@Test
	void pageWithServerSidePreprocessing() throws Exception {
		HttpResponse<byte[]> r = get(port, "/p.html");
		assertEquals("text/html", header(r, "Content-Type"));
		assertNotNull(header(r, "Last-Modified"));
		// ^{ND} becomes 2, ^{HS.PORT} the port, an unknown name XXX, and a GValue a span widget.
		// The FORALL body is repeated once for each of 10, 11 and 12.
		assertEquals("<html> NMSSPP=ON nd=2 port=" + port + " x=XXX g=<span id='he1' onmouseover=gvalue('he1','GAIN','3')>3</span>"
				+ " [10][11][12]</html>", new String(r.body()));
		// The page name must match whole, so a longer name that merely starts with it is not
		// served.
		assertEquals(404, get(port, "/p.htmlx").statusCode());
	}

	@Test
	void jnlpPageGetsHostAndPort() throws Exception {
		Files.writeString(dir.resolve("t.jnlp"), "<jnlp codebase=\"http://MYHOST:MYPORT/\"> nd=^ND </jnlp>");
		int p = startServer("WEBJ", rel + "/t.jnlp");
		HttpResponse<byte[]> r = get(p, "/t.jnlp");
		assertEquals("application/x-java-jnlp-file", header(r, "Content-Type"));
		String host = java.net.InetAddress.getLocalHost().getHostName();
		// MYHOST and MYPORT become this machine's host name and the server's port, and ^ND without
		// braces is substituted as well.
		assertEquals("<jnlp codebase=\"http://" + host + ":" + p + "/\"> nd=2 </jnlp>", new String(r.body()));
	}

	@Test
	void rangeRules() throws Exception {
		// a page range gives 206 with Content-Range; a range past the end or a suffix range gives it whole
		HttpResponse<byte[]> r = get(port, "/p.html", "Range", "bytes=7-");
		assertEquals(206, r.statusCode());
		long n = Files.size(dir.resolve("p.html"));
		// A range from byte 7 gives 206, covering 7 to n-1 of the n-byte page.
		assertEquals("bytes 7-" + (n - 1) + "/" + n, header(r, "Content-Range"));
		assertEquals(n - 7, r.body().length);
		assertEquals(200, get(port, "/p.html", "Range", "bytes=" + n + "-").statusCode());
		// A range that starts at the end of the page, or a suffix range, is served whole with 200.
		assertEquals(200, get(port, "/arch/" + rel + "/ramp.tmp", "Range", "bytes=-100").statusCode());
	}

	@Test
	void mimeAndWidgetRules() {
		assertEquals("text/html", HFile.getContentType("HTML", null));
		// Extensions are matched without regard to case. An unknown extension gives the default
		// passed in, here null or d.
		assertEquals("application/x-java-jnlp-file", HFile.getContentType("jnlp", null));
		assertNull(HFile.getContentType("xyz", null));
		assertEquals("d", HFile.getContentType("xyz", "d"));
		// The index passed in names the span he1 or he2. With flags 8 the value gives a gnoedit
		// span. The menu's choices are listed after an escaped Enter entry, with the current value
		// last.
		assertEquals("<span id='he1' onmouseover=gnoedit('he1')>3</span>", HFile.getControlWidget(new GValue("GAIN", "3", 8), 1, M));
		assertEquals("<span id='he2' onmouseover=gselect('he2','MODE','&ltEnter&gt,A,B','A')>A</span>",
				HFile.getControlWidget(new GMenu("MODE", "A", "A,B", 2097152), 2, M));
		// The older widget form is a link that sets GAIN.
		assertEquals("<a href=\"?GAIN\">3</a>", HFile.getControlWidgetOrig(new GValue("GAIN", "3", 0), null, M));
	}
}
