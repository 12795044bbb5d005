// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import java.util.List;
import java.util.Objects;

/**
 * Two filters are equal when their identifiers are, so a copy finds the original in a map.
 */
public class Filter {
    private String label;
    private String identifier;
    private List<Option> options;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public List<Option> getOptions() { return options; }
    public void setOptions(List<Option> options) { this.options = options; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Filter && Objects.equals(identifier, ((Filter) o).identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifier);
    }

    public class Option {
        private String label;
        private String identifier;
        private boolean applied;
        private boolean loadnext;
        private int results_expected;

        public Option() {
        }

        public Option(String label, String identifier) {
            this.label = label;
            this.identifier = identifier;
        }

        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public String getIdentifier() { return identifier; }
        public void setIdentifier(String identifier) { this.identifier = identifier; }
        public boolean isApplied() { return applied; }
        public void setApplied(boolean applied) { this.applied = applied; }
        public boolean getLoadnext() { return loadnext; }
        public void setLoadnext(boolean loadnext) { this.loadnext = loadnext; }
        public int getResults_expected() { return results_expected; }
        public void setResults_expected(int results_expected) { this.results_expected = results_expected; }
    }
}
