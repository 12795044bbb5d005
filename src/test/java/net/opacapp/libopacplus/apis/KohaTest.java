/*
 * Tests the Koha API built from example/libraries/koha.json against the local OpacServer that
 * ServerTestBase starts for each test. The tests rely on that server's fixed data: 30 new
 * acquisitions, 23 hits for "r", and 3 of those hits are DVDs. setUp gives every test a new API,
 * so no test sees an earlier query, page or filter. Most calls go through the search helper, which
 * queries with the API's own field objects; paging and filtering then work on the state that the
 * last search left in the API.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KohaTest extends ServerTestBase {
    /**
     * Both error cases must produce exactly this German message, so changing the wording in the
     * API breaks unlistedNameAndPageBeforeSearchAreInternalErrors.
     */
    private static final String INTERNAL_ERROR = "Ein interner Fehler ist aufgetreten.";
    private OpacApi api;

    @Before
    public void setUp() throws Exception {
        // JUnit 4 runs the superclass's @Before first, so the server is already running and api
        // can put its real port into the config.
        api = api("koha");
    }

    /**
     * Looks up the field by id among the API's own fields, so the query carries the real object,
     * such as the dropdown. An unknown id ends the test with an AssertionError naming the key
     * instead of sending a query.
     */
    private SearchRequestResult search(String key, String value) throws Exception {
        for (SearchField field : api.getSearchFields()) {
            if (field.getId().equals(key)) {
                return api.search(Collections.singletonList(new SearchQuery(field, value)));
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void fieldsLeaveOutTheCheckboxAndListTheNewAcquisitions() throws Exception {
        List<SearchField> fields = api.getSearchFields();
        // Only two fields may come back, so a checkbox among the API's fields fails here.
        assertEquals(2, fields.size());
        assertEquals("q", fields.get(0).getId());
        DropdownSearchField newAcq = (DropdownSearchField) fields.get(1);
        assertEquals("_newAcq", newAcq.getId());
        assertFalse(newAcq.isVisible());
        assertEquals(5, newAcq.getDropdownValues().size());
        // The key is the bare list name, while the value at 51 keeps the page's markup.
        assertEquals("DVD", newAcq.getDropdownValues().get(2).getKey());
        assertEquals("<b>DVD</b>", newAcq.getDropdownValues().get(2).getValue());
    }

    @Test
    public void newAcquisitionsAndTheirSecondPage() throws Exception {
        SearchRequestResult result = search("_newAcq", "Alle");
        // Thirty hits at 20 per page give 20 on page 1, as asserted next, and 30 - 20 = 10 on page
        // 2. The ids run from M0030 down, so page 1 ends at M0011 and page 2 starts at M0010.
        assertEquals(30, result.getTotal_result_count());
        assertEquals(20, result.getResults().size());
        assertEquals("M0030", result.getResults().get(0).getId());
        // Needs no query of its own: it pages the list that the search at 56 chose.
        result = api.searchGetPage(2);
        assertEquals(2, result.getPage_index());
        assertEquals(10, result.getResults().size());
        assertEquals("M0010", result.getResults().get(0).getId());
        // A second search replaces the first, and every hit of the DVD list must have the DVD
        // type.
        for (SearchResult hit : search("_newAcq", "DVD").getResults()) {
            assertEquals(SearchResult.MediaType.DVD, hit.getType());
        }
    }

    @Test
    public void unlistedNameAndPageBeforeSearchAreInternalErrors() throws Exception {
        try {
            // fail() throws an AssertionError, which the OpacErrorException catch does not take,
            // so the test fails unless the call itself throws. No search has run on this fresh
            // API.
            api.searchGetPage(2);
            fail();
        } catch (OpacApi.OpacErrorException e) {
            assertEquals(INTERNAL_ERROR, e.getMessage());
        }
        try {
            // "Zeitschrift" is not one of the five list names, so it must give the same error.
            search("_newAcq", "Zeitschrift");
            fail();
        } catch (OpacApi.OpacErrorException e) {
            assertEquals(INTERNAL_ERROR, e.getMessage());
        }
    }

    @Test
    public void searchAndPage() throws Exception {
        SearchRequestResult result = search("q", "r");
        assertEquals(23, result.getTotal_result_count());
        assertEquals(20, result.getResults().size());
        result = api.searchGetPage(2);
        // 23 hits give 20 on page 1 and 23 - 20 = 3 on page 2.
        assertEquals(3, result.getResults().size());
        // Numbering counts from 0 across pages, so the 21st hit, the first on page 2, gets 20.
        assertEquals(20, result.getResults().get(0).getNr());
        // The third hit on page 2 is the 23rd overall, and its markup must match exactly.
        assertEquals("<b>Dunkle Reise</b><br>Paul Krause<br>2019",
                result.getResults().get(2).getInnerhtml());
    }

    @Test
    public void facetsBecomeFiltersWithoutAvailability() throws Exception {
        List<Filter> filters = search("q", "r").getFilters();
        // Exactly two filters come back, for item types and authors, so no availability facet may
        // appear.
        assertEquals(2, filters.size());
        assertEquals("itype_id", filters.get(0).getIdentifier());
        assertEquals("Medientypen", filters.get(0).getLabel());
        Filter.Option dvd = filters.get(0).getOptions().get(2);
        assertEquals("DVD", dvd.getLabel());
        assertEquals(3, dvd.getResults_expected());
        // The identifier is the facet link made absolute against the page's URL, which is why it
        // contains the server's port.
        assertEquals("http://localhost:" + server.getPort()
                + "/koha/cgi-bin/koha/opac-search.pl?q=r&itype=DVD", dvd.getIdentifier());
        assertFalse(dvd.isApplied() || dvd.getLoadnext());
        List<Filter.Option> authors = filters.get(1).getOptions();
        // The last author option is the "Mehr anzeigen" link: it loads more, counts nothing and
        // points at the expand=au URL.
        Filter.Option more = authors.get(authors.size() - 1);
        assertEquals("Mehr anzeigen", more.getLabel());
        assertTrue(more.getLoadnext());
        assertEquals(0, more.getResults_expected());
        assertTrue(more.getIdentifier().endsWith("?q=r&expand=au"));
    }

    @Test
    public void filterRestrictsTheHitsAndAppliesTheFacet() throws Exception {
        Filter types = search("q", "r").getFilters().get(0);
        // Applying the DVD option, which promised 3 hits at 105, must give exactly those 3 hits.
        SearchRequestResult result = api.filterResults(types, types.getOptions().get(2));
        assertEquals(3, result.getTotal_result_count());
        for (SearchResult hit : result.getResults()) {
            assertEquals(SearchResult.MediaType.DVD, hit.getType());
        }
        Filter.Option applied = result.getFilters().get(0).getOptions().get(0);
        assertEquals("DVD", applied.getLabel());
        assertTrue(applied.isApplied());
        // The applied option's link leaves out itype=DVD, so following it removes the restriction.
        assertTrue(applied.getIdentifier().endsWith("/opac-search.pl?q=r"));
        // Choosing the applied option again restores all 23 hits: 3 == 23 - 20.
        assertEquals(result.getTotal_result_count(),
                api.filterResults(types, applied).getTotal_result_count() - 20);
    }
}
