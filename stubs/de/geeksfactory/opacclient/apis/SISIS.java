// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

// TODO skeleton: the SISIS issue gives it its search
public class SISIS extends OkHttpBaseApi {

    public static class SingleResultFound extends Exception {
    }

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

    public SearchRequestResult parse_search(String html, int page)
            throws OpacErrorException, SingleResultFound, IOException {
        throw new UnsupportedOperationException();
    }

    protected SearchRequestResult parse_search_wrapped(String html, int page)
            throws OpacErrorException, IOException {
        throw new UnsupportedOperationException();
    }

    protected String cleanUrl(String url) {
        throw new UnsupportedOperationException();
    }
}
