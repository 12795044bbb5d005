/*
 * Checks the demo API built through Example.create from a config with an empty data object. The
 * tests pin down its fixed answers: a single free-text field, ten numbered results whatever the
 * query, the details and single copy of one result, the account's loans, reservation, validity and
 * fees, and OK for both prolong and cancel.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.objects.Account;
import de.geeksfactory.opacclient.objects.AccountData;
import de.geeksfactory.opacclient.objects.Copy;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.util.Collections;
import java.util.List;

import net.opacapp.libopacplus.Example;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DemoApiTest {
    private OpacApi api;

    @Before
    public void setUp() throws Exception {
        // Going through Example.create runs the same init and string provider set-up that the
        // example program uses.
        api = Example.create(new JSONObject("{\"api\": \"demo\", \"data\": {}}"));
    }

    @Test
    public void searchIgnoresTheQueryAndGivesTenResults() throws Exception {
        List<SearchField> fields = api.getSearchFields();
        // The query text is arbitrary; the asserted results do not depend on it.
        SearchRequestResult result = api.search(
                Collections.singletonList(new SearchQuery(fields.get(0), "anything")));
        assertEquals(10, result.getResults().size());
        // Result numbers start at 0 and run to 9.
        assertEquals(0, result.getResults().get(0).getNr());
        assertEquals(9, result.getResults().get(9).getNr());
        assertEquals("<b>Windschiefe Berufe</b><br/>Ulrich Feierabend<br/>2008",
                result.getResults().get(0).getInnerhtml());
        assertTrue(result.getResults().get(9).getInnerhtml().startsWith("<b>Flaggenzeichen</b>"));
    }

    @Test
    public void detailOfAResult() throws Exception {
        // getResult is called without any search before it.
        DetailedItem item = api.getResult(3);
        assertEquals("Vertagtes Geheimnis am Strand", item.getTitle());
        assertEquals("Sven Faber", item.getDetails().get(0).getContent());
        assertEquals("2013", item.getDetails().get(1).getContent());
        assertTrue(item.isReservable());
        Copy copy = item.getCopies().get(0);
        assertEquals(1, item.getCopies().size());
        assertEquals("Hauptstelle Krimi Entliehen", copy.getBranch() + " " + copy.getLocation()
                + " " + copy.getStatus());
        assertEquals(new LocalDate(2020, 2, 20), copy.getReturnDate());
    }

    @Test
    public void theOneFreeTextField() throws Exception {
        List<SearchField> fields = api.getSearchFields();
        assertEquals(1, fields.size());
        assertEquals("free", fields.get(0).getId());
    }

    @Test
    public void account() throws Exception {
        // A new Account without name or password is enough here.
        AccountData data = api.account(new Account());
        assertEquals(3, data.getLent().size());
        assertEquals(new LocalDate(2020, 2, 20), data.getLent().get(2).getDeadline());
        assertTrue(data.getLent().get(2).getRenewable());
        assertEquals(1, data.getReservations().size());
        // The ready date is compared with LocalDate.now(), so it must equal the day the test runs.
        assertEquals(LocalDate.now(), data.getReservations().get(0).getReadyDate());
        assertEquals("25.02.2025", data.getValidUntil());
        assertEquals("0,00 €", data.getPendingFees());
    }

    @Test
    public void prolongAndCancelAnswerOk() throws Exception {
        // Any id and an empty account get OK.
        assertEquals(OpacApi.MultiStepResult.Status.OK,
                api.prolong("x", new Account(), 0, "").getStatus());
        assertEquals(OpacApi.MultiStepResult.Status.OK,
                api.cancel("x", new Account(), 0, "").getStatus());
    }
}
