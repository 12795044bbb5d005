// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

// TODO skeleton: the WebOpacNet issue gives it its search
public class WebOpacNet extends OkHttpBaseApi {
    @Override
    public List<SearchField> parseSearchFields() throws IOException, JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        throw new UnsupportedOperationException();
    }

    protected String buildParams(List<SearchQuery> query, int page) {
        throw new UnsupportedOperationException();
    }
}
