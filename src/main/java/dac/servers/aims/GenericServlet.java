package dac.servers.aims;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the AIMS web form handlers served by AIMSWebServer: reads the request body and sends
 * the response headers or an error page.
 */
public abstract class GenericServlet implements HttpHandler {

	/**
	 * Reads the whole request body.
	 */
	protected byte[] readContent(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Sends the given status with a short HTML page.
	 */
	protected void sendErrorPage(HttpExchange ex, int status) throws IOException {
		String reason;
		switch (status) {
			case 400: reason = "Bad Request"; break;
			case 404: reason = "Not Found"; break;
			case 501: reason = "Not Implemented"; break;
			default: reason = "Error"; break;
		}
		byte[] page = ("<HTML><HEAD><TITLE>" + status + " " + reason + "</TITLE></HEAD>\n"
				+ "<BODY><H2>" + status + " " + reason + "</H2>\n" + AIMSWebServer.getAddress()
				+ "</BODY></HTML>\n").getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(status, page.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(page);
		}
	}

	/**
	 * Sends status 200 with an HTML content type; the body follows.
	 */
	protected void queueHtml(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, 0);
	}

	/**
	 * Writes each string of a form page as UTF-8 bytes, which for ASCII text are the bytes that
	 * DataOutputStream.writeBytes wrote.
	 */
	protected static final class Utf8Out {
		private final OutputStream body;

		Utf8Out(OutputStream body) {
			this.body = body;
		}

		void writeBytes(String s) throws IOException {
			body.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}
}
