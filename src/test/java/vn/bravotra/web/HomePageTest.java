/*
 * Starts an embedded Jetty server once for the class, deploying the web application directory on a
 * free port, and fetches pages over real HTTP. start must run before get can learn the port. stop
 * shuts the server down and resets the shared MBIZ flag after the class.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import vn.bravotra.AppHarness;

/** The web application as Jetty serves it from src/main/webapp: the site's root. */
public class HomePageTest {

	/**
	 * Set only in start and read by get and stop.
	 */
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Called before the server is built so the harness is initialized first; the returned bean
		// is ignored.
		AppHarness.bean("accountDAO", Object.class); // the stand-ins and settings of the tests
		// Port 0 lets the operating system pick a free port; get reads the actual one back from
		// the first connector.
		server = new Server(0);
		// Annotation scanning is inserted before the jetty-web.xml step so annotated servlets and
		// initializers are registered when the webapp is configured.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading makes the webapp use the classes already on the test
		// classpath instead of loading its own copies.
		webapp.setParentLoaderPriority(true);
		// Only container-classpath jars whose name contains jstl are scanned, so their tag library
		// descriptors are found for the JSPs.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// the served MBizServlet switched the JVM-wide MBIZ filter on at its start: the other tests run without it
		vn.bravotra.common.SharedConstants.MBIZ = false;
	}

	private static String get(String path, int status) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		assertEquals(path, status, connection.getResponseCode());
		// Below 400 the body is the input stream; from 400 up HttpURLConnection throws on
		// getInputStream, so the error stream is read instead, and it may be null.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			// A missing stream yields an empty string; otherwise the body is decoded as UTF-8.
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void rootShowsHomePage() throws Exception {
		// The page counts as the home page when it contains a link to dang-ky.html.
		assertTrue(get("/", 200).contains("dang-ky.html"));
	}
}
