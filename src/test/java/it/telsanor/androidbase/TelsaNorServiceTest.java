/*
 * Checks TelsaNorService's getData and sendPostData against a local HttpServer whose reply status
 * and body are taken from the request path, including what each call returns once that server is
 * stopped.
 */
package it.telsanor.androidbase;

import static it.telsanor.androidbase.SiteServer.app;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelsaNorServiceTest {
	HttpServer server;
	String url;
	TelsaNorService service;

	/** A server that answers /N with status N and the body [N]. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A request for /404 gives status 404 and the body [404]. A path that is not a number
			// throws here, and no reply is sent.
			int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
			byte[] body = ("[" + status + "]").getBytes();
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		service = TelsaNorService.getInstance(app());
	}

	@Test
	public void getDataGivesTheBodyOnlyOn200And201() {
		assertEquals("[200]", service.getData(url + 200));
		assertEquals("[201]", service.getData(url + 201));
		assertNull(service.getData(url + 404));
		// With the server stopped, the connection fails, and getData is expected to give null.
		server.stop(0);
		assertNull(service.getData(url + 200));
	}

	@Test
	public void sendPostDataTellsSuccessTheStatusOrTheError() throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("token", "t");
		AsyncResponse ok = service.sendPostData(url + 201, form);
		assertTrue(AsyncResponse.isOk(ok));
		assertEquals(201, ok.getArrayData().getInt(0));
		assertNull(ok.getObjectData());

		AsyncResponse error = service.sendPostData(url + 500, form);
		assertFalse(AsyncResponse.isOk(error));
		assertEquals(Integer.valueOf(500), error.getStatus());
		assertEquals("[500]", error.getStatusMessage());

		// A null form is expected to give status -1, the same as an unreachable server gives
		// below.
		assertEquals(Integer.valueOf(-1), service.sendPostData(url + 200, null).getStatus());
		server.stop(0);
		assertEquals(Integer.valueOf(-1), service.sendPostData(url + 200, form).getStatus());
		// isOk takes null and answers false rather than throwing.
		assertFalse(AsyncResponse.isOk(null));
	}
}
