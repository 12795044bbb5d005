// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.searchfields;

import org.json.JSONObject;

public abstract class SearchField {
    protected String id;
    protected String displayName;
    protected boolean advanced;
    protected String hint;
    protected boolean visible = true;
    protected JSONObject data;

    public SearchField() {
    }

    public SearchField(String id, String displayName, boolean advanced) {
        this.id = id;
        this.displayName = displayName;
        this.advanced = advanced;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getHint() { return hint; }
    public void setHint(String hint) { this.hint = hint; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public JSONObject getData() { return data; }
    public void setData(JSONObject data) { this.data = data; }
}
