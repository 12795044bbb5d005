// Stand-in for the Sisis catalogue server: answers the requests that the project's API sends.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

// TODO skeleton: the Sisis issue writes its answers
class SisisPart implements HttpHandler {
    private final OpacServer server;

    SisisPart(OpacServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        OpacServer.send(ex, 404, "text/plain", "not found");
    }
}
