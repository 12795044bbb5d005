package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OpacApi;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.opacapp.libopacplus.Example;

import opacserver.OpacServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the stand-in catalogue server on a free port for each test, and creates APIs from the
 * example's library configs pointed at it.
 */
public abstract class ServerTestBase {
    protected OpacServer server;

    @Before
    public void startServer() throws Exception {
        server = new OpacServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The API of example/libraries/name.json, created as the example does.
     */
    protected OpacApi api(String name) throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("example/libraries", name + ".json")),
                "UTF-8").replace("localhost:8080", "localhost:" + server.getPort());
        return Example.create(new JSONObject(config));
    }
}
