// Stand-in for the BibConnector catalogue server: answers the requests that the project's API sends.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

// TODO skeleton: the BibConnector issue writes its answers
class BibConnectorPart implements HttpHandler {
    private final OpacServer server;

    BibConnectorPart(OpacServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        OpacServer.send(ex, 404, "text/plain", "not found");
    }
}
