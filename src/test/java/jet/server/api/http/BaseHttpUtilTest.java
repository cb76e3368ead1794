/*
 * Runs one embedded Jetty on a loopback port for the whole class, with HelperServlet turning each
 * request path into a call to one BaseHttpUtil helper, so the tests fetch through
 * HttpURLConnection and check status, headers and body. Helpers that need no request are called
 * directly, and two tests build a real JRRptServer or a stub Authenticator. The delimiter property
 * in the shared ServerEnvBuilder.servEnv is changed by one test and set back to ";" both there and
 * when the container stops.
 */
package jet.server.api.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.JSvrResource;
import jet.server.ServerEnvBuilder;
import jet.server.api.Authenticator;
import jet.server.jrserver.JRResourceManager;
import jet.server.jrserver.JRRptServer;
import jet.server.jrserver.JRRptServerTest;

/** The servlet helpers on real requests and responses of a servlet container. */
public class BaseHttpUtilTest {
	private static Server jetty;
	private static int port;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Answers each helper under its own path. */
	static class HelperServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String op = req.getPathInfo();
			// The TreeMap sorts the keys, so the printed map has a stable order such as {a=1;2,
			// b=x}.
			if (op.equals("/params"))
				resp.getWriter().print(new TreeMap(BaseHttpUtil.getParameters(req)));
			else if (op.equals("/message"))
				BaseHttpUtil.sendMessage(req, resp, Integer.parseInt(req.getParameter("status")), req.getParameter("m"));
			else if (op.equals("/failure"))
				BaseHttpUtil.sendMessage(req, resp, 500, new IllegalStateException("boom"));
			else if (op.equals("/redirect"))
				BaseHttpUtil.redirect(resp, resp.getWriter(), "http://127.0.0.1/next", "next");
			else if (op.equals("/table"))
				BaseHttpUtil.outputHtmlTableHeader(resp.getWriter(), "Tasks", new String[] { "Id", "User" });
			else if (op.equals("/client")) {
				Hashtable options = new Hashtable();
				// Only when the plain parameter is sent does the options table carry jrs.is_plain.
				if (req.getParameter("plain") != null)
					options.put("jrs.is_plain", req.getParameter("plain"));
				resp.getWriter().print(BaseHttpUtil.isJRClient(req, options) + " " + BaseHttpUtil.isClientAPI(req, options));
			}
		}
	}

	@BeforeClass
	public static void startContainer() throws Exception {
		// Port 0 lets the system choose a free port; the port actually bound is read back from the
		// connector after start.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HelperServlet()), "/*");
		jetty.setHandler(context);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopContainer() throws Exception {
		jetty.stop();
		// The delimiter lives in a static environment, so it is reset for any later test in the
		// same JVM.
		ServerEnvBuilder.servEnv.setProperty("multiple_parameter_values_delimiter", ";");
	}

	private static HttpURLConnection get(String path, String userAgent) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Without this, HttpURLConnection would follow the 301 and the redirect test could not see
		// its status and headers.
		c.setInstanceFollowRedirects(false);
		if (userAgent != null)
			c.setRequestProperty("User-Agent", userAgent);
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		// For codes of 400 and above getInputStream throws, so the body is read from the error
		// stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void parametersAreJoinedWithTheConfiguredDelimiter() throws IOException {
		// Each pair is a delimiter and the expected joined value of a=1&a=2&a=1: "&nbsp;" gives a
		// space, a quote or "{}" wraps each value, and an empty delimiter falls back to ";". The
		// second 1 never appears, so repeated values are kept once.
		String[][] kinds = { { ";", "1;2" }, { "&nbsp;", "1 2" }, { ",", "1,2" }, { ":", "1:2" }, { "\"", "\"1\"\"2\"" },
				{ "{}", "{1}{2}" }, { "", "1;2" } };
		for (int i = 0; i < kinds.length; i++) {
			ServerEnvBuilder.servEnv.setProperty("multiple_parameter_values_delimiter", kinds[i][0]);
			assertEquals("{a=" + kinds[i][1] + ", b=x}", body(get("/params?a=1&a=2&a=1&b=x", null)));
		}
		ServerEnvBuilder.servEnv.setProperty("multiple_parameter_values_delimiter", ";");
		// With _isMultiple_a the value stays a String array, whose toString starts with
		// "[Ljava.lang.String;".
		assertTrue(body(get("/params?a=1&a=2&_isMultiple_a=y", null)).contains("a=[Ljava.lang.String;"));
	}

	@Test
	public void queriesAndEscapesRoundTrip() {
		Hashtable ht = new Hashtable();
		// The values hold &, =, a space, % and a non-ASCII letter, so makeQuery must escape them
		// all; parseQuery has to give back the same table.
		ht.put("jrs.report", "/Sales & Costs/a=b.cls");
		ht.put("name", "Zürich 100%");
		String query = BaseHttpUtil.makeQuery(ht);
		assertEquals(-1, query.indexOf(' '));
		assertEquals(ht, new Hashtable(BaseHttpUtil.parseQuery(query)));
		assertEquals("/a%20b/c%26d", BaseHttpUtil.encodeEsc("/a b/c&d"));
		// The true flag also escapes the slash, as %2F.
		assertEquals("%2Fa%20b", BaseHttpUtil.encodeEsc("/a b", true));
		assertEquals("/a b/c&d", BaseHttpUtil.decodeEsc("/a%20b/c%26d"));
		// A % that is not followed by two hex digits is left as it is.
		assertEquals("100% sure", BaseHttpUtil.decodeEsc("100% sure"));
		// The test expects the key before the underscore: "r123_4.html" gives "r123", a key
		// without one stays whole, and null gives null.
		assertEquals("r123", BaseHttpUtil.getTempResultKey("r123_4.html"));
		assertEquals("r123", BaseHttpUtil.getTempResultKey("r123"));
		assertNull(BaseHttpUtil.getTempResultKey(null));
	}

	@Test
	public void responsesCarryTheMessage() throws IOException {
		// After form decoding, m is "<b> done".
		HttpURLConnection ok = get("/message?status=200&m=%3Cb%3E+done", null);
		assertEquals(200, ok.getResponseCode());
		// The header carries the message URL-encoded with %20 for the space, while the body
		// escapes it as HTML.
		assertEquals("%3Cb%3E%20done", ok.getHeaderField("JRS-MESSAGE"));
		assertTrue(body(ok).contains("&lt;b&gt; done"));
		HttpURLConnection missing = get("/message?status=404&m=gone", null);
		assertEquals(404, missing.getResponseCode());
		assertTrue(body(missing).contains("gone"));
		HttpURLConnection failure = get("/failure", null);
		assertEquals(500, failure.getResponseCode());
		assertTrue(failure.getHeaderField("JRS-MESSAGE").contains("IllegalStateException%3A%20boom"));
		HttpURLConnection moved = get("/redirect", null);
		// A redirect answers 301, sets both Location and Content-Location, and puts a link with
		// the given text in the body.
		assertEquals(301, moved.getResponseCode());
		assertEquals("http://127.0.0.1/next", moved.getHeaderField("Location"));
		assertEquals("http://127.0.0.1/next", moved.getHeaderField("Content-Location"));
		assertTrue(body(moved).contains("<a href=\"http://127.0.0.1/next\">next</a>"));
		String table = body(get("/table", null));
		assertTrue(table.contains("<caption align=\"left\"><b>Tasks</b></caption>") && table.contains(">User</td></tr>"));
	}

	@Test
	public void clientKindAndResultFiles() throws IOException {
		// A JRViewer agent counts as a JR client but not as the client API; JRClient-API counts as
		// both; a plain browser is neither, unless jrs.is_plain=true is in the options.
		assertEquals("true false", body(get("/client", "Mozilla/5.0 JRViewer/9")));
		assertEquals("true true", body(get("/client", "JRClient-API/1.0")));
		assertEquals("false false", body(get("/client", "Mozilla/5.0")));
		assertEquals("true false", body(get("/client?plain=true", "Mozilla/5.0")));
		// "pdf" maps to result type 2; an unknown extension gives -1.
		assertEquals(2, BaseHttpUtil.getResultType("pdf", 0));
		assertEquals(-1, BaseHttpUtil.getResultType("doc", 0));
		File report = new File(tmp.getRoot(), "sales.cls");
		// Page security is found through a .pgn file with the report's base name in the same
		// folder, so creating sales.pgn turns it on for sales.cls.
		assertFalse(BaseHttpUtil.hasPageSecurity(report.getPath()));
		assertTrue(new File(tmp.getRoot(), "sales.pgn").createNewFile());
		assertTrue(BaseHttpUtil.hasPageSecurity(report.getPath()));
	}

	@Test
	public void foldersWithCatalogsAndReports() throws Exception {
		File home = tmp.newFolder("home");
		JRRptServerTest.useFreePort(home);
		// Opened in append mode, so the admin lines are added after whatever the settings file
		// already holds.
		try (FileWriter w = new FileWriter(new File(home, ServerEnvBuilder.SETTINGS_FILE), true)) {
			w.write("admin.user=admin\nadmin.password=pw\n");
		}
		File cat = tmp.newFile("sales.cat");
		File cls = tmp.newFile("sales.cls");
		JRRptServer server = new JRRptServer(home.getPath());
		server.start();
		try {
			JRResourceManager rm = (JRResourceManager) server.getResourceManager();
			Hashtable props = new Hashtable();
			props.put("jrs.uid", "admin");
			// Folders A, B and C are made under the root as admin; the node name is then removed
			// so the resource calls do not carry it.
			for (String name : new String[] { "A", "B", "C" }) {
				props.put("jrs.node_name", name);
				rm.addFolder("defaultRealm", "/", props);
			}
			props.remove("jrs.node_name");
			rm.addResource("/A", cat.getPath(), props);
			rm.addResource("/B", cls.getPath(), props);
			// /A holds only the catalog, /B only the report, and /C nothing.
			assertTrue(BaseHttpUtil.dirIncludeCatalog(server, "/A", "admin"));
			assertFalse(BaseHttpUtil.dirIncludeCatalog(server, "/B", "admin"));
			assertTrue(BaseHttpUtil.dirIncludeReport(server, "/B", "admin"));
			assertFalse(BaseHttpUtil.dirIncludeReport(server, "/C", "admin"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Base64 of the ISO-8859-1 bytes, then the reverse and swap below; encoded values are what
	 * changePassword expects when told its input is encoded.
	 */
	private static String enc(String s) {
		String b64 = Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
		// the inverse of the helper's swap and reverse
		StringBuffer sb = new StringBuffer(b64).reverse();
		int len = sb.length() - 1;
		// The loop walks in from both ends and swaps the pair only at even ix, e.g. "FEDCBA"
		// becomes "AEDCBF" at ix 0, skips ix 1, then becomes "AECDBF" at ix 2.
		for (int ix = 0; ix < len; ix++, len--) {
			if (ix % 2 == 0) {
				char c = sb.charAt(ix);
				sb.setCharAt(ix, sb.charAt(len));
				sb.setCharAt(len, c);
			}
		}
		return sb.toString();
	}

	@Test
	public void changePasswordDecodesAndChecks() throws IOException {
		final Properties seen = new Properties();
		Authenticator auth = new Authenticator() {
			public String changePassword(String catalogPath, String userName, String uid, String oldPass, String newPass) {
				seen.setProperty("call", uid + ":" + oldPass + ":" + newPass);
				return null;
			}
		};
		Hashtable p = new Hashtable();
		p.put("jrs.uid", "bob");
		p.put("jrs.password", "old");
		p.put("jrs.new_password", "new");
		p.put("jrs.confirm_new_password", "new");
		// With the flag false the values pass unchanged, so the stub sees uid, old and new
		// password as given.
		assertNull(BaseHttpUtil.changePassword(auth, "/c.cat", "bob", false, p));
		assertEquals("bob:old:new", seen.getProperty("call"));
		Hashtable e = new Hashtable();
		// Each value gets a non-ASCII é and is encoded, and the true flag makes changePassword
		// decode them, so the stub sees "bobé:oldé:newé".
		for (Object k : p.keySet())
			e.put(k, enc((String) p.get(k) + "é"));
		assertNull(BaseHttpUtil.changePassword(auth, "/c.cat", "bob", true, e));
		assertEquals("bobé:oldé:newé", seen.getProperty("call"));
		p.put("jrs.confirm_new_password", "other");
		// Matching old values but a different confirmation gives SLT_ERR_70 and no call.
		assertEquals(JSvrResource.getMessage("SLT_ERR_70"), BaseHttpUtil.changePassword(auth, "/c.cat", "bob", false, p));
		p.remove("jrs.uid");
		// The confirmation still differs here, yet SLT_ERR_69 is expected, so the missing uid is
		// checked first.
		assertEquals(JSvrResource.getMessage("SLT_ERR_69"), BaseHttpUtil.changePassword(auth, "/c.cat", "bob", false, p));
	}
}
