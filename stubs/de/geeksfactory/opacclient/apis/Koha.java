// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.jsoup.nodes.Document;

// TODO skeleton: the Koha issue gives it its search
public class Koha extends OkHttpBaseApi {
    protected static final String ENCODING = "UTF-8";
    protected String baseurl;
    protected List<SearchQuery> searchQuery;

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, OpacErrorException, JSONException {
        throw new UnsupportedOperationException();
    }

    protected SearchRequestResult parseSearch(Document doc, int page) throws OpacErrorException {
        throw new UnsupportedOperationException();
    }
}
