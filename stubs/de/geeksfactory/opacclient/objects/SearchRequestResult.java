// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import java.util.List;

public class SearchRequestResult {
    private final List<SearchResult> results;
    private final int total_result_count;
    private final int page_index;
    private List<Filter> filters;

    public SearchRequestResult(List<SearchResult> results, int total_result_count, int page_index) {
        this.results = results;
        this.total_result_count = total_result_count;
        this.page_index = page_index;
    }

    /**
     * page_count is not kept: nothing here reads it.
     */
    public SearchRequestResult(List<SearchResult> results, int total_result_count, int page_count,
            int page_index) {
        this(results, total_result_count, page_index);
    }

    public List<SearchResult> getResults() { return results; }
    public int getTotal_result_count() { return total_result_count; }
    public int getPage_index() { return page_index; }
    public List<Filter> getFilters() { return filters; }
    public void setFilters(List<Filter> filters) { this.filters = filters; }
}
