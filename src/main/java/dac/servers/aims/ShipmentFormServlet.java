/*
 * Serves a GET-only HTML form that records a shipment against an order line. handle sends GET
 * requests to doGet, answers any other method with a 501 error page, and closes the exchange
 * either way. doGet parses the query, rejects a malformed one with 400, and echoes the order
 * fields escaped. It then adds inputs for the party, a shipped-or-delayed status, a date, a
 * carrier, a tracking number and a comment. The form posts to /ShipmentServlet, and every label
 * comes through getMsg.
 */
package dac.servers.aims;

import com.sun.net.httpserver.HttpExchange;

import dac.servers.G2Server;

import java.io.IOException;
import java.util.Date;

/**
 * This servlet creates a web page to process a message sent to
 * the supplier.
 */

public class ShipmentFormServlet extends GenericServlet {

    /**
     * Constructs a ShipmentFormServlet.
     */

    ShipmentFormServlet(AIMSServer aims) {
    }

    private void doGet(HttpExchange http) throws IOException {
        G2Server.out.println(getMsg("Shipment form request at") + " " + new Date());
        
        // Decoding happens inside QueryParser, so "PO=12%2F3" arrives here as "12/3"; missing
        // fields come back as "".
        QueryParser parser = new QueryParser(http.getRequestURI());

        // A query piece with no '=' makes parse fail, and then only the 400 page is sent; handle
        // still closes the exchange.
        if (!parser.parse()) {
            sendErrorPage(http, 400);
            return;
        }

        String cust = parser.getValue("Customer");
        String po = parser.getValue("PO");
        String mat = parser.getValue("MaterialCode");
        String qty = parser.getValue("Qty");
        String id = parser.getValue("Id");
        String ackseq = parser.getValue("SeqNo");
        String unit = parser.getValue("Unit");

        // Reached only when the query parsed, and before any byte of the body is written.
        queueHtml(http);

        // The page goes out as UTF-8, as its META tag says, so translated text keeps every char.
        Utf8Out out = new Utf8Out(http.getResponseBody());

        out.writeBytes("<HTML>\n");
        out.writeBytes("<HEAD>\n");
        out.writeBytes("<META CHARSET=\"UTF-8\">\n");
        out.writeBytes("<TITLE> " + getMsg("G2 Shipment Acknowledgement") + "</TITLE>\n");
        out.writeBytes("</HEAD>\n");
        out.writeBytes("<BODY>\n");

        out.writeBytes("<FORM METHOD=\"POST\" ACTION=\"/ShipmentServlet\">\n\n");
        out.writeBytes("<TABLE>\n");

        // Id, SeqNo and MaterialCode are resent as hidden fields, so the POST carries the
        // identifiers this GET received. Escaping keeps a quote inside a value from ending the
        // VALUE attribute.
        out.writeBytes("<INPUT TYPE=\"hidden\" NAME=\"Id\" SIZE=\"32\" MAXLENGTH=\"32\" VALUE=\"" + escapeHtml(id) + "\" > \n");
        out.writeBytes("<INPUT TYPE=\"hidden\" NAME=\"SeqNo\" SIZE=\"32\" MAXLENGTH=\"32\" VALUE=\"" + escapeHtml(ackseq) + "\" > \n");
        out.writeBytes("<INPUT TYPE=\"hidden\" NAME=\"MaterialCode\" SIZE=\"20\" MAXLENGTH=\"20\" VALUE=\"" + escapeHtml(mat) + "\" > \n");

        out.writeBytes("<BR>\n");
        out.writeBytes("<TR><TD>" + getMsg("Customer") + ":    </TD><TD>" + escapeHtml(cust) + "</TD></TR>");
        out.writeBytes("<TR><TD>" + getMsg("PO Number") + ":   </TD><TD>" + escapeHtml(po) + "</TD></TR>");
        out.writeBytes("<TR><TD>" + getMsg("Material") + ":    </TD><TD>" + escapeHtml(mat) + "</TD></TR>");
        // Qty and Unit are joined with no space, so Qty=5 and Unit=kg show as "5kg".
        out.writeBytes("<TR><TD>" + getMsg("Qty Ordered") + ": </TD><TD>" + escapeHtml(qty) + escapeHtml(unit) + "</TD></TR>");
        out.writeBytes("<TR><TD>" + getMsg("Shipment Ack Party") + ":</TD><TD>" +
                "<INPUT TYPE=\"text\" NAME=\"Party\"    SIZE=\"20\" MAXLENGTH=\"20\" ></TD></TR>");
        out.writeBytes("</TABLE> \n");

        // Both radios share the NAME Status, so one of "shipped" or "delayed" is sent, and CHECKED
        // makes "shipped" the default.
        out.writeBytes("<INPUT TYPE=\"radio\" NAME=\"Status\" VALUE=\"shipped\" CHECKED> " + getMsg("Shipped") + " <BR>\n");
        out.writeBytes("<INPUT TYPE=\"radio\" NAME=\"Status\" VALUE=\"delayed\"> " + getMsg("Delayed") + "  <BR>\n");

        // One date picker serves both statuses, and only this label tells the user which date to
        // give.
        out.writeBytes(getMsg("Shipped date/New projected ship date") + ": ");

        // MONTH
        out.writeBytes("<SELECT NAME=\"Month\"> \n");
        // Month VALUEs are fixed numbers 1–12 while the labels are translated, so picking the
        // label for April sends Month=4 in any language. With no option SELECTED, the first one,
        // 1, is sent by default.
        out.writeBytes("   <OPTION VALUE=\"1\"> " + getMsg("January  ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"2\"> " + getMsg("February ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"3\"> " + getMsg("March    ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"4\"> " + getMsg("April    ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"5\"> " + getMsg("May      ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"6\"> " + getMsg("June     ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"7\"> " + getMsg("July     ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"8\"> " + getMsg("August   ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"9\"> " + getMsg("September") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"10\">" + getMsg("October ") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"11\">" + getMsg("November") + "  \n");
        out.writeBytes("   <OPTION VALUE=\"12\">" + getMsg("December") + "  \n");
        out.writeBytes("</SELECT>");

        // DAY
        out.writeBytes("<SELECT NAME=\"Day\"> \n");
        // Day lists 1–31 for every month and defaults to 1.
        out.writeBytes("   <OPTION VALUE=\"1\"> 1  \n");
        out.writeBytes("   <OPTION VALUE=\"2\"> 2  \n");
        out.writeBytes("   <OPTION VALUE=\"3\"> 3  \n");
        out.writeBytes("   <OPTION VALUE=\"4\"> 4  \n");
        out.writeBytes("   <OPTION VALUE=\"5\"> 5  \n");
        out.writeBytes("   <OPTION VALUE=\"6\"> 6  \n");
        out.writeBytes("   <OPTION VALUE=\"7\"> 7  \n");
        out.writeBytes("   <OPTION VALUE=\"8\"> 8  \n");
        out.writeBytes("   <OPTION VALUE=\"9\"> 9  \n");
        out.writeBytes("   <OPTION VALUE=\"10\"> 10 \n");
        out.writeBytes("   <OPTION VALUE=\"11\"> 11 \n");
        out.writeBytes("   <OPTION VALUE=\"12\"> 12 \n");
        out.writeBytes("   <OPTION VALUE=\"13\"> 13 \n");
        out.writeBytes("   <OPTION VALUE=\"14\"> 14 \n");
        out.writeBytes("   <OPTION VALUE=\"15\"> 15 \n");
        out.writeBytes("   <OPTION VALUE=\"16\"> 16 \n");
        out.writeBytes("   <OPTION VALUE=\"17\"> 17 \n");
        out.writeBytes("   <OPTION VALUE=\"18\"> 18 \n");
        out.writeBytes("   <OPTION VALUE=\"19\"> 19 \n");
        out.writeBytes("   <OPTION VALUE=\"20\"> 20 \n");
        out.writeBytes("   <OPTION VALUE=\"21\"> 21 \n");
        out.writeBytes("   <OPTION VALUE=\"22\"> 22 \n");
        out.writeBytes("   <OPTION VALUE=\"23\"> 23 \n");
        out.writeBytes("   <OPTION VALUE=\"24\"> 24 \n");
        out.writeBytes("   <OPTION VALUE=\"25\"> 25 \n");
        out.writeBytes("   <OPTION VALUE=\"26\"> 26 \n");
        out.writeBytes("   <OPTION VALUE=\"27\"> 27 \n");
        out.writeBytes("   <OPTION VALUE=\"28\"> 28 \n");
        out.writeBytes("   <OPTION VALUE=\"29\"> 29 \n");
        out.writeBytes("   <OPTION VALUE=\"30\"> 30 \n");
        out.writeBytes("   <OPTION VALUE=\"31\"> 31 \n");
        out.writeBytes("</SELECT> ");

        // YEAR
        out.writeBytes("<SELECT NAME=\"Year\" > \n");
        // Years run from 2000 to 2003 and default to 2000.
        out.writeBytes("   <OPTION VALUE=\"2000\"> 2000 \n");
        out.writeBytes("   <OPTION VALUE=\"2001\"> 2001 \n");
        out.writeBytes("   <OPTION VALUE=\"2002\"> 2002 \n");
        out.writeBytes("   <OPTION VALUE=\"2003\"> 2003 \n");
        out.writeBytes("</SELECT> </PRE>\n");

        out.writeBytes("<br/>");
        out.writeBytes("<label for=\"Carrier\">" + getMsg("Carrier ") + "</label> ");
        // Carrier and TrackNo are plain text fields, and MAXLENGTH caps them at 20 and 9
        // characters in the browser.
        out.writeBytes("<INPUT TYPE=\"text\" NAME=\"Carrier\" id=\"Carrier\" SIZE=\"20\" MAXLENGTH=\"20\"><br/>");
        out.writeBytes("<label for=\"TrackNo\">" + getMsg("Track No.") + "</label> ");
        out.writeBytes("<INPUT TYPE=\"text\" NAME=\"TrackNo\" id=\"TrackNo\" SIZE=\"9\" MAXLENGTH=\"9\"> \n");


        out.writeBytes("<PRE>" + getMsg("Comment") + ": </PRE>");
        out.writeBytes("<TEXTAREA NAME=\"Message\"  ROWS=10 COLS=60 ></TEXTAREA> <br> \n");

        out.writeBytes("<br/>");
        // The submit button has no NAME, so it adds no pair to the POST.
        out.writeBytes("<INPUT TYPE=\"submit\" VALUE=\"" + getMsg("Acknowledge") + "\"> \n");
    }

    /**
     * Only GET is served, and any other method gets 501. close runs after either branch, including
     * after doGet returns early with 400.
     */
    public void handle(HttpExchange http) throws IOException {
        if ("GET".equalsIgnoreCase(http.getRequestMethod()))
            doGet(http);
        else
            sendErrorPage(http, 501);
        http.close();
    }
    
    /**
     * Fetches display text for key from text group 32, which every label in this servlet uses; the
     * English phrase itself is the key.
     */
    private static String getMsg(String key) {
        return G2Server.getText((short) 32, key);
    }

    // Escapes request values so they cannot inject markup into the page.
    private static String escapeHtml(String s) {
        // Each of the five markup chars becomes an entity in a single pass, so "a<b" gives
        // "a&lt;b" and an existing "&amp;" becomes "&amp;amp;". All other chars pass through
        // unchanged.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
