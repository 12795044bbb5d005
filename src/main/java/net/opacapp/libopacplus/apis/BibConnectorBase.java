package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OkHttpBaseApi;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks the BibConnector JSON interface: every request is one JSON object posted to the
 * library's baseurl, naming the method, the session and the method's data.
 */
public abstract class BibConnectorBase extends OkHttpBaseApi {
    /**
     * The version of the interface this client speaks. BibConnector sends it in getConfiguration.
     */
    protected static final String VERSION_KEY = "1.0";

    protected String sessionid;

    /**
     * Sends one request and returns the answer. An answer that is not JSON, or an HTTP failure,
     * is an IOException.
     */
    protected JSONObject communicate(String method, JSONObject data) throws IOException {
        try {
            JSONObject request = new JSONObject();
            request.put("method", method);
            request.put("sessionid", sessionid);
            request.put("data", data);
            String answer = httpPost(opac_url, RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), request.toString()),
                    "UTF-8");
            return new JSONObject(answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
