// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import org.json.JSONObject;

public class Library {
    private JSONObject data;

    public JSONObject getData() { return data; }
    public void setData(JSONObject data) { this.data = data; }
}
