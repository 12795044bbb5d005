// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.i18n.StringProvider;
import de.geeksfactory.opacclient.networking.HttpClientFactory;
import de.geeksfactory.opacclient.objects.Account;
import de.geeksfactory.opacclient.objects.AccountData;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.Library;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.SearchField;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the library's data and plain defaults for every OpacApi method that an API leaves out.
 */
public abstract class BaseApi implements OpacApi {
    protected String opac_url = "";
    protected JSONObject data;
    protected boolean initialised = false;
    protected StringProvider stringProvider;

    /**
     * Returns the first value of each query parameter of url, decoded. A url that cannot be
     * parsed gives an empty map.
     */
    public static Map<String, String> getQueryParamsFirst(String url) {
        Map<String, String> params = new HashMap<>();
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed != null) {
            for (String name : parsed.queryParameterNames()) {
                params.put(name, parsed.queryParameter(name));
            }
        }
        return params;
    }

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        data = library.getData();
        opac_url = data.optString("baseurl");
    }

    @Override
    public void start() throws IOException {
        initialised = true;
    }

    public abstract List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException;

    @Override
    public List<SearchField> getSearchFields()
            throws IOException, OpacErrorException, JSONException {
        return parseSearchFields();
    }

    public String getDefaultEncoding() {
        return "UTF-8";
    }

    @Override
    public void setStringProvider(StringProvider stringProvider) {
        this.stringProvider = stringProvider;
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, OpacErrorException {
        return null;
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, OpacErrorException, JSONException {
        return null;
    }

    @Override
    public SearchRequestResult volumeSearch(Map<String, String> query)
            throws IOException, OpacErrorException {
        return null;
    }

    /**
     * getResultById, getResult and the account actions below answer null in this stub, and Koha
     * here inherits that, while the app's Koha fetches the item or carries out the action at the
     * catalogue.
     */
    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException {
        return null;
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        return null;
    }

    @Override
    public ReservationResult reservation(DetailedItem item, Account account, int useraction,
            String selection) throws IOException {
        return null;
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
    public CancelResult cancel(String media, Account account, int useraction, String selection)
            throws IOException, OpacErrorException {
        return null;
    }

    @Override
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {
        return null;
    }

    /**
     * Its empty body here accepts any account, while the app's APIs check the data with the
     * catalogue and throw OpacErrorException when it is refused.
     */
    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {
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
    public void setLanguage(String language) {
    }

    @Override
    public int getSupportFlags() {
        return 0;
    }

    @Override
    public boolean shouldUseMeaningDetector() {
        return false;
    }
}
