// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.CoverDownloadStrategy;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.jsoup.nodes.Document;

// TODO skeleton: the Open issue gives it its search and details
public class OpenAccountScraper extends OpenSearch {
    protected Document searchResultDoc;

    public OpenAccountScraper(CoverDownloadStrategy coverStrategy) {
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

    protected SearchRequestResult parse_search(Document doc, int page)
            throws OpacErrorException {
        throw new UnsupportedOperationException();
    }

    protected DetailedItem parse_result(Document doc) {
        throw new UnsupportedOperationException();
    }
}
