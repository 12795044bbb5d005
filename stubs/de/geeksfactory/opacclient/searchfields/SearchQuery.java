// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.searchfields;

public class SearchQuery {
    private final SearchField field;
    private final String value;

    public SearchQuery(SearchField field, String value) {
        this.field = field;
        this.value = value;
    }

    /**
     * The id of the field that the value was entered in.
     */
    public String getKey() { return field.getId(); }
    public String getValue() { return value; }
    public SearchField getSearchField() { return field; }
}
