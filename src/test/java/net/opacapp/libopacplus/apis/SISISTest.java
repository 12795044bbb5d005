/*
 * Tests the SISIS API, mostly against the local OpacServer through example/libraries/sisis.json,
 * and in one test against a MockWebServer that serves hand-written HTML. The shared search helper
 * builds its own TextSearchField from the given id instead of looking the field up in the API, and
 * TouchPointTest uses it too. The tests cover the hidden new-acquisitions dropdown, a search of
 * the list that one of its keys names, the filters read from open facet groups, and applying and
 * then removing a filter. The last test pins down which facet links become options and where an
 * option's count comes from.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.util.Collections;
import java.util.List;

import net.opacapp.libopacplus.Example;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SISISTest extends ServerTestBase {

    /**
     * Static and package-visible so that TouchPointTest can use it. The id serves as both first
     * constructor arguments, and the remaining flags are false or null.
     */
    static SearchRequestResult search(OpacApi api, String id, String value) throws Exception {
        return api.search(Collections.singletonList(new SearchQuery(
                new TextSearchField(id, id, false, false, null, false, false), value)));
    }

    @Test
    public void fieldsOfferTheNewAcquisitionListsWithLongerTitles() throws Exception {
        List<SearchField> fields = api("sisis").getSearchFields();
        DropdownSearchField acq = (DropdownSearchField) fields.get(1);
        assertEquals("_newAcq", acq.getId());
        assertFalse(acq.isVisible());
        // "CD" is too short, and the page's own link calls "show"
        assertEquals(3, acq.getDropdownValues().size());
        // The key is a whole query string, not a list name, and newAcquisitionsGiveTheListsHits
        // passes exactly this string as the search value.
        assertEquals("methodToCall=showAcqList&since=2010&type=DVD",
                acq.getDropdownValues().get(1).getKey());
        // The value is the display text, "eBook", which can differ from the key.
        assertEquals("eBook", acq.getDropdownValues().get(2).getValue());
    }

    @Test
    public void newAcquisitionsGiveTheListsHits() throws Exception {
        SearchRequestResult result = search(api("sisis"), "_newAcq",
                "methodToCall=showAcqList&since=2010&type=DVD");
        // The DVD list holds 2 hits, and the second one is M0028.
        assertEquals(2, result.getTotal_result_count());
        assertEquals("M0028", result.getResults().get(1).getId());
    }

    @Test
    public void filtersOfTheOpenGroups() throws Exception {
        List<Filter> filters = search(api("sisis"), "free", "e").getFilters();
        assertEquals(2, filters.size());
        Filter type = filters.get(0);
        // Label and identifier are checked together: "Medientyp" is the label and "type" the
        // identifier.
        assertEquals("Medientyp type", type.getLabel() + " " + type.getIdentifier());
        // Unlike Koha's absolute URLs, an option identifier here is only the query string of its
        // refine link.
        assertEquals("f=type&methodToCall=refineSearch&v=Buch",
                type.getOptions().get(0).getIdentifier());
        assertEquals(12, type.getOptions().get(0).getResults_expected());
        // The fourth option of the type group is the load-next entry.
        assertTrue(type.getOptions().get(3).getLoadnext());
    }

    @Test
    public void filterRestrictsAndTheAppliedOptionRemovesTheRestriction() throws Exception {
        // One API object serves the search and both filterResults calls, because filtering works
        // on the state that the search left.
        OpacApi api = api("sisis");
        Filter type = search(api, "free", "e").getFilters().get(0);
        SearchRequestResult result = api.filterResults(type, type.getOptions().get(2));
        // The CD option gives 6 hits, so index 5 at 205 is the last of them.
        assertEquals(6, result.getTotal_result_count());
        assertEquals("CD", result.getResults().get(5).getType().name());
        type = result.getFilters().get(0);
        Filter.Option applied = type.getOptions().get(0);
        assertTrue(applied.isApplied());
        assertEquals("CD", applied.getLabel());
        // Choosing the applied CD option again drops the restriction and gives back the 30 hits
        // that "e" finds.
        assertEquals(30, api.filterResults(type, applied).getTotal_result_count());
    }

    @Test
    public void optionsOnlyFromRefineLinksAndCountsOnlyFromBrackets() throws Exception {
        // The single group is open, since its first link calls methodToCall=close. Of its two
        // options, only "Eins" links to refineSearch, and its count "viele" has no brackets.
        // "Zwei" has a bracketed "(2)" but links elsewhere.
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setBody("<div class=\"box1\"><ul><li class=\"c11\">"
                + "<a href=\"x?methodToCall=close&id=a\">-</a>A<ul>"
                + "<li><a href=\"refineSearch.do?methodToCall=refineSearch\">Eins</a> viele</li>"
                + "<li><a href=\"other.do?v=2\">Zwei</a> (2)</li></ul></li></ul></div>"));
        // The config is built in code, with baseurl pointing at the mock under /s, so the search
        // reads the queued page.
        OpacApi api = Example.create(new JSONObject().put("api", "sisis")
                .put("data", new JSONObject().put("baseurl", mock.url("/s").toString())));
        List<Filter.Option> options = search(api, "free", "x").getFilters().get(0).getOptions();
        // "Zwei" is dropped because its link is not a refine link, even though it has a bracketed
        // count.
        assertEquals(1, options.size());
        // The identifier is the query of the relative href
        // "refineSearch.do?methodToCall=refineSearch".
        assertEquals("methodToCall=refineSearch", options.get(0).getIdentifier());
        // "viele" is not in brackets, so the expected count stays 0.
        assertEquals(0, options.get(0).getResults_expected());
        mock.shutdown();
    }
}
