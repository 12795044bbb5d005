// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.searchfields;

public class BarcodeSearchField extends TextSearchField {
    public BarcodeSearchField(String id, String displayName, boolean advanced, boolean halfWidth,
            String hint) {
        super(id, displayName, advanced, halfWidth, hint, false, false);
    }
}
