// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.searchfields;

public class TextSearchField extends SearchField {
    protected boolean halfWidth;
    protected boolean freeSearch;
    protected boolean number;

    public TextSearchField() {
    }

    public TextSearchField(String id, String displayName, boolean advanced, boolean halfWidth,
            String hint, boolean freeSearch, boolean number) {
        super(id, displayName, advanced);
        this.halfWidth = halfWidth;
        this.hint = hint;
        this.freeSearch = freeSearch;
        this.number = number;
    }

    public boolean isNumber() { return number; }
    public void setNumber(boolean number) { this.number = number; }
}
