/*
 * Runs the supplier side of an AIMS order against a real demo server: each test gets a fresh data
 * folder, a server started with AIMS allowed, and Setup entries 8 (web port) and 15 written before
 * the test body runs. One test writes a material record and calls the AIMS scan directly, then
 * checks that an order record exists. The other adds an issued order, fetches its acknowledgement
 * form, posts the answer and checks that the order now reads back in the acknowledged state. It
 * also checks the status codes for malformed and unsupported requests. After each test the server
 * is shut down, AIMS is disallowed again and the process-wide RMI registry is dropped.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.peldalin.gg.common.MessagesLoader;
import com.peldalin.gg.common.MessagesReader;

import dac.data.AIMSData;
import dac.data.AIMSKey;
import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.servers.aims.AIMSServer;

/**
 * The supplier's side of an order through the real AIMSWebServer (in this package for MlanDac): the demo server started with AIMS allowed, AIMS switched on
 * in Setup with web port 28081 (Setup id 8), an issued order, then the acknowledgement form
 * fetched and posted over HTTP; bad input gives 400, other methods 501. The server's scan (run)
 * opens an order for a low material.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class AIMSWebFormsTest {
	/**
	 * Port the test writes into Setup entry 8 and then sends every HTTP request to, so it must be
	 * free on the machine running the test.
	 */
	private static final int WEB_PORT = 28081;

	private MlanDac dac;
	private DataServer data;
	private RemoteClientId id;

	@BeforeEach
	void startWithAims() throws Exception {
		// A new folder for each test, set as GG_DATA_HOME before the server is created; the
		// property is process-wide and stop does not clear it.
		String dir = Files.createTempDirectory("reports-aims").toString();
		System.setProperty("GG_DATA_HOME", dir);
		// Only filled when unset, so writers another test in the same JVM already installed are
		// kept; the null writer throws all output away.
		if (G2Server.err == null)
			G2Server.out = G2Server.err = G2Server.debug = new PrintWriter(Writer.nullWriter(), true);
		// messagesLoader is a private static, so reflection is used, and only when it is empty;
		// the loader reads a Language table in the temporary folder.
		Field messages = G2Server.class.getDeclaredField("messagesLoader");
		messages.setAccessible(true);
		if (messages.get(null) == null)
			messages.set(null, new MessagesLoader((short) 0,
					new MessagesReader(new Pds(dir, "Language", LanguageKey.class, LanguageData.class))));
		// Must be set before create and init; stop turns it off again so later tests start without
		// AIMS.
		AIMSServer.allowAIMS = true;
		dac = MlanDac.create();
		// The arguments go in as a modifiable ArrayList rather than the fixed List.of result; the
		// RMI server port differs from the web port.
		dac.init(new java.util.ArrayList<>(List.of("mode=demo", "server=28199")));
		data = MlanDac.getDataServer();
		id = dac.getServerClient();
		SetupData port = new SetupData();
		port.setInt(WEB_PORT);
		// Each write must return 0, as the assertions require; the port is written before entry 15
		// is switched on.
		assertEquals(0, data.clientRequest(id, 7, DatabaseMethod.WRITE, new SetupKey(8), port, true));
		SetupData on = new SetupData();
		on.setB(true);
		assertEquals(0, data.clientRequest(id, 7, DatabaseMethod.WRITE, new SetupKey(15), on, true));
	}

	@AfterEach
	void stop() throws Exception {
		// The server is shut down before AIMS is disallowed and before the registry is unexported.
		dac.shutDown();
		AIMSServer.allowAIMS = false;
		// The registry is made once per process on the first port asked for; drop it so a
		// later server test makes its own on its port.
		Field registry = MlanDac.class.getDeclaredField("registry");
		registry.setAccessible(true);
		// The true argument forces the unexport even if calls are still in progress.
		UnicastRemoteObject.unexportObject((Remote) registry.get(null), true);
		registry.set(null, null);
	}

	@Test
	void scanOrdersALowMaterial() {
		GeneralMaterialData low = new GeneralMaterialData();
		low.setAveUsageRate(10);
		low.setQoh(10);
		low.setMinStockLevel(5);
		assertEquals(0, data.clientRequest(id, 2, DatabaseMethod.WRITE, new GeneralMaterialKey("PIGMENT"), low, true));
		// run is called on the test thread, so any order it creates already exists when the GET
		// below runs.
		dac.getAIMSServer().run();
		AIMSKey key = new AIMSKey();
		key.setMatCode("PIGMENT"); // open (state 0), sequence 0
		// GET returns 0 only when a record with this key is found, so this proves the scan wrote
		// the order.
		assertEquals(0, data.clientRequest(id, 11, DatabaseMethod.GET, key, new AIMSData(), false));
	}

	@Test
	void supplierAcknowledgesAnOrderThroughTheWebForms() throws Exception {
		AIMSKey key = new AIMSKey();
		key.setMatCode("RESIN");
		key.setState((byte) 1); // issued
		AIMSData order = new AIMSData();
		order.setAckId(4711);
		// The ack id 4711 is the Id that the form URL and the POST body carry below.
		assertEquals(0, data.clientRequest(id, 11, DatabaseMethod.ADD, key, order, true));

		HttpClient http = HttpClient.newHttpClient();
		String base = "http://127.0.0.1:" + WEB_PORT;
		// All five query parameters are given; the returned page must be HTML that contains the
		// posting form's target and the order's id.
		HttpResponse<String> form = http.send(HttpRequest.newBuilder(URI.create(base
				+ "/AckFormServlet?Customer=Acme&PO=77&MaterialCode=RESIN&Qty=5&Id=4711&SeqNo=0")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, form.statusCode());
		assertTrue(form.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
		assertTrue(form.body().contains("SupplierAckServlet"));
		assertTrue(form.body().contains("4711"));

		// The form-encoded body names the same id, material and sequence number 0 as the stored
		// key.
		HttpResponse<String> ack = http.send(HttpRequest.newBuilder(URI.create(base + "/SupplierAckServlet"))
				.POST(HttpRequest.BodyPublishers.ofString(
						"Id=4711&MaterialCode=RESIN&Message=on+time&Party=Bob&Month=1&Day=5&Year=2027&SeqNo=0"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, ack.statusCode());
		// Reading with state 2 succeeds only if the post moved the order out of state 1.
		key.setState((byte) 2); // acknowledged
		assertEquals(0, data.clientRequest(id, 11, DatabaseMethod.GET, key, new AIMSData(), false));

		// A parameter without "=value" gives 400 on GET and on POST alike, and a GET to the
		// POST-only servlet gives 501.
		assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(base + "/AckFormServlet?Customer")).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(base + "/ShipmentServlet"))
				.POST(HttpRequest.BodyPublishers.ofString("Status")).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(501, http.send(HttpRequest.newBuilder(URI.create(base + "/SupplierAckServlet")).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
