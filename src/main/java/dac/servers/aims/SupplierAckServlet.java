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
 * Class for creating servlet to process supplier acknowledgment.
 * 
 */
public class SupplierAckServlet extends GenericServlet {

	private AIMSServer aimsServer;
	private RemoteClientId clientId;

	/**
	 * Creates servlet for processing supplier acknowledgment.
	 * 
	 * @param aimsServer
	 *            the AIMS server object.
	 * @param clientId
	 *            the client ID to use.
	 */
	SupplierAckServlet(AIMSServer aimsServer, RemoteClientId clientId) {
		this.aimsServer = aimsServer;
		this.clientId = clientId;
	}

	/**
	 * Processes the supplier's acknowledgment.
	 * 
	 * @param ex
	 *            the exchange to process.
	 * @throws IOException
	 */
	private void doPost(HttpExchange ex) throws IOException {
		G2Server.out.println(getMsg("Incoming acknowledgment at") + " "
				+ new Date());
		int seqNo;
		int id;
		int year;
		int day;
		int month;
		int errorCode = 0;
		boolean status = true;
		byte[] bytes;
		Calendar cal = Calendar.getInstance();
		long date = 0;
		String message;
		String material;
		String party;
		AIMSKey key;
		DataOutputStream dos;
		QueryParser parser;

		// The body is decoded as UTF-8 form text. A body the parser rejects gets a 400 and nothing
		// is acknowledged.
		bytes = readContent(ex);
		message = new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
		parser = new QueryParser(message);
		if (parser.parse() != true) {
			sendErrorPage(ex, 400);
			return;
		}
		id = parser.getValue("Id", 0);
		material = parser.getValue("MaterialCode");
		message = parser.getValue("Message");
		party = parser.getValue("Party");
		month = parser.getValue("Month", 0);
		day = parser.getValue("Day", 0);
		// Year defaults to 2000 when absent. Id, Month, Day and SeqNo default to 0.
		year = parser.getValue("Year", 2000);
		seqNo = parser.getValue("SeqNo", 0);
		// Clearing first removes the current time of day, so the date is midnight of the given
		// day. Calendar months start at 0, hence month - 1.
		cal.clear();
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.YEAR, year);
		date = cal.getTimeInMillis();
		key = new AIMSKey();
		key.setMatCode(material);
		// ordered state
		key.setState((byte) 1);
		// The cast keeps only the low eight bits of SeqNo, so 300 becomes 44.
		key.setSeqNo((byte) seqNo);
		// An exception from acknowledge gives a 400 with no reply page. A false result still gives
		// the normal page, carrying the error text.
		try {
			status = aimsServer.acknowledge(clientId, key, party, message,
					false, date, id);
			if (status != true) {
				errorCode = 1;
			}
		} catch (Exception e) {
			sendErrorPage(ex, 400);
			return;
		}
		queueHtml(ex);
		dos = new DataOutputStream(ex.getResponseBody());
		dos.writeBytes("<html>");
		dos.writeBytes("<head>");
		dos.writeBytes("<meta charset=\"UTF-8\">");
		if (errorCode != 0) {
			dos.write(("<title>"
					+ getMsg("Acknowledgement Submission") + "</title>").getBytes(StandardCharsets.UTF_8));
			dos.writeBytes("</head><br>");
			dos.write(("<body>"
					+ getMsg("Error submitting acknowledgement") + ". ").getBytes(StandardCharsets.UTF_8));
		} else {
			dos.write(("<title>" + getMsg("Acknowledgement Submitted")
					+ "</title>").getBytes(StandardCharsets.UTF_8));
			dos.writeBytes("</head><br>");
			dos.write(("<body>" + getMsg("Acknowledgement submitted")
					+ ".").getBytes(StandardCharsets.UTF_8));
		}
		dos.writeBytes("</body>");
		dos.writeBytes("</html>");
		return;
	}

	/**
	 * Handles the incoming HTTP requests.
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
		// Closing here covers both branches and the early returns in doPost.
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
		return G2Server.getText((short) 31, text);
	}
}
