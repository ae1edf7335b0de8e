package dac.servers.aims;

import com.sun.net.httpserver.HttpServer;

import dac.remote.RemoteClientId;
import dac.servers.G2Server;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Starts up a Web server. This server handles all the Web processing for the AIMS example.
 */

public class AIMSWebServer {

    private final static String serverName = "Acme.Serve";
    private final static String serverVersion = "v1.7 of 13nov96";
    private final static String serverUrl = "http://www.acme.com/java/software/Acme.Serve.Serve.html";

    private HttpServer httpServer;

    /**
     * Returns the HTML address element of this server.
     */

    public static String getAddress() {
        return ("<ADDRESS><a href=\"" + serverUrl + "\">" + serverName + " " +
                serverVersion + "</a></ADDRESS>");
    }

    AIMSWebServer(AIMSServer aims, int p, RemoteClientId id) {
        try {
            InetSocketAddress address = new InetSocketAddress(p);
            // Backlog 0 lets the platform pick the pending-connection queue length. Each context
            // below sends every path starting with its prefix to one handler.
            httpServer = HttpServer.create(address, 0);
            httpServer.createContext("/AckFormServlet", new AckFormServlet(aims));
            httpServer.createContext("/SupplierAckServlet", new SupplierAckServlet(aims, id));
            httpServer.createContext("/ShipmentFormServlet", new ShipmentFormServlet(aims));
            httpServer.createContext("/ShipmentServlet", new ShipmentServlet(aims, id));
            httpServer.start();
            G2Server.out.println(AIMSServer.getMsg("Starting AIMS Transaction Server."));
        } catch (IOException e) {
            // Only HttpServer.create throws here, so a failed bind leaves httpServer null and
            // shutDown does nothing.
            e.printStackTrace(G2Server.debug);
        }
    }

    /**
     * Shuts down the Web server. It is safe to call this function even if the server is already
     * shutdown.
     */
    public void shutDown() {
        if (httpServer != null) {
            // Delay 0 stops without waiting for open exchanges to finish. Clearing the field makes
            // a second call a no-op.
            httpServer.stop(0);
            httpServer = null;
        }
    }

}
