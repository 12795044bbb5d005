// Stand-in for the Koha catalogue server: answers the requests that the project's API sends.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

// TODO skeleton: the Koha issue writes its answers
class KohaPart implements HttpHandler {
    private final OpacServer server;

    KohaPart(OpacServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        OpacServer.send(ex, 404, "text/plain", "not found");
    }
}
