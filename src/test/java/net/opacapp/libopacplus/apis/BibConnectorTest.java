/*
 * Tests the BibConnector API as ServerTestBase's api helper provides it, with a fresh instance and
 * a fixed test account for every test. Several tests depend on call order: getResult,
 * searchGetPage and filterResults work on the search made just before them, and the reservation
 * test goes through the multi-step flow with the action identifier of each answer. The last part
 * of that test builds its own instance with Example.create against a MockWebServer with two queued
 * answers, to check how eBook choices are keyed.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.apis.OpacApi.MultiStepResult.Status;
import de.geeksfactory.opacclient.objects.Account;
import de.geeksfactory.opacclient.objects.AccountData;
import de.geeksfactory.opacclient.objects.Copy;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.ReservedItem;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.searchfields.BarcodeSearchField;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.opacapp.libopacplus.Example;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class BibConnectorTest extends ServerTestBase {
    private BibConnector api;
    private final Account account = new Account();

    @Before
    public void setUp() throws Exception {
        // The cast gives access to BibConnector's own type, on which isEbook is called later.
        api = (BibConnector) api("bibconnector");
        account.setName("4711");
        account.setPassword("geheim");
    }

    /**
     * Sends a single query on the first field of the configuration.
     */
    private SearchRequestResult search(String text) throws Exception {
        return api.search(new ArrayList<>(Arrays.asList(
                new SearchQuery(api.getSearchFields().get(0), text))));
    }

    @Test
    public void fieldsOfTheConfigurationAskedForByVersion() throws Exception {
        List<SearchField> fields = api.getSearchFields();
        // Answered only when the version is sent. The checkbox field is dropped.
        assertEquals(6, fields.size());
        // Index 1 is a number field, 2 a barcode field, 3 a dropdown with DVD as the value of its
        // third option, and 5 a hidden field.
        assertTrue(((TextSearchField) fields.get(1)).isNumber());
        assertTrue(fields.get(2) instanceof BarcodeSearchField);
        assertEquals("DVD", ((DropdownSearchField) fields.get(3)).getDropdownValues().get(2)
                .getValue());
        assertFalse(fields.get(5).isVisible());
    }

    @Test
    public void searchGivesHitsTypesAndFacets() throws Exception {
        SearchRequestResult result = search("Anna");
        assertEquals(5, result.getTotal_result_count());
        SearchResult first = result.getResults().get(0);
        assertEquals("Stille Garten<br />Anna Berg<br />1990", first.getInnerhtml());
        // MBuchs.gif is not in the config's table, the built-in one gives BOOK
        assertEquals(SearchResult.MediaType.BOOK, first.getType());
        assertNull(result.getResults().get(2).getId());
        assertEquals(SearchResult.MediaType.EBOOK, result.getResults().get(2).getType());
        assertEquals(SearchResult.MediaType.CD_MUSIC, result.getResults().get(4).getType());
        // The label of the first option of the first facet and its expected count, joined by a
        // space.
        Filter.Option buch = result.getFilters().get(0).getOptions().get(0);
        assertEquals("Buch 2", buch.getLabel() + " " + buch.getResults_expected());
        // An empty query gets the server's error
        assertEquals("Bitte geben Sie einen Suchbegriff ein.",
                assertThrows(OpacApi.OpacErrorException.class, () -> search("")).getMessage());
    }

    @Test
    public void pageTwoOfTheQuery() throws Exception {
        // searchGetPage pages through this search.
        search("e");
        SearchRequestResult result = api.searchGetPage(2);
        // Page 2 holds ten hits and starts at M0011.
        assertEquals(10, result.getResults().size());
        assertEquals("M0011", result.getResults().get(0).getId());
    }

    @Test
    public void filterAndItsNextPage() throws Exception {
        Filter filter = search("e").getFilters().get(0);
        // Applying the first option narrows the hits and marks that option as applied in the
        // filters of the new result.
        SearchRequestResult result = api.filterResults(filter, filter.getOptions().get(0));
        assertEquals(12, result.getTotal_result_count());
        assertTrue(result.getFilters().get(0).getOptions().get(0).isApplied());
        // Paging now follows the filtered result: with ten hits per page, as in pageTwoOfTheQuery,
        // 12 hits leave 2 on page 2.
        result = api.searchGetPage(2);
        assertEquals(2, result.getResults().size());
        assertEquals("M0027", result.getResults().get(1).getId());
    }

    @Test
    public void detailsByPositionAndById() throws Exception {
        // getResult below reads positions from this search.
        search("Anna");
        DetailedItem item = api.getResult(1);
        assertEquals("Stille Garten", item.getTitle());
        assertEquals("Anna Berg", item.getDetails().get(0).getContent());
        Copy copy = item.getCopies().get(0);
        // Status, branch, return date, shelfmark and barcode of the first copy, joined into one
        // string.
        assertEquals("entliehen Hauptstelle 2027-01-10 Buch Berg M0001", copy.getStatus() + " "
                + copy.getBranch() + " " + copy.getReturnDate() + " " + copy.getShelfmark() + " "
                + copy.getBarcode());
        assertEquals("/bibconnector/cover/M0001.jpg", item.getCover());
        assertTrue(item.isReservable() && !api.isEbook(item));
        // Lookup by id needs no position in the last search.
        assertEquals("Blaue Stadt", api.getResultById("M0008", null).getTitle());
        // An eBook hit is read by position
        item = api.getResult(3);
        assertEquals("/bibconnector/frontend/M0015", item.getReservation_info());
        assertTrue(item.isReservable() && api.isEbook(item));
    }

    @Test
    public void checkWithRightAndWrongPassword() throws Exception {
        // The right password passes without an exception; after the password changes, the server's
        // refusal comes back as an OpacErrorException with its message.
        api.checkAccountData(account);
        account.setPassword("falsch");
        assertEquals("Benutzername oder Passwort sind nicht korrekt.", assertThrows(
                OpacApi.OpacErrorException.class, () -> api.checkAccountData(account)).getMessage());
    }

    @Test
    public void account() throws Exception {
        // Fees come back as a string, and the third loan's prolong data is a renew path ending in
        // its barcode.
        AccountData data = api.account(account);
        assertEquals("2.5", data.getPendingFees());
        assertEquals("2027-01-12 renew/M0003", data.getLent().get(2).getDeadline() + " "
                + data.getLent().get(2).getProlongData());
        ReservedItem hold = data.getReservations().get(0);
        // The hold's cancel data is its id, which cancelAHold uses.
        assertEquals("2026-12-01 2026-12-31 H1", hold.getReadyDate() + " "
                + hold.getExpirationDate() + " " + hold.getCancelData());
    }

    @Test
    public void reserveABookAtTheChosenBranchAndAnEBook() throws Exception {
        search("Anna");
        DetailedItem item = api.getResult(1);
        // The first step, with action 0 and no selection, returns the branch choices.
        OpacApi.ReservationResult result = api.reservation(item, account, 0, null);
        // Each choice carries its own branch
        assertEquals("branch:Nordstadt", result.getSelection().get(1).get("key"));
        // The chosen key goes back with the previous answer's action identifier, as
        // Example.reserve does, and the server asks for one more step.
        result = api.reservation(item, account, result.getActionIdentifier(), "branch:Nordstadt");
        assertEquals(Status.SELECTION_NEEDED, result.getStatus());
        // The last step confirms with no selection.
        result = api.reservation(item, account, result.getActionIdentifier(), null);
        assertEquals(Status.OK, result.getStatus());
        // The new hold appears second in the account, at the chosen branch.
        assertEquals("Nordstadt", api.account(account).getReservations().get(1).getBranch());
        // The eBook hit is reserved in one step when its selection is given along with the first
        // call.
        assertEquals(Status.OK,
                api.reservation(api.getResult(3), account, 0, "leser@example.org").getStatus());
        // An eBook hold that offers choices keys each by its own id
        try (MockWebServer web = new MockWebServer()) {
            web.enqueue(new MockResponse().setBody("{\"ausweisnr\": \"4711\"}"));
            web.enqueue(new MockResponse().setBody("{\"id\": \"R\", \"needed\": \"format\","
                    + " \"possibilities\": [{\"id\": \"pdf\", \"displayName\": \"PDF\"}]}"));
            OpacApi ebooks = Example.create(new JSONObject("{\"api\": \"bibconnector\","
                    + " \"data\": {\"baseurl\": \"" + web.url("/") + "\"}}"));
            item = new DetailedItem();
            item.setReservation_info("/frontend/M1");
            // The possibility id pdf for the needed format gives the key format:pdf.
            assertEquals("format:pdf", ebooks.reservation(item, account, 0, "leser@example.org")
                    .getSelection().get(0).get("key"));
        }
    }

    @Test
    public void cancelAHold() throws Exception {
        // Cancels by the cancel data that account shows for the hold; afterwards account reports
        // no reservations.
        assertEquals(Status.OK, api.cancel("H1", account, 0, "").getStatus());
        assertTrue(api.account(account).getReservations().isEmpty());
    }
}
