/*
 * Adds result filters and a hidden quick-list field to the WebOpacNet client. search stores the
 * plain query in lastQuery, clears currentFilters and loads filter groups from
 * GetRestrictions.ashx for the same parameters. filterResults toggles one filter in
 * currentFilters, adds each selected option to a copy of lastQuery as an extra filter field,
 * searches again, and puts the applied choices in front of the fresh filter list. Because
 * lastQuery starts as null, a search call must come before filterResults.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebOpacNet extends de.geeksfactory.opacclient.apis.WebOpacNet {
    /**
     * Holds the chosen option for each filter, keyed by the Filter object. It is null after each
     * search until the first filterResults call.
     */
    private HashMap<Filter, Filter.Option> currentFilters;
    private List<SearchQuery> lastQuery = null;

    /**
     * Sends the page-1 parameters of the query and maps each restrcontainers entry to a Filter,
     * with querytyp as identifier and kopf as label. A reply without restrcontainers gives an
     * empty list.
     */
    private List<Filter> loadFilters(List<SearchQuery> query) throws JSONException, IOException, OpacErrorException {
        JSONObject jsonObject = new JSONObject(httpGet(
                opac_url + "/de/mobile/GetRestrictions.ashx?" + buildParams(query, 1),
                getDefaultEncoding())
        );
        List<Filter> result = new ArrayList<>();
        JSONArray filterArray = jsonObject.optJSONArray("restrcontainers");
        if (filterArray == null) {
            return result;
        }
        for (int i = 0; i < filterArray.length(); i++) {
            JSONObject filter = filterArray.getJSONObject(i);
            Filter newFilter = new Filter();
            newFilter.setIdentifier(filter.getString("querytyp"));
            newFilter.setLabel(filter.getString("kopf"));
            List<Filter.Option> options = new ArrayList<>();
            JSONArray optionArray = filter.getJSONArray("restrictions");
            for (int j = 0; j < optionArray.length(); j++) {
                JSONObject option = optionArray.getJSONObject(j);
                Filter.Option newOption = newFilter.new Option(option.getString("bez"), option.getString("id"));
                // anzahl arrives as a string and must hold an integer; otherwise
                // NumberFormatException propagates.
                newOption.setResults_expected(Integer.parseInt(option.getString("anzahl")));
                options.add(newOption);
            }
            newFilter.setOptions(options);
            result.add(newFilter);
        }
        return result;
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, OpacErrorException {
        try {
            if (currentFilters == null) {
                currentFilters = new HashMap<>();
            }
            // A filter that is already present is removed, whichever option is passed. A second
            // call for the same filter therefore clears it instead of switching to the new option.
            if (currentFilters.containsKey(filter)) {
                currentFilters.remove(filter);
            } else {
                currentFilters.put(filter, option);
            }
            // Working on a copy keeps lastQuery as the unfiltered base for later toggles.
            List<SearchQuery> q = new ArrayList<>(lastQuery);
            for (Map.Entry<Filter, Filter.Option> f : currentFilters.entrySet()) {
                SearchField sf = new TextSearchField();
                sf.setId(f.getKey().getIdentifier());
                // Each chosen option becomes an extra text field. Its id is the filter identifier,
                // its data is filter=true, and its value is the option identifier.
                sf.setData(new JSONObject("{\"filter\":\"true\"}"));
                q.add(new SearchQuery(sf, f.getValue().getIdentifier()));
            }
            SearchRequestResult result = super.search(q);

            // The filter list is loaded with the filtered query. Then each applied filter is
            // inserted at index 0 as a group with one applied option, so applied groups end up in
            // front, in reverse map iteration order.
            List<Filter> filters = loadFilters(q);
            for (Map.Entry<Filter, Filter.Option> f : currentFilters.entrySet()) {
                Filter f1 = new Filter();
                f1.setLabel(f.getKey().getLabel());
                f1.setIdentifier(f.getKey().getIdentifier());
                ArrayList<Filter.Option> o = new ArrayList<>();
                Filter.Option o1 = f1.new Option();
                o1.setApplied(true);
                o1.setIdentifier(f.getValue().getIdentifier());
                o1.setLabel(f.getValue().getLabel());
                o.add(o1);
                f1.setOptions(o);
                filters.add(0, f1);
            }
            result.setFilters(filters);

            return result;
        } catch (JSONException e) {
            // JSON errors from building fields or reading the restrictions are wrapped in
            // IOException, because this override does not declare JSONException.
            throw new IOException(e);
        }
    }

    @Override
    public int getSupportFlags() {
        return super.getSupportFlags() | 4;
    }

    @Override
    public List<SearchField> parseSearchFields() throws IOException, JSONException {
        List<SearchField> searchFields = super.parseSearchFields();

        // Each quicklists entry becomes an option with id as its value and name as its label. A
        // reply without the quicklists array throws JSONException.
        String listUrl = "/de/mobile/Lists.ashx";

        JSONObject jsonObject = new JSONObject(httpGet(opac_url + listUrl, getDefaultEncoding()));
        JSONArray jsonArray = jsonObject.getJSONArray("quicklists");

        DropdownSearchField newFilter;
        List<DropdownSearchField.Option> listOptions = new ArrayList<>();

        for (int i = 0, m = jsonArray.length(); i < m; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            listOptions.add(new DropdownSearchField.Option(
                    object.getString("id"), object.getString("name")));
        }

        newFilter = new DropdownSearchField(
                "_newAcq", "Neuerwerbungen", false, listOptions
        );
        newFilter.setVisible(false);
        searchFields.add(newFilter);

        return searchFields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        for (SearchQuery singleQuery : query) {
            // A _newAcq query is rewritten into a single QS filter field that carries the list id,
            // and search runs again with it. That inner call resets currentFilters and stores the
            // rewritten query as lastQuery.
            if (singleQuery.getKey().equals("_newAcq")) {
                List<SearchQuery> q = new ArrayList<>();
                SearchField sf = new TextSearchField();
                sf.setId("QS");
                sf.setData(new JSONObject("{\"filter\":\"true\"}"));
                q.add(new SearchQuery(sf, singleQuery.getValue()));
                return search(q);
            }
        }
        // A new search discards the filter selections and records the query that filterResults
        // later builds on.
        currentFilters = null;
        lastQuery = query;
        SearchRequestResult result = super.search(query);
        result.setFilters(loadFilters(query));
        return result;
    }

}
