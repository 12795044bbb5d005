/*
 * Tests the TouchPoint API from example/libraries/touchpoint.json against the local server,
 * searching through SISISTest.search. The first test checks how facet groups are read: folded
 * groups are left out, and the load-next option has no identifier. The second test checks that
 * each filterResults call starts again from the complete result list, so a new filter replaces the
 * one applied before instead of adding to it.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TouchPointTest extends ServerTestBase {

    @Test
    public void filtersOfTheOpenGroupsKeepLoadNext() throws Exception {
        List<Filter> filters = SISISTest.search(api("touchpoint"), "free", "e").getFilters();
        // The folded year group is left out, and the labels are the leading links' texts
        assertEquals(2, filters.size());
        // The branch group comes second and is labeled by its leading link's text.
        assertEquals("Zweigstelle", filters.get(1).getLabel());
        Filter.Option next = filters.get(0).getOptions().get(3);
        assertTrue(next.getLoadnext());
        // Unlike Koha's "more" option, this load-next option carries no identifier at all.
        assertNull(next.getIdentifier());
    }

    @Test
    public void filterStartsFromTheCompleteList() throws Exception {
        OpacApi api = api("touchpoint");
        Filter branch = SISISTest.search(api, "free", "Stadt").getFilters().get(1);
        SearchRequestResult result = api.filterResults(branch, branch.getOptions().get(1));
        // The Nordstadt option narrows "Stadt" to 2 hits and then comes first in its group as the
        // applied option.
        assertEquals(2, result.getTotal_result_count());
        Filter.Option applied = result.getFilters().get(1).getOptions().get(0);
        assertTrue(applied.isApplied());
        assertEquals("Nordstadt", applied.getLabel());
        // The branch restriction is gone: the complete list was restored first
        Filter type = result.getFilters().get(0);
        result = api.filterResults(type, type.getOptions().get(0));
        // 6 hits and three branch options show that the 2-hit Nordstadt restriction no longer
        // holds.
        assertEquals(6, result.getTotal_result_count());
        assertEquals(3, result.getFilters().get(1).getOptions().size());
    }
}
