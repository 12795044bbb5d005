// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.searchfields;

public class CheckboxSearchField extends SearchField {
    public CheckboxSearchField(String id, String displayName, boolean advanced) {
        super(id, displayName, advanced);
    }
}
