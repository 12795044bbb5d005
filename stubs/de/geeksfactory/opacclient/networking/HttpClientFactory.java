// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.networking;

import okhttp3.OkHttpClient;

/**
 * Hands each API the HTTP client it talks to its catalogue with.
 */
public class HttpClientFactory {
    public OkHttpClient getNewOkHttpClient() {
        return new OkHttpClient();
    }
}
