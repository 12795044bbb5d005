/*
 * Tests the WebOpacNet API from example/libraries/webopacnet.json against the local server, plus
 * one case against a MockWebServer that answers in JSON. The helpers pick a search field by
 * position, list the hit ids in order, and apply a filter option chosen by index from a result.
 * The tests cover the fields, a text search with its filters, a new-acquisitions list, restricting
 * by a filter, and dropping that restriction either by choosing the applied option again or by
 * starting a new search. They also check that restrictions come from a separate
 * GetRestrictions.ashx request and that an empty answer to it gives no filters.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.opacapp.libopacplus.Example;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WebOpacNetTest extends ServerTestBase {
    private OpacApi api;

    @Before
    public void setUp() throws Exception {
        // A new API for every test, so the restriction that one test applies never reaches
        // another.
        api = api("webopacnet");
    }

    /**
     * Searches with the value in search field number field: 0 is the text, 1 the list dropdown.
     */
    private SearchRequestResult search(int field, String value) throws Exception {
        return api.search(Collections.singletonList(
                new SearchQuery(api.getSearchFields().get(field), value)));
    }

    private static List<String> ids(SearchRequestResult result) {
        // Keeps the hits' order, so comparing with Arrays.asList also checks the order.
        return result.getResults().stream().map(SearchResult::getId).collect(Collectors.toList());
    }

    /**
     * Picks the filter and option by index in the given result and filters on the shared api, so
     * nested calls each act on the newest result.
     */
    private SearchRequestResult choose(SearchRequestResult result, int filter, int option)
            throws Exception {
        Filter f = result.getFilters().get(filter);
        return api.filterResults(f, f.getOptions().get(option));
    }

    @Test
    public void fieldsEndWithTheHiddenListDropdown() throws Exception {
        List<SearchField> fields = api.getSearchFields();
        assertEquals("text", fields.get(0).getId());
        DropdownSearchField lists = (DropdownSearchField) fields.get(1);
        assertEquals("_newAcq", lists.getId());
        assertFalse(lists.isVisible());
        // Four lists, and the second one's key is the bare name "DVD".
        assertEquals(4, lists.getDropdownValues().size());
        assertEquals("DVD", lists.getDropdownValues().get(1).getKey());
    }

    @Test
    public void searchGivesHitsAndTheirFilters() throws Exception {
        SearchRequestResult result = search(0, "Berg");
        // "Berg" finds 5 hits, and the first type option, Buch, promises 2 of them.
        assertEquals(5, result.getTotal_result_count());
        assertEquals("M0008", result.getResults().get(1).getId());
        assertEquals(2, result.getFilters().size());
        Filter type = result.getFilters().get(0);
        // The identifier comes first in this string: "MT" is the identifier and "Medienart" the
        // label.
        assertEquals("MT Medienart", type.getIdentifier() + " " + type.getLabel());
        Filter.Option option = type.getOptions().get(0);
        assertEquals("Buch Buch 2", option.getLabel() + " " + option.getIdentifier() + " "
                + option.getResults_expected());
    }

    @Test
    public void newAcquisitionListGivesItsHitsAndFilters() throws Exception {
        SearchRequestResult result = search(1, "DVD");
        // The DVD list gives exactly these three ids in this order, and the first type option
        // counts all 3 at 399.
        assertEquals(Arrays.asList("M0018", "M0023", "M0028"), ids(result));
        assertEquals(3, result.getFilters().get(0).getOptions().get(0).getResults_expected());
    }

    @Test
    public void filterRestrictsAndPutsTheAppliedFilterFirst() throws Exception {
        SearchRequestResult result = choose(search(0, "Berg"), 0, 0);
        // Buch promised 2 hits at 391, and exactly those 2 come back.
        assertEquals(Arrays.asList("M0001", "M0022"), ids(result));
        // The applied filter moves to the front with its one applied option, and the branch filter
        // "ZW" follows it.
        Filter applied = result.getFilters().get(0);
        assertEquals("MT", applied.getIdentifier());
        assertEquals(1, applied.getOptions().size());
        assertTrue(applied.getOptions().get(0).isApplied());
        assertEquals("Buch", applied.getOptions().get(0).getIdentifier());
        assertEquals("ZW", result.getFilters().get(1).getIdentifier());
    }

    @Test
    public void theAppliedOptionAgainOrANewSearchDropsTheRestriction() throws Exception {
        SearchRequestResult all = search(0, "Berg");
        // First restricts by branch (filter 1), and the branch filter then comes first. Option 0
        // of filter 0 is therefore the applied branch option, and choosing it again brings back
        // all 5 hits.
        SearchRequestResult result = choose(choose(all, 1, 0), 0, 0);
        assertEquals(5, result.getTotal_result_count());
        assertFalse(result.getFilters().get(0).getOptions().get(0).isApplied());

        // Only the restriction that this call leaves in the API matters here; the new search on
        // the next line must discard it.
        choose(all, 1, 0);
        result = choose(search(0, "Berg"), 0, 1);
        assertEquals(Collections.singletonList("M0008"), ids(result));
        // The branch filter's option must no longer be applied after the new search.
        assertFalse(result.getFilters().get(1).getOptions().get(0).isApplied());
    }

    @Test
    public void anAnswerWithoutRestrcontainersGivesNoFilters() throws Exception {
        MockWebServer mock = new MockWebServer();
        // The first answer serves the hit search with no hits. The second, "{}", answers the
        // restrictions request and has no restrcontainers.
        mock.enqueue(new MockResponse().setBody("{\"total\": 0, \"hits\": []}"));
        mock.enqueue(new MockResponse().setBody("{}"));
        mock.start();
        OpacApi api = Example.create(new JSONObject("{\"api\": \"webopacnet\", \"data\": "
                + "{\"baseurl\": \"" + mock.url("/w") + "\"}}"));
        SearchRequestResult result = api.search(Collections.singletonList(new SearchQuery(
                new TextSearchField("text", "text", false, false, null, false, false), "x")));
        assertTrue(result.getFilters().isEmpty());
        // Discards the hit request, so the next takeRequest returns the restrictions request.
        mock.takeRequest();
        // Restrictions are fetched separately, under /de/mobile below the base path, with the
        // search text and page 1.
        assertEquals("/w/de/mobile/GetRestrictions.ashx?text=x&page=1",
                mock.takeRequest().getPath());
        mock.shutdown();
    }
}
