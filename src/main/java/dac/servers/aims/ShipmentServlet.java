/*
 * Accepts shipment updates posted over HTTP and passes them to the AIMS server, either as a
 * completed shipment or as a new projected ship date. handle admits only POST and then closes the
 * exchange. doPost decodes the UTF-8 form body, builds a material key and fields from it, and
 * picks the action from the Status field. It then writes a short localized HTML page reporting
 * success or failure. Every request uses the server and client ID given to the constructor.
 */
package dac.servers.aims;

import com.sun.net.httpserver.HttpExchange;

import dac.data.AIMSKey;
import dac.remote.RemoteClientId;
import dac.servers.G2Server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Class for processing shipping messages based on HTTP.
 * 
 */
public class ShipmentServlet extends GenericServlet {

	private AIMSServer aimsServer;
	private RemoteClientId clientId;

	/**
	 * Creates a servlet for processing Shipment messages.
	 * 
	 * @param aimsServer
	 *            the AIMSServer to use.
	 * @param clientId
	 *            the client ID to use.
	 */
	ShipmentServlet(AIMSServer aimsServer, RemoteClientId clientId) {
		this.aimsServer = aimsServer;
		this.clientId = clientId;
	}

	/**
	 * Processes a shipping message.
	 * 
	 * @param ex
	 *            the exchange to process.
	 * @throws IOException
	 */
	private void doPost(HttpExchange ex) throws IOException {
		G2Server.out.println(getMsg("Shipment submission at") + " "
				+ new Date());
		int seqNo;
		int id;
		int year;
		int day;
		int month;
		int trackNo;
		int errorCode = 0;
		byte[] bytes;
		Calendar cal = Calendar.getInstance();
		long date = 0;
		String message;
		String material;
		String party;
		String status;
		String carrier;
		AIMSKey key;
		DataOutputStream dos;
		QueryParser parser;

		bytes = readContent(ex);
		message = new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
		parser = new QueryParser(message);
		if (parser.parse() != true) {
			sendErrorPage(ex, 400);
			return;
		}
		// Missing numeric fields take these defaults: 0 for all of them except Year, which
		// defaults to 2000.
		id = parser.getValue("Id", 0);
		material = parser.getValue("MaterialCode");
		message = parser.getValue("Message");
		party = parser.getValue("Party");
		month = parser.getValue("Month", 0);
		day = parser.getValue("Day", 0);
		trackNo = parser.getValue("TrackNo", 0);
		year = parser.getValue("Year", 2000);
		seqNo = parser.getValue("SeqNo", 0);
		status = parser.getValue("Status");
		carrier = parser.getValue("Carrier");
		// clear() zeroes every field first, so the resulting time is midnight of the given day.
		// The default lenient Calendar rolls out-of-range values, such as day 0 or month -1, into
		// the neighbouring month or year.
		cal.clear();
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.YEAR, year);
		date = cal.getTimeInMillis();
		key = new AIMSKey();
		key.setMatCode(material);
		// shipped state
		key.setState((byte) 2);
		// The cast keeps only the low eight bits, so a SeqNo of 200 becomes -56.
		key.setSeqNo((byte) seqNo);
		// Only "shipped" and "delayed" reach the server; any other status gets a 400 and changes
		// nothing.
		switch (status) {
		case "shipped":
			if (aimsServer.shipped(clientId, key, party, message, carrier,
					trackNo, id) != true)
				errorCode = 1;
			break;
		case "delayed":
			// The date built above is used only in this branch.
			if (aimsServer.resetProjectedShipDate(clientId, key, date) != true)
				errorCode = 1;
			break;
		default:
			sendErrorPage(ex, 400);
			return;
		}
		// A false result from the server still produces the HTML page, with error text instead of
		// an error status.
		queueHtml(ex);
		dos = new DataOutputStream(ex.getResponseBody());
		dos.writeBytes("<html>");
		dos.writeBytes("<head>");
		dos.writeBytes("<meta charset=\"UTF-8\">");
		if (errorCode != 0) {
			dos.write(("<title>" + getMsg("Shipmentment Submission")
					+ "</title>").getBytes(StandardCharsets.UTF_8));
			dos.writeBytes("</head><br>");
			dos.write(("<body>"
					+ getMsg("Error submitting shipment") + ". ").getBytes(StandardCharsets.UTF_8));
		} else {
			dos.write(("<title>" + getMsg("Shipment Submitted")
					+ "</title>").getBytes(StandardCharsets.UTF_8));
			dos.writeBytes("</head><br>");
			dos.write(("<body>" + getMsg("Shipment submitted")
					+ ".").getBytes(StandardCharsets.UTF_8));
		}
		dos.writeBytes("</body>");
		dos.writeBytes("</html>");
		return;
	}

	/**
	 * Handles a HTTP exchange.
	 * 
	 * @param ex
	 *            the exchange to process.
	 * @throws IOException
	 */
	@Override
	public void handle(HttpExchange ex) throws IOException {
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			doPost(ex);
		else
			sendErrorPage(ex, 501);
		// The exchange is closed after every path, including doPost's early returns after an error
		// page.
		ex.close();
		return;
	}

	/**
	 * Gets the translated text for a message.
	 * 
	 * @param text
	 *            the text to translate.
	 * @return the translated text.
	 */
	private static String getMsg(String text) {
		// Every message of this servlet is looked up under the same fixed number.
		return G2Server.getText((short) 33, text);
	}
}
