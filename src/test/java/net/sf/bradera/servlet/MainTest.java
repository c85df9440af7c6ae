/*
 * Each test writes files under app/ in its own temp folder. start turns key and value pairs into
 * WEB-INF/torino.xml and boots Jetty on a free port with Main mapped at "/". get fetches a path
 * and stores the status and content type in fields that the assertions read afterwards. The @After
 * method stops whichever server start created last, so a test that restarts must stop the first
 * server itself.
 */
package net.sf.bradera.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the servlet in Jetty over a web app folder of its own, and asks it over HTTP.
 */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server;
	private int status;
	private String contentType;

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private void write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), "app/" + name);
		// Creates parent folders for nested names such as WEB-INF/ and d/.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** Starts the web app with these WEB-INF/torino.xml entries. */
	private void start(String... entries) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
		// Entries are read in key, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2)
			sb.append("<entry key=\"" + entries[i] + "\">" + entries[i + 1] + "</entry>\n");
		write("WEB-INF/torino.xml", sb.append("</properties>\n").toString());
		// Port 0 lets the system choose a free port. get reads the chosen port back from the first
		// connector.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// Uses app/ as the web root, which holds WEB-INF/torino.xml and the pages.
		context.setResourceBase(new File(tmp.getRoot(), "app").getPath());
		context.addServlet(Main.class, "/");
		server.setHandler(context);
		server.start();
	}

	private String get(String path) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		status = c.getResponseCode();
		contentType = c.getContentType();
		// For a 4xx or 5xx status getInputStream throws, so the error stream is read instead and
		// error bodies can still be checked.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		// The \A delimiter makes the whole stream one token. An empty body has no token and gives
		// "".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	@Test
	public void pagesAndScriptsRunWithTheRequestAndResponse() throws Exception {
		// The π checks that page text survives as UTF-8. The expected result shows getServletInfo
		// returning the product name and version.
		write("p.tsp", "<i>π<% _out.print(_request.getParameter('q') + _servlet.getServletInfo()); %></i>\n");
		write("s.js", "_response.setContentType('text/plain'); _out.print('js ' + _request.getMethod());\n");
		write("d/index.tsp", "welcome\n");
		// Pages get the configured content type, while s.js sets its own through _response.
		start("serverPageContentType", "text/x-page;charset=UTF-8");
		assertEquals("<i>πyTorino 1.4.0</i>\n", get("/p.tsp?q=y"));
		assertTrue(contentType, contentType.startsWith("text/x-page"));
		assertEquals("js GET", get("/s.js"));
		assertTrue(contentType, contentType.startsWith("text/plain"));
		// A directory URL serves the default welcome file, index.tsp.
		assertEquals("welcome\n", get("/d/"));
	}

	@Test
	public void missingHiddenAndOutsideFilesAreNotFound() throws Exception {
		write("WEB-INF/secret.js", "_out.print('ran!');\n");
		Files.write(new File(tmp.getRoot(), "outside.js").toPath(), "_out.print('ran!');\n".getBytes("UTF-8"));
		// The link sits inside app/ but points to a file outside it, so the servlet must follow it
		// and still refuse it.
		Files.createSymbolicLink(new File(tmp.getRoot(), "app/link.js").toPath(),
				new File(tmp.getRoot(), "outside.js").toPath());
		start();
		// A missing file, a file under WEB-INF and a link leaving the web root must each answer
		// 404 without running.
		for (String path : new String[] { "/none.tsp", "/WEB-INF/secret.js", "/link.js" }) {
			assertTrue(path, !get(path).contains("ran!"));
			assertEquals(path, 404, status);
		}
	}

	@Test
	public void frontControllerRunsForEveryRequest() throws Exception {
		write("WEB-INF/front.js", "_out.print('front ' + _request.getRequestURI());\n");
		// With a front controller set, "/any/thing" runs front.js although no such file exists.
		start("serverFrontController", "WEB-INF/front.js");
		assertEquals("front /any/thing", get("/any/thing"));
	}

	@Test
	public void sourceIsAnsweredAsText() throws Exception {
		write("p.tsp", "π<% var b; %>\n");
		start("showSource", "true");
		// The listing shows the generated code. Page text becomes _out.print calls, and the line
		// end after the code block becomes _out.println().
		assertTrue(get("/p.tsp").endsWith("p.tsp\n    1: _out.print('π'); var b; _out.print(''); _out.println();\n"));
		assertTrue(contentType, contentType.startsWith("text/plain"));
	}

	@Test
	public void timeInfoAndRelativeLibraryFromTheConfig() throws Exception {
		write("lib/base.js", "function base() { return 'base'; }\n");
		write("lib/more.js", "function more() { return 'more'; }\n");
		write("p.tsp", "<% _torino.execScript('@more.js'); _out.print(base() + more()); %>\n");
		// The relative "lib" is resolved against the app folder, as the expected canonical path in
		// the info table shows.
		start("libraryDirectory", "lib", "libraryScripts", "base.js", "showTime", "true", "showInfo", "true");
		String out = get("/p.tsp");
		// base() comes from base.js, loaded through libraryScripts, and more() from more.js,
		// loaded by execScript with the @ prefix. Timing output follows the page text.
		assertTrue(out, out.startsWith("basemore\n<p class=\"torino-exec-time\">Execution time: "));
		String lib = new File(tmp.getRoot(), "app").getCanonicalPath() + File.separator + "lib" + File.separator;
		assertTrue(out, out.contains("<tr><td>Library directory</td><td>" + lib + "</td></tr>"));
	}

	@Test
	public void scriptErrorsAreShownOrAnswered500() throws Exception {
		write("e.tsp", "<%\nnope(); %>\n");
		start();
		String out = get("/e.tsp");
		assertTrue(out, out.contains("<div id=\"torino-error-div\">\n<p>Error: "));
		// The reported position (2,0) is the line in e.tsp that holds nope().
		assertTrue(out, out.contains("e.tsp (2,0) ReferenceError: \"nope\" is not defined.</p>"));
		// Stopped here because start replaces the server field, and @After would stop only the
		// second server.
		server.stop();
		start("displayErrors", "false");
		get("/e.tsp");
		// With displayErrors false the error is not written into the page, and the request answers
		// 500.
		assertEquals(500, status);
	}

	@Test
	public void concurrentRequestsEachGetTheirOwnPage() throws Exception {
		for (int i = 0; i < 8; i++) {
			write("f" + i + ".js", "function f" + i + "() {}\n");
			// Each page includes its own f<i>.js, so a page mixed with another's include or output
			// would print the wrong digit or "undefined".
			write("c" + i + ".tsp", "<%\n//#include f" + i + ".js\n_out.print(" + i + " + typeof f" + i + "); %>");
		}
		start();
		ExecutorService pool = Executors.newFixedThreadPool(16);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		// 80 requests over 16 threads, ten per page, run concurrently. Each answer is checked
		// against the page it asked for.
		for (int i = 0; i < 80; i++) {
			final int page = i % 8;
			answers.add(pool.submit(() -> get("/c" + page + ".tsp")));
		}
		for (int i = 0; i < 80; i++)
			assertEquals((i % 8) + "function\n", answers.get(i).get());
		pool.shutdown();
	}

}
