/*
 * Reads a library config from a JSON file, builds the OpacApi that its "api" name selects and
 * initialises it with the config's "data". It then runs the remaining arguments as a chain of
 * commands against that one instance. run splits the arguments into command words and their
 * parameters, runCommand dispatches each command, and the print helpers write the answers to
 * standard output. State carries from one command to the next: the search fields are fetched once
 * and cached, the last search result is kept so a later filter command can pick from its filters,
 * and login fills the account that check, account, reserve, cancel and prolong use. So filter
 * needs a search, filter or page before it, and the account commands need a login first.
 */
package net.opacapp.libopacplus;

import de.geeksfactory.opacclient.apis.EbookServiceApi;
import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.i18n.StringProvider;
import de.geeksfactory.opacclient.networking.HttpClientFactory;
import de.geeksfactory.opacclient.objects.Account;
import de.geeksfactory.opacclient.objects.AccountData;
import de.geeksfactory.opacclient.objects.Copy;
import de.geeksfactory.opacclient.objects.Detail;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.LentItem;
import de.geeksfactory.opacclient.objects.Library;
import de.geeksfactory.opacclient.objects.ReservedItem;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.opacapp.libopacplus.apis.BibConnector;
import net.opacapp.libopacplus.apis.DemoApi;
import net.opacapp.libopacplus.apis.Koha;
import net.opacapp.libopacplus.apis.OpenRest;
import net.opacapp.libopacplus.apis.OpenScraperWithFilters;
import net.opacapp.libopacplus.apis.SISIS;
import net.opacapp.libopacplus.apis.TouchPoint;
import net.opacapp.libopacplus.apis.WebOpacNet;

import org.json.JSONObject;

/**
 * Does the host app's part: creates the API that a library config names, then runs commands on
 * it and prints what comes back. Usage: Example library.json command...
 */
public class Example {
    /**
     * Words that start a new command; every other argument is a parameter of the command before
     * it, so a parameter can never be one of these words.
     */
    private static final List<String> COMMANDS = Arrays.asList("fields", "search", "filter",
            "page", "detail", "id", "login", "check", "account", "reserve", "cancel", "prolong",
            "ebook");

    /**
     * The app's texts that the APIs ask for by name.
     */
    public static final StringProvider STRINGS =
            name -> name.equals("internal_error") ? "Ein interner Fehler ist aufgetreten." : name;

    /**
     * The one instance that every command runs against, fixed at construction.
     */
    private final OpacApi api;
    /**
     * Null until searchFields first asks the API, then reused by the fields command and by every
     * field lookup in search.
     */
    private List<SearchField> fields;
    /**
     * Set only by printResult; the filter command reads its filters, so it stays null until a
     * search, filter or page command has printed a result.
     */
    private SearchRequestResult last;
    /**
     * Only the login command sets its name and password; check, account, reserve, cancel and
     * prolong all pass this same object.
     */
    private final Account account = new Account();

    public Example(OpacApi api) {
        this.api = api;
    }

    /**
     * Creates the API by its name in the config and initialises it as the app does.
     */
    public static OpacApi create(JSONObject config) throws Exception {
        // An unknown name throws before any library or network set-up is done.
        OpacApi api;
        switch (config.getString("api")) {
            case "demo": api = new DemoApi(); break;
            case "bibconnector": api = new BibConnector(); break;
            case "sisis": api = new SISIS(); break;
            case "touchpoint": api = new TouchPoint(); break;
            case "koha": api = new Koha(); break;
            case "webopacnet": api = new WebOpacNet(); break;
            // Both Open catalogue variants get a null cover download strategy.
            case "open": api = new OpenScraperWithFilters(null); break;
            case "openrest": api = new OpenRest(null); break;
            default: throw new IllegalArgumentException("unknown api " + config.getString("api"));
        }
        Library library = new Library();
        // The config's data object becomes the library's data before init; a config without a
        // "data" object makes getJSONObject throw a JSONException here.
        library.setData(config.getJSONObject("data"));
        api.init(library, new HttpClientFactory(), false);
        api.setStringProvider(STRINGS);
        return api;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the config file, read whole as UTF-8; the arguments after it become the
        // command chain.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])),
                "UTF-8"));
        new Example(create(config)).run(Arrays.copyOfRange(args, 1, args.length));
        // OkHttp's idle threads would keep the JVM alive for another minute.
        System.exit(0);
    }

    /**
     * Runs the commands in order. An OpacErrorException is shown as the app would show it.
     */
    public void run(String... args) throws Exception {
        // i walks the arguments once. Each outer pass takes one command word, then gathers
        // parameters until the next known command word or the end. For example, "search title=Anna
        // page 2" becomes search with [title=Anna], then page with [2].
        int i = 0;
        while (i < args.length) {
            String command = args[i++];
            List<String> params = new ArrayList<>();
            while (i < args.length && !COMMANDS.contains(args[i])) {
                params.add(args[i++]);
            }
            System.out.println("> " + command + " " + String.join(" ", params));
            try {
                runCommand(command, params);
            } catch (OpacApi.OpacErrorException e) {
                System.out.println("Fehler: " + e.getMessage());
            }
        }
    }

    private void runCommand(String command, List<String> params) throws Exception {
        switch (command) {
            case "fields":
                for (SearchField field : searchFields()) {
                    printField(field);
                }
                break;
            case "search":
                List<SearchQuery> query = new ArrayList<>();
                for (String param : params) {
                    // Each parameter is id=text, split at the first '=' only, so the text may
                    // itself contain '='. A parameter without '=' makes parts[1] throw.
                    String[] parts = param.split("=", 2);
                    // field falls back to a plain text field for unknown ids, so any id is passed
                    // on to search.
                    query.add(new SearchQuery(field(parts[0]), parts[1]));
                }
                printResult(api.search(query));
                break;
            case "filter":
                // Both indexes are the numbers printResult showed for the last result: the first
                // picks the filter, the second one of its options.
                Filter filter = last.getFilters().get(Integer.parseInt(params.get(0)));
                printResult(api.filterResults(filter,
                        filter.getOptions().get(Integer.parseInt(params.get(1)))));
                break;
            case "page":
                printResult(api.searchGetPage(Integer.parseInt(params.get(0))));
                break;
            case "detail":
                // The parameter is a result position, which getResult takes.
                printDetail(api.getResult(Integer.parseInt(params.get(0))));
                break;
            case "id":
                printDetail(api.getResultById(params.get(0), null));
                break;
            case "login":
                // Only stores the credentials; nothing is sent until a later command uses the
                // account.
                account.setName(params.get(0));
                account.setPassword(params.get(1));
                break;
            case "check":
                api.checkAccountData(account);
                System.out.println("OK");
                break;
            case "account":
                printAccount(api.account(account));
                break;
            case "reserve":
                // The first parameter is the result position; the rest are the selections, one for
                // each reservation step.
                reserve(api.getResult(Integer.parseInt(params.get(0))),
                        params.subList(1, params.size()));
                break;
            case "cancel":
                // The parameter is the cancel data that printAccount shows in brackets; action 0
                // and an empty selection start the call.
                printStep(api.cancel(params.get(0), account, 0, ""));
                break;
            case "prolong":
                // The parameter is the prolong data that printAccount shows in brackets for a
                // loan.
                printStep(api.prolong(params.get(0), account, 0, ""));
                break;
            case "ebook":
                // The cast means an API that does not implement EbookServiceApi throws
                // ClassCastException, which run does not catch.
                System.out.println(((EbookServiceApi) api).isEbook(
                        api.getResult(Integer.parseInt(params.get(0)))));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /**
     * Asks the API on first use only; later calls return the cached list.
     */
    private List<SearchField> searchFields() throws Exception {
        if (fields == null) {
            fields = api.getSearchFields();
        }
        return fields;
    }

    /**
     * The search field with that id, or a plain text field when the API offers none.
     */
    private SearchField field(String id) throws Exception {
        for (SearchField field : searchFields()) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        // Built from the id alone, so a query on an id the API never offered still reaches search.
        return new TextSearchField(id, id, false, false, null, false, false);
    }

    /**
     * Each step is sent with the action the last answer gave and the next selection ("-" for
     * none). When the selections run out, the choices of the step are printed.
     */
    private void reserve(DetailedItem item, List<String> selections) throws Exception {
        // Step 0 starts with action 0; each later step sends the action identifier of the answer
        // before it.
        int action = 0;
        for (int step = 0; ; step++) {
            // Past the end of the list the selection is null.
            String selection = step < selections.size() ? selections.get(step) : null;
            OpacApi.ReservationResult result = api.reservation(item, account, action,
                    "-".equals(selection) ? null : selection);
            printStep(result);
            // Stops when no further selection is asked for, or when no next selection remains.
            // With selections [branch:X, -], step 0 sends branch:X with action 0. If that answer
            // needs a selection, step 1 sends null with that answer's action, and then the loop
            // ends whatever the status. With no selections at all, one call with null is made.
            if (result.getStatus() != OpacApi.MultiStepResult.Status.SELECTION_NEEDED
                    || step + 1 >= selections.size()) {
                return;
            }
            action = result.getActionIdentifier();
        }
    }

    /**
     * Prints the status and message, then each detail row joined by spaces, then each choice as
     * key = value; the key is what reserve takes as the next selection.
     */
    private static void printStep(OpacApi.MultiStepResult result) {
        System.out.println(result.getStatus() + (result.getMessage() != null ? ": "
                + result.getMessage() : ""));
        if (result.getDetails() != null) {
            for (String[] detail : result.getDetails()) {
                System.out.println("  " + String.join(" ", detail));
            }
        }
        if (result.getSelection() != null) {
            for (Map<String, String> choice : result.getSelection()) {
                System.out.println("  " + choice.get("key") + " = " + choice.get("value"));
            }
        }
    }

    /**
     * One line per field: id, field class, display name, and markers for hidden and number fields.
     * A dropdown adds one line per option.
     */
    private static void printField(SearchField field) {
        System.out.println(field.getId() + " [" + field.getClass().getSimpleName() + "] "
                + field.getDisplayName() + (field.isVisible() ? "" : " (hidden)")
                + (field instanceof TextSearchField && ((TextSearchField) field).isNumber()
                ? " (number)" : ""));
        if (field instanceof DropdownSearchField) {
            for (DropdownSearchField.Option option :
                    ((DropdownSearchField) field).getDropdownValues()) {
                System.out.println("  " + option.getKey() + " = " + option.getValue());
            }
        }
    }

    private void printResult(SearchRequestResult result) {
        // Stored before printing, so the filter command always refers to the result shown last.
        last = result;
        System.out.println(result.getTotal_result_count() + " Treffer, Seite "
                + result.getPage_index());
        for (SearchResult r : result.getResults()) {
            System.out.println(r.getNr() + " [" + r.getId() + "] " + r.getType() + " "
                    + r.getInnerhtml());
        }
        // A result without filters prints only its hits.
        if (result.getFilters() == null) {
            return;
        }
        // The f and o indexes printed here are the ones the filter command takes.
        for (int f = 0; f < result.getFilters().size(); f++) {
            Filter filter = result.getFilters().get(f);
            System.out.println("Filter " + f + ": " + filter.getLabel() + " ["
                    + filter.getIdentifier() + "]");
            for (int o = 0; o < filter.getOptions().size(); o++) {
                Filter.Option option = filter.getOptions().get(o);
                System.out.println("  " + o + ": " + option.getLabel() + " ("
                        + option.getResults_expected() + ") [" + option.getIdentifier() + "]"
                        + (option.isApplied() ? " applied" : "")
                        + (option.getLoadnext() ? " loadnext" : ""));
            }
        }
    }

    /**
     * Prints title, id and cover, the reservation info only when the item is reservable, then one
     * line per detail and per copy.
     */
    private static void printDetail(DetailedItem item) {
        System.out.println(item.getTitle() + " [" + item.getId() + "] cover " + item.getCover()
                + (item.isReservable() ? ", reservable: " + item.getReservation_info() : ""));
        for (Detail detail : item.getDetails()) {
            System.out.println("  " + detail.getDesc() + ": " + detail.getContent());
        }
        for (Copy copy : item.getCopies()) {
            System.out.println("  Exemplar: " + copy.getBranch() + " | " + copy.getLocation()
                    + " | " + copy.getStatus() + " | " + copy.getReturnDate() + " | "
                    + copy.getShelfmark() + " | " + copy.getBarcode());
        }
    }

    /**
     * Prints fees and validity, then each loan with its prolong data and each reservation with its
     * cancel data in brackets, the values that the prolong and cancel commands take.
     */
    private static void printAccount(AccountData data) {
        System.out.println("Gebühren: " + data.getPendingFees() + ", gültig bis: "
                + data.getValidUntil());
        for (LentItem item : data.getLent()) {
            System.out.println("  Ausleihe: " + item.getTitle() + " / " + item.getAuthor()
                    + ", fällig " + item.getDeadline() + (item.getRenewable() ? ", verlängerbar"
                    : "") + " [" + item.getProlongData() + "]");
        }
        for (ReservedItem item : data.getReservations()) {
            System.out.println("  Vormerkung: " + item.getTitle() + " / " + item.getAuthor()
                    + ", " + item.getBranch() + ", bereit " + item.getReadyDate() + ", bis "
                    + item.getExpirationDate() + " [" + item.getCancelData() + "]");
        }
    }
}
