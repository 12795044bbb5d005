// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.searchfields;

import java.util.List;

public class DropdownSearchField extends SearchField {
    protected List<Option> dropdownValues;

    public DropdownSearchField(String id, String displayName, boolean advanced,
            List<Option> dropdownValues) {
        super(id, displayName, advanced);
        this.dropdownValues = dropdownValues;
    }

    public List<Option> getDropdownValues() { return dropdownValues; }

    public static class Option {
        private final String key;
        private final String value;

        public Option(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public String getValue() { return value; }
    }
}
