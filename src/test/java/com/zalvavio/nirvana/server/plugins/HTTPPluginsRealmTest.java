package com.zalvavio.nirvana.server.plugins;

import com.sun.net.httpserver.HttpServer;
import com.zalvavio.foundation.authentication.fAuthenticator;
import com.zalvavio.foundation.authentication.fAuthenticatorFactory;
import com.zalvavio.foundation.base.fHealthMonitor;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.nAdminAPI.apps.nInterfaceConfig;
import com.zalvavio.nirvana.nAdminAPI.apps.nInterfaceConfigParser;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.status.health.HealthStatusMonitorable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each HTTP plug-in mounted, the way the realm mounts them, on an nhp interface of a realm started
 * here on 127.0.0.1, and asked over HTTP.
 */
public class HTTPPluginsRealmTest
{
	/**
	 * One name both registers the nhp configuration and starts and stops it.
	 */
	private static final String sInterface = "s2plugins";
	/**
	 * Free ports picked at start-up: sHttpPort for the plug-in interface, sNspPort for the client
	 * session and the admin connections.
	 */
	private static int sHttpPort;
	private static int sNspPort;
	private static nSession sSession;
	/**
	 * A local server behind the proxy plug-in that echoes back the path it received.
	 */
	private static HttpServer sUpstream;
	private static File sRoot;
	private static Server sServer;
	/**
	 * Written to a.png and expected back unchanged from the file plug-in; the graph test expects
	 * its reply to start with the same four bytes.
	 */
	private static final byte[] sPng = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0 };

	/**
	 * Settings come as name, value pairs; the i + 1 bound drops a trailing name that has no value.
	 */
	private static fPluginConfig plugin(String aName, String aMount, String... aSettings)
	{
		com.zalvavio.foundation.collections.Hashtable<String, String> conf = new com.zalvavio.foundation.collections.Hashtable<String, String>();
		for (int i = 0; i + 1 < aSettings.length; i += 2)
			conf.put(aSettings[i], aSettings[i + 1]);
		return new fPluginConfig(aName, aMount, conf);
	}

	@BeforeClass
	public static void startRealm() throws Exception
	{
		sRoot = PluginTestSupport.environment();
		// Keeps a REALM name set from outside and supplies one only when none is set.
		if (System.getProperty("REALM") == null)
			System.setProperty("REALM", "s2realm");
		sNspPort = RealmTestSupport.freePort();
		System.setProperty("ADAPTER_0", "nsp://127.0.0.1:" + sNspPort);
		// new channels let everyone list, read, publish and purge: the REST plug-in acts as Plugin@<client host>
		System.setProperty("CHANNELUMASK", "" + (nChannelList.CHANNEL_PUBLIC | nChannelList.CHANNEL_PUB | nChannelList.CHANNEL_PURGE));
		// the realm checks passwords (none of the clients here sends one), so a claimed user is not taken
		System.setProperty("Nirvana.auth.enabled", "Y");
		sServer = new Server(false);

		// the health monitor is not in the default plugin.cfg
		Vector<nPlugin> registered = nPluginManager.getRegisteredPlugins();
		// Adds the health monitor plug-in only when no registered plug-in has that name, so it is
		// never added twice.
		boolean health = false;
		for (nPlugin p : registered)
			health |= p.getName().equals("Health Monitor Plugin");
		if (!health)
			registered.add(new nNirvanaHealthMonitorPlugin());

		sSession = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + sNspPort));
		sSession.init();
		// Two channels under /s2 give the REST and XML listings something to show; chan gets one
		// event so its event list is not empty.
		nChannel chan = sSession.createChannel(new nChannelAttributes("/s2/chan", 0, 0, nChannelAttributes.RELIABLE_TYPE));
		sSession.createChannel(new nChannelAttributes("/s2/other", 0, 0, nChannelAttributes.RELIABLE_TYPE));
		chan.publish(new nConsumeEvent("first", "one".getBytes(StandardCharsets.UTF_8)));
		nChannel graph = sSession.createChannel(new nChannelAttributes("/s2graph", 0, 0, nChannelAttributes.RELIABLE_TYPE));
		// Ten points with y equal to x squared; for example, x 3 gives y 9. The XY graph test
		// draws them.
		for (int i = 0; i < 10; i++)
		{
			nEventProperties props = new nEventProperties();
			props.put("x", (double) i);
			props.put("y", (double) (i * i));
			graph.publish(new nConsumeEvent("point", props, new byte[0]));
		}

		// a channel that only alice may read
		nChannel secret = sSession.createChannel(new nChannelAttributes("/s2secret", 0, 0, nChannelAttributes.RELIABLE_TYPE));
		// Three points the graph engine would draw if the request were allowed to read /s2secret.
		for (int i = 0; i < 3; i++)
		{
			nEventProperties props = new nEventProperties();
			props.put("x", (double) i);
			props.put("y", (double) i);
			secret.publish(new nConsumeEvent("point", props, new byte[0]));
		}
		nRealmNode admin = new nRealmNode(new nSessionAttributes("nsp://127.0.0.1:" + sNspPort));
		nLeafNode leaf = (nLeafNode) admin.findNode("/s2secret", true);
		// Read is taken from the Everyone entry and given to a new entry for alice, so a session
		// of any other user cannot read the channel.
		nChannelACLEntry everyone = (nChannelACLEntry) leaf.getACLs().find("Everyone");
		everyone.setRead(false);
		leaf.modACLEntry(everyone);
		nChannelACLEntry alice = new nChannelACLEntry("alice", "*");
		alice.setRead(true);
		leaf.addACLEntry(alice);
		admin.close();

		File htdocs = new File(sRoot, "s2htdocs");
		htdocs.mkdirs();
		Files.write(new File(htdocs, "a.png").toPath(), sPng);

		// Three users share one old password; each password test uses its own user, so a change
		// made by one test does not break another.
		File users = new File(sRoot, "s2users.txt");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("UserFile", users.getAbsolutePath());
		fAuthenticator store = fAuthenticatorFactory.getInstance().getAuthenticator(params);
		store.addUser("bob", "test user", "oldpw", null);
		store.addUser("carol", "test user", "oldpw", null);
		store.addUser("dave", "test user", "oldpw", null);
		store.saveState();

		// Port 0 lets the system choose; the proxy plug-in gets the chosen port from getAddress().
		sUpstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sUpstream.createContext("/", exchange ->
		{
			byte[] body = ("upstream saw " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		sUpstream.start();

		sHttpPort = RealmTestSupport.freePort();
		fHTTPConfig http = new fHTTPConfig(sInterface, "127.0.0.1", sHttpPort);
		http.getPlugin().add(plugin("File Plugin", "/files/", "BasePath", htdocs.getAbsolutePath()));
		http.getPlugin().add(plugin("Nirvana REST plugin", "/rest/", "NamespaceRoot", "/"));
		http.getPlugin().add(plugin("Nirvana XML Plugin", "/xml/", "ChannelRoot", "/"));
		http.getPlugin().add(plugin("ServletPlugin", "/servlet/", "EnforceConfigFile", "false", "EnforceStrictClassLoader", "false",
				"ServletPath", new File(sRoot, "servlets").getAbsolutePath()));
		http.getPlugin().add(plugin("Nirvana SOAP Plugin", "/soap/", "NamespaceRoot", "/"));
		http.getPlugin().add(plugin("GraphicEngine", "/graph/"));
		http.getPlugin().add(plugin("Health Monitor Plugin", "/health/"));
		// The change-password plug-in reads the same user file the users were saved to above.
		http.getPlugin().add(plugin("Change Password Plugin", "/passwd/", "AuthParameters", "UserFile=" + users.getAbsolutePath(),
				"Security Realm", "s2"));
		// With URL and host rewriting off, the upstream sees the path below the mount as it was
		// sent, as the proxy test checks.
		http.getPlugin().add(plugin("Proxy Pass through Plugin", "/proxy/", "HostName", "127.0.0.1", "Port",
				"" + sUpstream.getAddress().getPort(), "URLRewrite", "false", "HostRewrite", "false"));
		cDriverManager.getInstance().add(http, false);
		// Started last, once every plug-in is in the configuration.
		cDriverManager.getInstance().start(sInterface);
	}

	@AfterClass
	public static void stopRealm()
	{
		// Each later teardown step runs even if stopping the interface throws, and the null checks
		// cover a start-up that failed part way.
		try
		{
			cDriverManager.getInstance().stop(sInterface);
		}
		catch (Throwable t)
		{
		}
		if (sUpstream != null)
			sUpstream.stop(0);
		if (sSession != null)
			sSession.close();
		if (sServer != null)
			sServer.stopServer();
		System.clearProperty("ADAPTER_0");
		System.clearProperty("CHANNELUMASK");
	}

	static class Reply
	{
		int myCode;
		String myType;
		byte[] myBody;

		String text()
		{
			return new String(myBody, StandardCharsets.UTF_8);
		}
	}

	/**
	 * A path starting with / goes to the plug-in interface, and anything else is taken as a full
	 * URL. Basic credentials are added only when aUser is non-null, and a body only when aBody is
	 * non-null.
	 */
	private static Reply call(String aMethod, String aPath, String aUser, String aPassword, String aType, String aBody) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(aPath.startsWith("/") ? "http://127.0.0.1:" + sHttpPort + aPath : aPath).openConnection();
		con.setRequestMethod(aMethod);
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		if (aUser != null)
			con.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((aUser + ":" + aPassword).getBytes(StandardCharsets.UTF_8)));
		if (aBody != null)
		{
			byte[] body = aBody.getBytes(StandardCharsets.UTF_8);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", aType);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(body);
			}
		}
		Reply r = new Reply();
		r.myCode = con.getResponseCode();
		r.myType = con.getContentType();
		// HttpURLConnection throws from getInputStream for status 400 and above, so an error body
		// is read from getErrorStream, which may be null when there is none.
		InputStream in = r.myCode >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null)
		{
			in.transferTo(buffer);
			in.close();
		}
		r.myBody = buffer.toByteArray();
		return r;
	}

	private static Reply get(String aPath) throws Exception
	{
		return get(sHttpPort, aPath);
	}

	/**
	 * Lets a test reach a port other than the shared interface, such as one opened by the
	 * interface tool.
	 */
	private static Reply get(int aPort, String aPath) throws Exception
	{
		return call("GET", "http://127.0.0.1:" + aPort + aPath, null, null, null, null);
	}

	/**
	 * Asks again until the answer contains the text: published and purged events reach the
	 * channel a moment later
	 */
	private static Reply awaitContaining(String aPath, String aText, boolean aContains) throws Exception
	{
		Reply r = get(aPath);
		// Retries up to 100 times, 100 ms apart (about 10 seconds), stopping once whether the body
		// contains aText equals aContains; the last reply is returned even if it never matched.
		for (int i = 0; i < 100 && r.text().contains(aText) != aContains; i++)
		{
			Thread.sleep(100);
			r = get(aPath);
		}
		return r;
	}

	@Test
	public void filePluginServesFilesWithTheirTypeAndAnswers404ForMissingOnes() throws Exception
	{
		Reply png = get("/files/a.png");
		assertEquals(200, png.myCode);
		assertEquals("image/png", png.myType);
		assertArrayEquals(sPng, png.myBody);

		assertEquals(404, get("/files/missing.html").myCode);
	}

	@Test
	public void restJsonListsPublishesShowsAndPurges() throws Exception
	{
		// The JSON listing of /s2 must name both channels made at start-up.
		Reply list = get("/rest/API/json/s2");
		assertEquals(200, list.myCode);
		JSONObject channels = new JSONObject(list.text());
		assertEquals("Nirvana-RealmServer-ChannelList", channels.getString("Name"));
		assertTrue(list.text(), list.text().contains("chan") && list.text().contains("other"));

		// The REST plug-in takes the data and tag fields Base64 encoded.
		String event = new JSONObject().put("data", Base64.getEncoder().encodeToString("posted".getBytes(StandardCharsets.UTF_8)))
				.put("tag", Base64.getEncoder().encodeToString("restTag".getBytes(StandardCharsets.UTF_8))).toString();
		Reply published = call("POST", "/rest/API/json/s2/chan", null, null, "application/json", event);
		assertEquals(published.text(), 201, published.myCode);
		assertEquals("OK", new JSONObject(published.text()).getString("Response"));

		Reply events = awaitContaining("/rest/API/json/s2/chan", "restTag", true);
		assertEquals(200, events.myCode);
		JSONObject eventList = new JSONObject(events.text());
		assertEquals("Nirvana-RealmServer-EventList", eventList.getString("Name"));
		// LastEID from the listing picks the event fetched next with Data=Byte, whose Data field
		// must decode back to the posted text.
		long last = Long.parseLong(eventList.getString("LastEID"));

		Reply data = get("/rest/API/json/s2/chan?Data=Byte&EID=" + last);
		assertEquals("posted", new String(Base64.getDecoder().decode(new JSONObject(data.text()).getString("Data")), StandardCharsets.UTF_8));

		// A PUT with startEID 0 and endEID set to that id purges the range, after which the tag
		// must leave the listing.
		Reply purged = call("PUT", "/rest/API/json/s2/chan", null, null, "application/json",
				new JSONObject().put("startEID", 0).put("endEID", last).toString());
		assertEquals(purged.text(), 201, purged.myCode);
		Reply after = awaitContaining("/rest/API/json/s2/chan", "restTag", false);
		assertTrue(after.text(), !after.text().contains("restTag"));

		Reply notJson = call("POST", "/rest/API/json/s2/chan", null, null, "application/json", "not json");
		assertEquals(400, notJson.myCode);
		assertEquals("failInput", new JSONObject(notJson.text()).getString("response"));
	}

	@Test
	public void xmlPluginListsTheEventsOfAChannel() throws Exception
	{
		Reply r = awaitContaining("/xml/s2/chan", "EventList", true);
		assertEquals(200, r.myCode);
		assertTrue(r.text(), r.text().contains("Nirvana-RealmServer-EventList"));
		assertTrue(r.text(), get("/xml/s2").text().contains("Nirvana-RealmServer-ChannelList"));
	}

	@Test
	public void servletPluginRunsTheNamedServlet() throws Exception
	{
		// The class name after the mount selects the servlet, which answers hello followed by the
		// name parameter.
		Reply r = get("/servlet/" + PluginHelloServlet.class.getName() + "?name=realm");
		assertEquals(200, r.myCode);
		assertEquals("hello realm", r.text());
	}

	@Test
	public void soapPluginAnswersOperationsAndFaults() throws Exception
	{
		String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";
		// Each request wraps one operation element in the SOAP envelope, and the path after /soap/
		// picks Realm or Channel operations.
		Reply count = call("POST", "/soap/Realm", null, null, "text/xml", String.format(envelope, "<ns:getChannelCount xmlns:ns=\"urn:nirvana-soap\"/>"));
		assertEquals(count.text(), 200, count.myCode);
		Matcher m = Pattern.compile("<return>(\\d+)</return>").matcher(count.text());
		assertTrue(count.text(), m.find());
		assertTrue(count.text(), Integer.parseInt(m.group(1)) >= 3);

		Reply last = call("POST", "/soap/Channel", null, null, "text/xml",
				String.format(envelope, "<ns:getLastEID xmlns:ns=\"urn:nirvana-soap\"><arg0>/s2/other</arg0></ns:getLastEID>"));
		assertEquals(last.text(), 200, last.myCode);
		assertTrue(last.text(), last.text().contains("getLastEIDResponse"));

		// An unknown operation must come back as a client fault with status 500.
		Reply fault = call("POST", "/soap/Realm", null, null, "text/xml", String.format(envelope, "<noSuchOperation/>"));
		assertEquals(500, fault.myCode);
		assertTrue(fault.text(), fault.text().contains("<faultcode>soap:Client</faultcode>"));

		assertTrue(get("/soap/Channel?wsdl").text().contains("<wsdl:operation name=\"publish\">"));
	}

	@Test
	public void graphEngineDrawsAPng() throws Exception
	{
		// D names the channel and then the event properties to plot, x before y; T=XY picks the
		// chart type.
		Reply r = get("/graph/nvgProd?T=XY&N=squares&D=/s2graph,x,y");
		assertEquals(200, r.myCode);
		assertEquals("image/png", r.myType);
		assertTrue(r.myBody.length > 8);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(r.myBody, 4));
	}

	@Test
	public void graphEngineDoesNotActForTheUserARequestParameterNames() throws Exception
	{
		String subject = Base64.getEncoder().encodeToString("alice".getBytes(StandardCharsets.US_ASCII));
		// SUBJECT carries a user name, Base64 encoded. Only that user may read /s2secret, and the
		// graph engine must not draw the chart on the strength of the parameter alone.
		Reply r = get("/graph/nvgProd?T=XY&N=secret&D=/s2secret,x,y&SUBJECT=" + subject);
		assertNotEquals("image/png", r.myType);
	}

	@Test
	public void candleStickAndHiLoChartsShowEveryValueOfAPoint() throws Exception
	{
		nChannel ohlc = sSession.createChannel(new nChannelAttributes("/s2ohlc", 0, 0, nChannelAttributes.RELIABLE_TYPE));
		nEventProperties props = new nEventProperties();
		props.put("t", 1700000000000L);
		props.put("h", 12.0);
		props.put("l", 8.0);
		props.put("o", 9.0);
		props.put("c", 11.0);
		props.put("v", 500.0);
		ohlc.publish(new nConsumeEvent("point", props, new byte[0]));
		for (String type : new String[] { "CandleStick", "HiLo" })
		{
			// D lists the t property and then h, l, o, c and v. The published values 12, 8, 9 and
			// 11 must appear as High, Low, Open and Close in the reply for both chart types.
			Reply r = get("/graph/nvgProd?T=" + type + "&M=1&N=ohlc&D=/s2ohlc,t,h,l,o,c,v");
			assertEquals(r.text(), 200, r.myCode);
			for (String value : new String[] { "High=12", "Low=8", "Open=9", "Close=11" })
				assertTrue(type + ": " + r.text(), r.text().contains(value));
		}
	}

	@Test
	public void healthMonitorAnswersErrorNamingAPoolWithNoIdleThreadUntilThePoolGoes() throws Exception
	{
		// A pool with one thread, which the task below keeps busy until release is counted down.
		fThreadPool busy = new fThreadPool("s2busy", 1);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		busy.addTask(new fTask()
		{
			public void execute()
			{
				started.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
			}

			public boolean reQueue()
			{
				return false;
			}
		});
		try
		{
			// Waits until the only thread is busy, so the pool has no idle thread when the health
			// plug-in is asked.
			assertTrue(started.await(10, TimeUnit.SECONDS));
			Reply r = get("/health/");
			assertEquals(r.text(), 503, r.myCode);
			JSONObject status = new JSONObject(r.text());
			assertEquals("ERROR", status.getString("ServerStatus"));
			assertEquals("fThreadPool state FAIL", status.getJSONObject("ServerStatusDetails").getString("s2busy"));
		}
		finally
		{
			// The thread is freed before close; the loop after the finally block then checks that
			// the closed pool is no longer listed by the health monitor.
			release.countDown();
			busy.close();
		}
		for (Iterator<fMonitorable> items = fHealthMonitor.getInstance().list(); items.hasNext();)
			assertNotEquals("s2busy", ((HealthStatusMonitorable) items.next()).getName());
	}

	@Test
	public void interfaceToolMountsAPluginNamedWithSpacesAtItsNameWithoutThem() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes("nsp://127.0.0.1:" + sNspPort));
		try
		{
			int port = RealmTestSupport.freePort();
			// The parser adds an nhp interface on a new port, naming the plug-in without spaces;
			// the test expects the XML plug-in to be mounted at /NirvanaXMLPlugin/.
			new nInterfaceConfigParser("add nhp://127.0.0.1:" + port + " pluginname=NirvanaXMLPlugin\n", new nInterfaceConfig(realm.getInterfaceManager()));
			Reply r = null;
			// Polls for about 10 seconds, since the new interface may not be listening yet; a
			// refused connection shows up as an IOException, which is caught so polling goes on.
			for (int i = 0; i < 100 && (r == null || r.myCode != 200); i++)
			{
				Thread.sleep(100);
				try
				{
					r = get(port, "/NirvanaXMLPlugin/s2");
				}
				catch (java.io.IOException notYetListening)
				{
				}
			}
			assertTrue("no answer at /NirvanaXMLPlugin/", r != null && r.text().contains("Nirvana-RealmServer-ChannelList"));
		}
		finally
		{
			realm.close();
		}
	}

	@Test
	public void changePasswordNeedsTheOldPasswordAndSetsTheNewOne() throws Exception
	{
		assertEquals(401, get("/passwd/").myCode);
		assertEquals(401, call("POST", "/passwd/", "bob", "wrong", "application/x-www-form-urlencoded", "newpass1=x&newpass2=x").myCode);

		// The old password goes both in the Basic header and in the oldpass field, and newpass1
		// and newpass2 match.
		Reply changed = call("POST", "/passwd/", "bob", "oldpw", "application/x-www-form-urlencoded", "oldpass=oldpw&newpass1=newpw&newpass2=newpw");
		assertEquals(200, changed.myCode);
		assertTrue(changed.text(), changed.text().contains("has successfully been changed"));

		// After the change, the old password no longer authenticates and the new one does; later
		// requests as bob need the new password.
		assertEquals(401, call("GET", "/passwd/", "bob", "oldpw", null, null).myCode);
		Reply page = call("GET", "/passwd/", "bob", "newpw", null, null);
		assertEquals(200, page.myCode);
		assertTrue(page.text(), page.text().contains("name=\"newpass1\"") && page.text().contains("name=\"oldpass\""));
	}

	@Test
	public void changePasswordFormWithoutTheRightCurrentPasswordChangesNothing() throws Exception
	{
		// Both forms are sent with dave's correct Basic credentials, one missing oldpass and one
		// with a wrong oldpass. Neither may change the password, as the final GET with the old
		// password shows.
		for (String form : new String[] { "newpass1=x&newpass2=x", "oldpass=wrong&newpass1=x&newpass2=x" })
		{
			Reply r = call("POST", "/passwd/", "dave", "oldpw", "application/x-www-form-urlencoded", form);
			assertTrue(r.text(), !r.text().contains("has successfully been changed"));
		}
		assertEquals(200, call("GET", "/passwd/", "dave", "oldpw", null, null).myCode);
	}

	@Test
	public void changePasswordTakesASpaceAndAPlusFromTheForm() throws Exception
	{
		// In form encoding, + stands for a space and %2B for a literal plus, so the new password
		// is new pw+1, which the GET below uses.
		Reply changed = call("POST", "/passwd/", "carol", "oldpw", "application/x-www-form-urlencoded",
				"oldpass=oldpw&newpass1=new+pw%2B1&newpass2=new+pw%2B1&change=CHANGE");
		assertEquals(200, changed.myCode);
		assertTrue(changed.text(), changed.text().contains("has successfully been changed"));

		assertEquals(200, call("GET", "/passwd/", "carol", "new pw+1", null, null).myCode);
	}

	@Test
	public void aPostBodyLeftUnreadDoesNotSpoilTheNextRequestOnTheConnection() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", sHttpPort))
		{
			s.setSoTimeout(30000);
			s.setTcpNoDelay(true);
			OutputStream out = s.getOutputStream();
			// the body comes after the headers, as it may from HttpURLConnection; the 401 leaves it unread
			out.write(("POST /passwd/ HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Basic "
					+ Base64.getEncoder().encodeToString("bob:wrong".getBytes(StandardCharsets.UTF_8))
					+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 21\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// The pause lets the server answer the headers before the 21 body bytes arrive.
			Thread.sleep(300);
			out.write("newpass1=x&newpass2=x".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Reads one byte at a time up to the blank line, so no byte of a following response is
			// consumed.
			while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
				head.write(s.getInputStream().read());
			String reply = head.toString(StandardCharsets.US_ASCII);
			assertTrue(reply, reply.startsWith("HTTP/1.1 401") && reply.contains("Content-Length: 0"));
			// Runs only when the server keeps the connection open; if the unread body were taken
			// as the next request, the GET below would not get 200 with the image.
			if (!reply.contains("Connection: close"))
			{
				out.write("GET /files/a.png HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				String next = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				assertTrue(next, next.startsWith("HTTP/1.1 200") && next.contains("image/png"));
			}
		}
	}

	@Test
	public void proxyPassesTheRequestThrough() throws Exception
	{
		// The proxy drops the /proxy mount, so the upstream sees /some/page.
		Reply r = get("/proxy/some/page");
		assertEquals(200, r.myCode);
		assertEquals("upstream saw /some/page", r.text());
	}
}
