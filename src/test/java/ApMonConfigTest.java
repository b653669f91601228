/*
 * These tests run the webapp on an embedded Jetty server bound to a loopback port and check the
 * configuration text that GET /ApMonConfig returns. Each request is a raw HTTP/1.0 request sent
 * from a chosen loopback source address, so the server can answer by caller address as well as by
 * appName. One server is started before all tests and shared. The missing-file test changes
 * CONF_FILES_BASE, starts its own server, and then restores the property.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApMonConfigTest {

	static final String HEADER = "# the host[:port][ passwd] where the MonALISA service listens\n";

	static Server server;

	/** Deploys the webapp with target/classes as WEB-INF/classes: each server reads CONF_FILES_BASE anew. */
	static Server start() throws Exception {
		// Port 0 lets the OS pick a free port, which get reads back from the connector.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setExtraClasspath("target/classes");
		server.setHandler(webapp);
		server.start();
		return server;
	}

	/** Returns the body of a 200 reply to a GET sent from localAddress. */
	static String get(Server server, String localAddress, String query) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// Binding the client end to localAddress makes the request come from that address, for
		// example 127.0.0.3.
		try (Socket socket = new Socket("127.0.0.1", port, InetAddress.getByName(localAddress), 0)) {
			// An HTTP/1.0 request with no keep-alive header lets the server close the connection,
			// so readAllBytes ends.
			socket.getOutputStream().write(("GET /ApMonConfig" + query + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// In "HTTP/1.1 200 OK" the characters at offsets 9 to 11 are the status code. On a
			// mismatch the whole reply is shown.
			assertEquals(reply, "200", reply.substring(9, 12));
			return reply.substring(reply.indexOf("\r\n\r\n") + 4);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = start();
	}

	@Test
	public void cmsGetsItsBlock() throws Exception {
		assertEquals(HEADER + "monitor-a.example YOUR_PASSWORD\n\n# xApMon settings\nxApMon_job_interval = 15\nxApMon_general_info = off\n\n",
				get(server, "127.0.0.1", "?appName=CMS"));
	}

	@Test
	public void aliceGetsItsBlock() throws Exception {
		assertEquals(HEADER + "monitor-b.example:8884\n\n# xApMon settings\nxApMon_recheck_interval = 120\n\n",
				get(server, "127.0.0.1", "?appName=ALICE"));
	}

	@Test
	public void confgenTestGetsTestHost() throws Exception {
		// This reply has no HEADER line, unlike the CMS and ALICE blocks.
		assertEquals("testhost.example\n\n", get(server, "127.0.0.1", "?appName=confgen_test"));
	}

	@Test
	public void unknownAppNameIsNotedThenGetsLocationFile() throws Exception {
		// The match is case-sensitive, so "cms" is unknown and the reply falls back to the file
		// for the caller's address.
		assertEquals("# unrecognized appName (cms)\n# returning config based on your location\n\n" + HEADER + "monitor-cern.example\n\n",
				get(server, "127.0.0.2", "?appName=cms"));
	}

	@Test
	public void callerDomainChoosesFile() throws Exception {
		assertEquals(HEADER + "monitor-cern.example\n\n", get(server, "127.0.0.2", ""));
		assertEquals(HEADER + "monitor-caltech.example\n\n", get(server, "127.0.0.3", ""));
		// 127.0.0.1 is not in src/test/hosts
		assertEquals(HEADER + "monitor-default.example\n\n", get(server, "127.0.0.1", ""));
	}

	@Test
	public void unreadableFileAnswersOneCommentLine() throws Exception {
		String base = System.getProperty("CONF_FILES_BASE");
		System.setProperty("CONF_FILES_BASE", "target/missing");
		Server other = start();
		try {
			// The reply still has status 200, because get asserts it.
			assertEquals("# Error fetching file target/missing/apmon_default.conf\n", get(other, "127.0.0.1", ""));
		} finally {
			other.stop();
			System.setProperty("CONF_FILES_BASE", base);
		}
	}
}
