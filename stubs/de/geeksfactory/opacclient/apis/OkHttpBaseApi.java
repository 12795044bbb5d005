// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.networking.HttpClientFactory;
import de.geeksfactory.opacclient.networking.NotReachableException;
import de.geeksfactory.opacclient.objects.Library;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An API that talks to its catalogue over HTTP with OkHttp.
 */
public abstract class OkHttpBaseApi extends BaseApi {
    protected OkHttpClient http_client;

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        http_client = httpClientFactory.getNewOkHttpClient();
    }

    public String httpGet(String url, String encoding) throws IOException {
        return execute(new Request.Builder().url(url).build(), encoding);
    }

    public String httpPost(String url, RequestBody data, String encoding) throws IOException {
        return execute(new Request.Builder().url(url).post(data).build(), encoding);
    }

    /**
     * Returns the body decoded with encoding. An answer without success is NotReachableException.
     */
    private String execute(Request request, String encoding) throws IOException {
        try (Response response = http_client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new NotReachableException(response.code() + " " + response.message());
            }
            return new String(response.body().bytes(), encoding);
        }
    }
}
