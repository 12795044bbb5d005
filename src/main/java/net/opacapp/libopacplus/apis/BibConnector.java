/*
 * Connects the app's OpacApi and EbookServiceApi to a JSON back end. Each operation builds a
 * JSONObject, hands it to the inherited communicate method under a method name such as
 * "searchRequest", "getDetails", "patronLogin" or "placeHold", and maps the JSON answer onto the
 * app's model objects. Searching and detail retrieval share state: search stores the query,
 * doSearch records a "-1_"-prefixed result number in ident, and getResult later sends that ident
 * with a list position. Account, reservation and cancel calls log in lazily, cache the login
 * response in patronData and send it back with every request. Filtering and paging reuse doSearch
 * with hidden "operation" and "facetLink" fields, which getSearchFields appends to the field list.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.EbookServiceApi;
import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.networking.HttpClientFactory;
import de.geeksfactory.opacclient.networking.NotReachableException;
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
import de.geeksfactory.opacclient.searchfields.BarcodeSearchField;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements an OpacApi based on the BibConnector API of webOPACPlus.
 */
public class BibConnector extends BibConnectorBase implements OpacApi, EbookServiceApi {

    /**
     * Fallback lookup from the back end's result category to a media type, used by doSearch when
     * the library configuration has no "mediatypes" object or that object cannot resolve the
     * category. doSearch lowercases the category and strips ".jpg", ".gif" and ".png" before the
     * lookup, so keys must be lowercase and carry no such extension. A category with no key here
     * yields a null type.
     */
    protected static HashMap<String, SearchResult.MediaType> defaulttypes = new HashMap<>();

    static {
        defaulttypes.put("mbuchs", SearchResult.MediaType.BOOK);
        defaulttypes.put("cdkl", SearchResult.MediaType.CD);
        defaulttypes.put("cd", SearchResult.MediaType.CD);
        defaulttypes.put("cdromkl", SearchResult.MediaType.CD_SOFTWARE);
        defaulttypes.put("mcdroms", SearchResult.MediaType.CD);
        defaulttypes.put("ekl", SearchResult.MediaType.EBOOK);
        defaulttypes.put("emedium", SearchResult.MediaType.EBOOK);
        defaulttypes.put("monleihe", SearchResult.MediaType.EBOOK);
        defaulttypes.put("mdivis", SearchResult.MediaType.EBOOK);
        defaulttypes.put("mbmonos", SearchResult.MediaType.PACKAGE_BOOKS);
        defaulttypes.put("mbuechers", SearchResult.MediaType.PACKAGE_BOOKS);
        defaulttypes.put("mdvd", SearchResult.MediaType.DVD);
        defaulttypes.put("mdvds", SearchResult.MediaType.DVD);
        defaulttypes.put("blu-ray--disc_s_35x35", SearchResult.MediaType.BLURAY);
        defaulttypes.put("mfilms", SearchResult.MediaType.MOVIE);
        defaulttypes.put("mvideos", SearchResult.MediaType.MOVIE);
        defaulttypes.put("mhoerbuchs", SearchResult.MediaType.AUDIOBOOK);
        defaulttypes.put("mmusikcds", SearchResult.MediaType.CD_MUSIC);
        defaulttypes.put("mcdns", SearchResult.MediaType.CD_MUSIC);
        defaulttypes.put("mnoten1s", SearchResult.MediaType.SCORE_MUSIC);
        defaulttypes.put("munselbs", SearchResult.MediaType.UNKNOWN);
        defaulttypes.put("mztgs", SearchResult.MediaType.NEWSPAPER);
        defaulttypes.put("zeitung", SearchResult.MediaType.NEWSPAPER);
        defaulttypes.put("spielekl", SearchResult.MediaType.BOARDGAME);
        defaulttypes.put("mspiels", SearchResult.MediaType.BOARDGAME);
        defaulttypes.put("tafelkl", SearchResult.MediaType.SCHOOL_VERSION);
        defaulttypes.put("spiel_konsol", SearchResult.MediaType.GAME_CONSOLE);
        defaulttypes.put("wii", SearchResult.MediaType.GAME_CONSOLE);
        defaulttypes.put("g", SearchResult.MediaType.EBOOK);
        defaulttypes.put("d", SearchResult.MediaType.CD);
        defaulttypes.put("0", SearchResult.MediaType.BOOK);
        defaulttypes.put("1", SearchResult.MediaType.BOOK);
        defaulttypes.put("2", SearchResult.MediaType.BOOK);
        defaulttypes.put("3", SearchResult.MediaType.BOOK);
        defaulttypes.put("4", SearchResult.MediaType.BOOK);
        defaulttypes.put("6", SearchResult.MediaType.SCORE_MUSIC);
        defaulttypes.put("7", SearchResult.MediaType.CD_MUSIC);
        defaulttypes.put("8", SearchResult.MediaType.CD_MUSIC);
        defaulttypes.put("12", SearchResult.MediaType.CD);
        defaulttypes.put("13", SearchResult.MediaType.CD);
        defaulttypes.put("14", SearchResult.MediaType.CD);
        defaulttypes.put("15", SearchResult.MediaType.DVD);
        defaulttypes.put("16", SearchResult.MediaType.CD);
        defaulttypes.put("17", SearchResult.MediaType.MOVIE);
        defaulttypes.put("18", SearchResult.MediaType.MOVIE);
        defaulttypes.put("19", SearchResult.MediaType.MOVIE);
        defaulttypes.put("20", SearchResult.MediaType.DVD);
        defaulttypes.put("21", SearchResult.MediaType.SCORE_MUSIC);
        defaulttypes.put("22", SearchResult.MediaType.BOARDGAME);
        defaulttypes.put("26", SearchResult.MediaType.CD);
        defaulttypes.put("27", SearchResult.MediaType.CD);
        defaulttypes.put("28", SearchResult.MediaType.EBOOK);
        defaulttypes.put("31", SearchResult.MediaType.BOARDGAME);
        defaulttypes.put("36", SearchResult.MediaType.DVD);
        defaulttypes.put("37", SearchResult.MediaType.CD);
        defaulttypes.put("29", SearchResult.MediaType.AUDIOBOOK);
        defaulttypes.put("41", SearchResult.MediaType.GAME_CONSOLE);
        defaulttypes.put("42", SearchResult.MediaType.GAME_CONSOLE);
        defaulttypes.put("46", SearchResult.MediaType.GAME_CONSOLE_NINTENDO);
        defaulttypes.put("52", SearchResult.MediaType.EBOOK);
        defaulttypes.put("56", SearchResult.MediaType.EBOOK);
        defaulttypes.put("96", SearchResult.MediaType.EBOOK);
        defaulttypes.put("97", SearchResult.MediaType.EBOOK);
        defaulttypes.put("99", SearchResult.MediaType.EBOOK);
        defaulttypes.put("eb", SearchResult.MediaType.EBOOK);
        defaulttypes.put("buch01", SearchResult.MediaType.BOOK);
        defaulttypes.put("buch02", SearchResult.MediaType.PACKAGE_BOOKS);
        defaulttypes.put("buch03", SearchResult.MediaType.BOOK);
        defaulttypes.put("buch04", SearchResult.MediaType.PACKAGE_BOOKS);
        defaulttypes.put("buch05", SearchResult.MediaType.PACKAGE_BOOKS);
    }

    /**
     * Library configuration taken from the Library in init. "baseurl" is required there, and an
     * optional "mediatypes" object maps category strings to MediaType constant names, taking
     * precedence over defaulttypes.
     */
    protected JSONObject data;
    /**
     * Base URL read from data in init; it stays empty until init has run.
     */
    protected String opac_url = "";
    protected Library library;
    /**
     * Set by doSearch whenever a result's number starts with "-1_", then sent as "mediennr" by
     * getResult. If several results on a page match, the last one wins; while it is null,
     * getResult sends an empty string instead.
     */
    protected String ident;
    /**
     * The complete response of the last successful patronLogin. Null means no login has happened
     * yet, and account, reservation and cancel log in first; once set it is reused for every later
     * request.
     */
    protected JSONObject patronData;
    /**
     * The query list from the last search call; searchGetPage adds a hidden "operation" entry to
     * this same list before sending it again.
     */
    protected List<SearchQuery> search_query;
    /**
     * True after filterResults and false after search; it decides how searchGetPage builds its
     * page request.
     */
    private boolean filtersApplied = false;

    /**
     * Sends the given request, with its "mediennr" and "pos" keys, as "getDetails" and builds a
     * DetailedItem from the answer. The keys "details", "holding", "copies" and "placeHoldable"
     * are required; any JSONException, including a missing required key, makes the method return
     * null instead of a partial item.
     */
    private DetailedItem doGetResult(JSONObject detailsJson) throws IOException {
        JSONObject result = communicate("getDetails", detailsJson);
        DetailedItem res = new DetailedItem();
        // Dates from the back end use the day.month.year pattern given here.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);
        try {
            // The id is only set when the request carried a non-empty mediennr. That is always the
            // case for getResultById, but getResult sends an empty one when ident is null.
            if (!"".equals(detailsJson.optString("mediennr"))) {
                res.setId(detailsJson.getString("mediennr"));
            }
            for (int i = 0; i < result.getJSONArray("details").length(); i++) {
                JSONObject details = result.getJSONArray("details").getJSONObject(i);
                // A detail named "Titel" or "Titel:" becomes the item title; every other entry is
                // kept as a detail in the order received.
                if (details.getString("displayName").equals("Titel")
                        || details.getString("displayName").equals("Titel:")) {
                    res.setTitle(details.getString("content"));
                } else {
                    res.addDetail(new Detail(details.getString("displayName"), details
                            .getString("content")));
                }
            }
            for (int i = 0; i < result.getJSONObject("holding").getJSONArray("copies").length(); i++) {
                JSONObject details = result.getJSONObject("holding").getJSONArray("copies")
                                           .getJSONObject(i);
                Copy copy = new Copy();
                // A "status" text takes precedence. Without it, a boolean "availability" becomes a
                // German "available" or "not available" label; with neither key, the status stays
                // unset.
                if (details.has("status")) {
                    copy.setStatus(details.getString("status"));
                } else if (details.has("availability")) {
                    copy.setStatus(details.getBoolean("availability") ? "verfügbar" : "nicht verfügbar");
                }
                if (details.has("reserve")) {
                    copy.setReservations(details.getString("reserve"));
                }
                if (details.has("branch")) {
                    copy.setBranch(details.getString("branch"));
                }
                if (details.has("rueckgabedatum")) {
                    // parseLocalDate throws IllegalArgumentException for text that does not match
                    // the pattern. That exception is not caught here, so it leaves doGetResult
                    // instead of producing null.
                    copy.setReturnDate(fmt.parseLocalDate(details.getString("rueckgabedatum")));
                }
                if (details.has("mediennr")) {
                    copy.setBarcode(details.getString("mediennr"));
                }
                if (details.has("Signatur")) {
                    copy.setShelfmark(details.getString("Signatur"));
                }
                res.addCopy(copy);
            }
            // A cover is only read when "images" is present, and then its "url" key is required.
            if (result.has("images")) {
                res.setCover(result.getJSONObject("images").getString("url"));
            }

            // The regular hold flag and "reservation" value come first; the reservation info is
            // what reservation later receives from the item.
            res.setReservable(result.getJSONObject("holding").getBoolean("placeHoldable"));
            res.setReservation_info(result.getJSONObject("holding").optString("reservation"));

            // The e-book hold marker may arrive as the string "vorbestellbar" or as boolean true.
            // Either case overrides the regular values with the "ePlaceHoldLink", and reservation
            // then tells e-book holds apart by whether this value contains "/frontend/".
            if ("vorbestellbar".equals(result.getJSONObject("holding").optString("ePlaceHoldable"))
                    || result.getJSONObject("holding").optBoolean("ePlaceHoldable", false)) {
                res.setReservable(true);
                res.setReservation_info(result.getJSONObject("holding").optString("ePlaceHoldLink"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return res;
    }

    /**
     * Builds a "searchRequest" with a "searchDetails" object holding one key per query entry and a
     * "searchRange" with the page. It throws OpacErrorException when the answer has "error", and
     * returns null on any JSONException, for example a missing "foundItems".
     */
    private SearchRequestResult doSearch(List<SearchQuery> query, int page)
            throws IOException, OpacErrorException {
        try {
            JSONObject searchJson = new JSONObject();
            JSONObject searchDetails = new JSONObject();
            JSONArray facetLinks = new JSONArray();
            for (SearchQuery entry : query) {
                // A "facetLink" value is split on ";" into separate array entries: "a;b" becomes
                // ["a","b"]. Every other key, including "operation", is put into searchDetails,
                // and a repeated key overwrites the earlier value, so the last entry in the list
                // wins.
                if (entry.getKey().equals("facetLink")) {
                    String[] split = entry.getValue().split(";");
                    for (String link : split) {
                        facetLinks.put(link);
                    }
                } else if (entry.getKey().equals("operation")) {
                    searchDetails.put("operation", entry.getValue());
                } else {
                    searchDetails.put(entry.getKey(), entry.getValue());
                }
            }
            // "facetLinks" is always sent, as an empty array when the query had no facetLink
            // entry.
            searchDetails.put("facetLinks", facetLinks);

            searchJson.put("searchDetails", searchDetails);
            JSONObject searchRange = new JSONObject();
            // The page goes out as a string: page 2 becomes "2".
            searchRange.put("page", page + "");
            searchJson.put("searchRange", searchRange);

            JSONObject searchResult = communicate("searchRequest", searchJson);
            List<SearchResult> searchResultList = new ArrayList<>();

            // The error check runs before any result is parsed, so the error text reaches the
            // caller even when "results" is missing.
            if (searchResult.has("error")) {
                throw new OpacErrorException(searchResult.optString("error"));
            }

            if (searchResult.has("results")) {
                for (int i = 0; i < searchResult.getJSONArray("results").length(); i++) {
                    JSONObject item = searchResult.getJSONArray("results").getJSONObject(i);
                    SearchResult searchResultItem = new SearchResult();
                    // optInt yields 0 when "nr" is absent.
                    searchResultItem.setNr(item.optInt("nr"));
                    if (item.optString("mediennr") != null) {
                        // A result whose number starts with "-1_" gets no id; its number is kept
                        // in ident so that getResult can send it later.
                        if (item.optString("mediennr").startsWith("-1_")) {
                            ident = item.optString("mediennr");
                        } else {
                            searchResultItem.setId(item.optString("mediennr"));
                        }
                    }
                    // Title words are joined with HTML line breaks: ["A","B"] becomes "A<br />B".
                    // "titleWords" is required, and a result without it ends the whole search with
                    // null.
                    StringBuilder line = new StringBuilder();
                    for (int c = 0; c < item.getJSONArray("titleWords").length(); c++) {
                        String text = item.getJSONArray("titleWords").getString(c);
                        if (c != 0) {
                            line.append("<br />");
                        }
                        line.append(text);
                    }
                    searchResultItem.setInnerhtml(line.toString());


                    String item_category = item.optString("category");

                    if (item_category != null) {
                        // The configured mapping must name a MediaType constant. A category
                        // missing from "mediatypes" (JSONException) or an unknown constant name
                        // (IllegalArgumentException) falls back to defaulttypes.
                        if (data.has("mediatypes")) {
                            try {
                                searchResultItem.setType(
                                        SearchResult.MediaType
                                                .valueOf(data.getJSONObject("mediatypes")
                                                        .getString(item_category)));
                            } catch (JSONException | IllegalArgumentException e) {
                                searchResultItem.setType(defaulttypes.get(
                                        item_category.toLowerCase(Locale.GERMAN).replace(".jpg", "")
                                                     .replace(".gif", "")
                                                     .replace(".png", "")));
                            }
                        } else {
                            searchResultItem.setType(defaulttypes.get(
                                    item_category.toLowerCase(Locale.GERMAN).replace(".jpg", "")
                                                 .replace(".gif", "").replace(".png", "")));
                        }
                    }
                    searchResultList.add(searchResultItem);
                }
            }
            // "foundItems" is required; the requested page number is passed through unchanged.
            SearchRequestResult result =
                    new SearchRequestResult(searchResultList, searchResult.getInt("foundItems"),
                            page);
            // Each facet category becomes a Filter whose label and identifier are both its
            // "facetTitle". Each entry's "facetLink" becomes the option identifier that
            // filterResults sends back to the server.
            if (searchResult.has("facets")) {
                List<Filter> filters = new ArrayList<>();
                for (int i = 0; i < searchResult.getJSONArray("facets").length(); i++) {
                    JSONObject facetCat = searchResult.getJSONArray("facets").getJSONObject(i);
                    Filter filter = new Filter();
                    filter.setLabel(facetCat.getString("facetTitle"));
                    filter.setIdentifier(facetCat.getString("facetTitle"));
                    List<Filter.Option> options = new ArrayList<>();
                    for (int c = 0; c < facetCat.getJSONArray("facetList").length(); c++) {
                        JSONObject facet = facetCat.getJSONArray("facetList").getJSONObject(c);
                        Filter.Option option = filter.new Option();
                        option.setIdentifier(facet.getString("facetLink"));
                        try {
                            // Non-digits are stripped before parsing: "(1.234)" becomes "1234",
                            // which parses to 1234. A count with no digits leaves an empty string,
                            // and the resulting NumberFormatException leaves the expected count
                            // unset.
                            option.setResults_expected(Integer
                                    .parseInt(facet.getString("facetCount")
                                                   .replaceAll("[^0-9]+", "")));
                        } catch (NumberFormatException e) {
                            // do nothing
                        }
                        // Missing flags default to false, so the option is shown as not applied
                        // and not expandable.
                        option.setApplied(facet.optBoolean("is_applied", false));
                        option.setLoadnext(facet.optBoolean("is_more", false));
                        option.setLabel(facet.getString("facetName"));
                        options.add(option);
                    }
                    filter.setOptions(options);
                    filters.add(filter);
                }
                result.setFilters(filters);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The e-mail address chosen in the first e-book reservation step; later steps resend it
     * because they receive a choice in "selection" instead of the address.
     */
    private String _res_mail;

    /**
     * Sends the account's card number and password as "patronLogin". An answer whose "account" is
     * "not valid" raises OpacErrorException with a German message. Any other answer is stored
     * whole in patronData and gives true; false is returned only when building the request JSON
     * fails.
     */
    private boolean login(Account account) throws IOException, OpacErrorException {
        try {
            JSONObject data = new JSONObject();
            data.put("ausweisnr", account.getName());
            data.put("passwort", account.getPassword());
            JSONObject result = communicate("patronLogin", data);
            if ("not valid".equals(result.optString("account"))) {
                throw new OpacErrorException("Benutzername oder Passwort sind nicht korrekt.");
            }
            patronData = result;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {

        // Logs in only when no login response is cached yet, and returns null if login returns
        // false.
        if (patronData == null && !login(account)) {
            return null;
        }
        JSONObject request = new JSONObject();
        request.put("patronData", patronData);

        JSONObject result = communicate("getMyAccount", request);
        AccountData adata = new AccountData(account.getId());

        // "fines" is required. Each fine whose text contains "Ausstehend" sets the pending fees,
        // so with several matches the last one wins. The amount is divided by 100: 1250 becomes
        // "12.5".
        for (int i = 0; i < result.getJSONArray("fines").length(); i++) {
            JSONObject fine = result.getJSONArray("fines").getJSONObject(i);
            if (fine.getString("fine").contains("Ausstehend")) {
                adata.setPendingFees(fine.getDouble("amount") / 100 + "");
            }
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);

        List<LentItem> lent = new ArrayList<>();
        // "transactions" is required, and each optional key is copied only when present. The
        // "renewItemLink" value is kept as the item's prolong data.
        for (int i = 0; i < result.getJSONArray("transactions").length(); i++) {
            JSONObject entry = result.getJSONArray("transactions").getJSONObject(i);
            LentItem item = new LentItem();

            if (entry.has("author")) {
                item.setAuthor(entry.optString("author"));
            }
            if (entry.has("title")) {
                item.setTitle(entry.optString("title"));
            }
            if (entry.has("homebranch")) {
                item.setHomeBranch(entry.optString("homebranch"));
            }
            if (entry.has("branch")) {
                item.setLendingBranch(entry.optString("branch"));
            }
            if (entry.has("duedate")) {
                // A due date that does not match the pattern throws IllegalArgumentException out
                // of account, unlike the "available" date below.
                item.setDeadline(fmt.parseLocalDate(entry.optString("duedate")));
            }
            if (entry.has("renewItemLink")) {
                item.setProlongData(entry.optString("renewItemLink"));
            }
            if (entry.has("download")) {
                item.setDownloadData(entry.optString("download"));
            }
            lent.add(item);
        }
        adata.setLent(lent);

        List<ReservedItem> reserved = new ArrayList<>();
        // "holds" is required and is read the same way as the loans.
        for (int i = 0; i < result.getJSONArray("holds").length(); i++) {
            JSONObject entry = result.getJSONArray("holds").getJSONObject(i);
            ReservedItem item = new ReservedItem();

            if (entry.has("author")) {
                item.setAuthor(entry.optString("author"));
            }
            if (entry.has("title")) {
                item.setTitle(entry.optString("title"));
            }
            if (entry.has("branch")) {
                item.setBranch(entry.optString("branch"));
            }
            if (entry.has("bereit bis")) {
                item.setExpirationDate(fmt.parseLocalDate(entry.optString("bereit bis")));
            }
            // "available" may hold text that is not a date; a parse failure just leaves the ready
            // date unset.
            if (entry.has("available")) {
                try {
                    item.setReadyDate(fmt.parseLocalDate(entry.optString("available")));
                } catch(IllegalArgumentException e) {
                    // NOP
                }
            }
            // "cancelHoldLink" is preferred over "cancelurl". The stored value is what cancel
            // later receives as its media argument.
            if (entry.has("cancelHoldLink")) {
                item.setCancelData(entry.optString("cancelHoldLink"));
            } else if (entry.has("cancelurl")) {
                item.setCancelData(entry.optString("cancelurl"));
            }
            reserved.add(item);
        }
        adata.setReservations(reserved);

        return adata;
    }

    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {

        // The result of login is ignored: rejected credentials show up as the OpacErrorException
        // that login throws, and success also refreshes patronData.
        login(account);
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, NotReachableException, OpacErrorException {

        // The chosen option's facet link is sent both as the operation and as the facet link.
        // filtersApplied is set so that searchGetPage pages through the filtered result; the
        // filtered search always starts at page 1.
        TextSearchField operationField =
                new TextSearchField("operation", "operation", false, false, null, false, false);
        TextSearchField facetLinkField =
                new TextSearchField("facetLink", "facetLink", false, false, null, false, false);

        List<SearchQuery> query = new ArrayList<SearchQuery>();
        query.add(new SearchQuery(operationField, option.getIdentifier()));
        query.add(new SearchQuery(facetLinkField, option.getIdentifier()));
        filtersApplied = true;

        return doSearch(query, 1);
    }

    @Override
    public DetailedItem getResult(int position) throws IOException {
        try {
            JSONObject reqJson = new JSONObject();
            // Sends the list position together with ident, or with an empty string if no "-1_"
            // result has been seen yet.
            reqJson.put("mediennr", ident == null ? "" : ident);
            reqJson.put("pos", position + "");
            return doGetResult(reqJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, NotReachableException {
        try {
            JSONObject reqJson = new JSONObject();
            reqJson.put("mediennr", id);
            // An empty "pos" with the given id makes doGetResult set the item id from that id.
            reqJson.put("pos", "");
            return doGetResult(reqJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<SearchField> getSearchFields() throws JSONException, IOException {

        JSONObject request = new JSONObject();
        // VERSION_KEY is inherited from the base class and sent with the configuration request.
        request.put("version", VERSION_KEY);
        JSONObject result = communicate("getConfiguration", request);
        List<SearchField> fields = new ArrayList<>();
        for (int i = 0; i < result.getJSONArray("searchFields").length(); i++) {
            JSONObject field = result.getJSONArray("searchFields").getJSONObject(i);
            // "text" and "number" fields become text fields, with the number flag set for
            // "number". "isbn" becomes a barcode field, and "dropdown" becomes a dropdown built
            // from its id/displayName pairs. Fields of any other type are skipped.
            if (field.getString("type").equals("text") || field.getString("type").equals("number")) {
                TextSearchField tf = new TextSearchField();
                tf.setId(field.getString("id"));
                tf.setHint("");
                tf.setDisplayName(field.getString("displayName"));
                if (field.getString("type").equals("number")) {
                    tf.setNumber(true);
                }
                fields.add(tf);
            } else if (field.getString("type").equals("isbn")) {
                fields.add(new BarcodeSearchField(field.getString("id"),
                        field.getString("displayName"), false, false, null));
            } else if (field.getString("type").equals("dropdown")) {
                List<DropdownSearchField.Option> dropdownValues = new ArrayList<>();
                for (int j = 0; j < field.getJSONArray("dropdownValues").length(); j++) {
                    JSONObject item = field.getJSONArray("dropdownValues").getJSONObject(j);
                    dropdownValues.add(new DropdownSearchField.Option(item.getString("id"),
                            item.getString("displayName")));
                }
                fields.add(new DropdownSearchField(field.getString("id"),
                        field.getString("displayName"), false, dropdownValues));
            }
        }

        // These hidden fields let a search query carry "operation" and "facetLink" values, which
        // doSearch treats specially.
        TextSearchField operationField =
                new TextSearchField("operation", "operation", false, false, null, false, false);
        operationField.setVisible(false);
        fields.add(operationField);

        TextSearchField facetLinkField =
                new TextSearchField("facetLink", "facetLink", false, false, null, false, false);
        facetLinkField.setVisible(false);
        fields.add(facetLinkField);

        return fields;
    }

    @Override
    public void init(Library lib, HttpClientFactory httpClientFactory, boolean debug) {
        // The base class is initialised first. The library data must contain "baseurl", otherwise
        // the JSONException is rethrown wrapped in a RuntimeException. A fresh random session id
        // is created for the base class to use.
        super.init(lib, httpClientFactory, debug);
        this.library = lib;
        data = lib.getData();
        sessionid = UUID.randomUUID().toString();

        try {
            opac_url = data.getString("baseurl");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isEbook(DetailedItem item) {
        if (item.getReservation_info() != null &&
                item.getReservation_info().contains("frontend")) {
            return true;
        }
        if (item.getBooking_info() != null &&
                item.getBooking_info().contains("frontend")) {
            return true;
        }
        for (Detail detail : item.getDetails()) {
            if (detail.getDesc().contains("onleihe Link") ||
                    detail.getContent().contains("frontend/mediaInfo")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multi-step hold placement with two paths: reservation info containing "/frontend/" goes to
     * "placeHoldEBook", anything else to "placeHold". useraction 0 is the first step; later steps
     * send the chosen selection, which has the form "field:value". A JSON failure or a rejected
     * login becomes an ERROR result instead of an exception.
     */
    @Override
    public ReservationResult reservation(DetailedItem item, Account account, int useraction,
            String selection) throws IOException {
        String reservationData = item.getReservation_info();
        try {
            if (reservationData.contains("/frontend/")) {
                if (patronData == null) {
                    if (!login(account)) {
                        return new ReservationResult(
                                MultiStepResult.Status.ERROR, "Login fehlgeschlagen");
                    }
                }
                JSONObject request = new JSONObject();

                JSONObject holdDetails = new JSONObject();
                holdDetails.put("ePlaceHoldLink", reservationData);
                request.put("patronData", patronData);
                JSONObject result = null;
                // In the first e-book step the selection is the e-mail address; it is both sent
                // and remembered for the steps that follow.
                if (useraction == 0) {
                    _res_mail = selection;
                    holdDetails.put("reservationEMail", selection);
                    request.put("holdDetails", holdDetails);
                    result = communicate("placeHoldEBook", request);
                } else {
                    request.put("reservationEMail", _res_mail);
                    if (selection != null) {
                        // The limit of 2 keeps any further colons in the value: "needed:a:b"
                        // becomes the key "needed" with the value "a:b".
                        String[] parts = selection.split(":", 2);
                        request.put(parts[0], parts[1]);
                    }
                    request.put("holdDetails", holdDetails);
                    result = communicate("placeHoldEBook", request);
                }

                if (result.has("possibilities")) {

                    ReservationResult res = new ReservationResult(
                            MultiStepResult.Status.SELECTION_NEEDED);
                    res.setMessage(result.optString("message", "Auswählen"));

                    List<Map<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < result.getJSONArray("possibilities").length(); i++) {
                        JSONObject possibility =
                                result.getJSONArray("possibilities").getJSONObject(i);

                        Map<String, String> map = new HashMap<>();
                        // Each choice's key is built as the field name, a colon and the choice id:
                        // needed "branch" and id "7" give "branch:7". A later step splits this
                        // back into a request field.
                        map.put("key", result.optString("needed") + ":"
                                + possibility.getString("id"));
                        map.put("value", possibility.getString("displayName"));
                        list.add(map);
                    }
                    res.setSelection(list);
                    // Action 101 is non-zero, so the follow-up call takes the selection path
                    // instead of the first-step path.
                    res.setActionIdentifier(101);

                    return res;
                } else if (result.has("success")) {
                    if (result.getString("success").equals("Y")) {
                        return new ReservationResult(MultiStepResult.Status.OK);
                    } else {
                        return new ReservationResult(MultiStepResult.Status.ERROR,
                                result.getString("message"));
                    }
                }
            } else {
                if (patronData == null) {
                    if (!login(account)) {
                        return new ReservationResult(
                                MultiStepResult.Status.ERROR, "Login fehlgeschlagen");
                    }
                }
                JSONObject request = new JSONObject();
                JSONObject holdDetails = new JSONObject();
                holdDetails.put("reservation", reservationData);
                request.put("patronData", patronData);

                JSONObject result = null;
                if (useraction == 0) {
                    request.put("holdDetails", holdDetails);
                    result = communicate("placeHold", request);
                } else {
                    if (selection != null) {
                        String[] parts = selection.split(":", 2);
                        request.put(parts[0], parts[1]);
                    }
                    // Action 2, set by the confirmation branch below, adds an explicit
                    // confirmation flag to the repeated request.
                    if (useraction == 2) {
                        request.put("confirmation", true);
                    }
                    request.put("holdDetails", holdDetails);
                    result = communicate("placeHold", request);
                }

                if (result.has("possibilities")) {

                    ReservationResult res = new ReservationResult(
                            MultiStepResult.Status.SELECTION_NEEDED);
                    res.setMessage(result.optString("message", "Auswählen"));

                    List<Map<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < result.getJSONArray("possibilities").length(); i++) {
                        JSONObject possibility =
                                result.getJSONArray("possibilities").getJSONObject(i);

                        Map<String, String> map = new HashMap<>();
                        map.put("key", result.optString("needed") + ":"
                                + possibility.getString("id"));
                        map.put("value", possibility.getString("displayName"));
                        list.add(map);
                    }
                    res.setSelection(list);
                    res.setActionIdentifier(101);

                    return res;
                } else if (result.has("needed") && !result.has("type")) {
                    ReservationResult res = new ReservationResult(
                            MultiStepResult.Status.SELECTION_NEEDED);
                    res.setMessage(result.optString("message"));
                    List<String[]> list = new ArrayList<>();
                    list.add(new String[]{"", result.optString("message")});
                    res.setDetails(list);
                    res.setActionIdentifier(2);

                    return res;
                } else if (result.has("success")) {
                    if (result.getString("success").equals("Y")) {
                        return new ReservationResult(MultiStepResult.Status.OK);
                    } else {
                        return new ReservationResult(MultiStepResult.Status.ERROR,
                                result.getString("message"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new ReservationResult(MultiStepResult.Status.ERROR);
        } catch (OpacErrorException e) {
            // A rejected login inside reservation is reported as an ERROR result carrying login's
            // message, not thrown.
            return new ReservationResult(MultiStepResult.Status.ERROR, e.getMessage());
        }
        // Reached when the answer has none of the keys recognised above.
        return new ReservationResult(MultiStepResult.Status.ERROR);
    }

    @Override
    public CancelResult cancel(String media, Account account, int useraction, String selection)
            throws IOException, OpacErrorException {
        try {
            // Login returning false is reported as a connection error.
            if (patronData == null) {
                if (!login(account)) {
                    throw new OpacErrorException("Verbindungsfehler.");
                }
            }
            JSONObject request = new JSONObject();
            JSONArray cancelIDs = new JSONArray();
            // The cancel value from the account view is sent as a one-element array. The answer is
            // not inspected: OK is returned whenever communicate returns without throwing.
            cancelIDs.put(media);

            request.put("patronData", patronData);
            request.put("cancelData", cancelIDs);

            communicate("cancelHolds", request);

            return new CancelResult(MultiStepResult.Status.OK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only reached after a JSONException while building the request.
        throw new OpacErrorException("Auswertungsfehler.");
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacErrorException {
        // The query is kept for searchGetPage, and any earlier filter state is cleared.
        this.search_query = query;
        filtersApplied = false;
        return doSearch(query, 1);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException {
        // After a filter, only the operation "range" is sent, without the original search fields.
        // Otherwise the original query is sent with "range" appended. Because doSearch lets the
        // last entry win, that appended value replaces any earlier operation value.
        if (filtersApplied) {
            List<SearchQuery> queries = new ArrayList<>();
            TextSearchField opField = new TextSearchField("operation",
                    "operation", false, false, null, false, false);
            queries.add(new SearchQuery(opField, "range"));
            return doSearch(queries, page);
        } else {
            TextSearchField opField =
                    new TextSearchField("operation", "operation", false, false,
                            null, false, false);
            search_query.add(new SearchQuery(opField, "range"));
            return doSearch(search_query, page);
        }
    }

    @Override
    public int getSupportFlags() {
        return 0;
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        return null;
    }

    @Override
    public ProlongAllResult prolongAll(Account account, int useraction, String selection)
            throws IOException {
        return null;
    }

    @Override
    public ProlongAllResult prolongMultiple(List<String> media, Account account, int useraction,
            String selection) throws IOException {
        return null;
    }

    @Override
    public void start() throws IOException, NotReachableException {
        // Each start replaces the session id created in init with a new random one.
        sessionid = UUID.randomUUID().toString();
    }

    @Override
    public void setLanguage(String language) {
    }

    @Override
    public BookingResult booking(DetailedItem item, Account account, int useraction, String
            selection)
            throws IOException {
        return null;
    }

    @Override
    public DownloadResult downloadItem(Account account, String media, int useraction, String
            selection) {
        return null;
    }

    @Override
    public String getShareUrl(String id, String title) {
        return null;
    }

    @Override
    public Set<String> getSupportedLanguages() throws IOException {
        return null;
    }

    @Override
    public List<SearchField> parseSearchFields() throws IOException, OpacErrorException,
            JSONException {
        return null;
    }
}
