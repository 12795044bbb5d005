// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.jsoup.Jsoup;

/**
 * The plain search of the stand-in server's TouchPoint part, whose pages are SISIS's plus the
 * hit list's identifier.
 */
public class TouchPoint extends OkHttpBaseApi {

    /**
     * The identifier of the hit list shown last.
     */
    protected String identifier;

    public static class SingleResultFound extends Exception {
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        return SISIS.fields();
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        start();
        return parse_search_wrapped(httpGet(opac_url + SISIS.searchPath(query), "UTF-8"), 1);
    }

    /**
     * A list of one hit means that hit was found, as the catalogue would open it right away.
     */
    protected SearchRequestResult parse_search(String html, int page)
            throws OpacErrorException, SingleResultFound, IOException {
        identifier = Jsoup.parse(html).select(".hits").attr("data-identifier");
        List<SearchResult> hits = SISIS.hits(html);
        if (hits.size() == 1) {
            throw new SingleResultFound();
        }
        return new SearchRequestResult(hits, hits.size(), page);
    }

    protected SearchRequestResult parse_search_wrapped(String html, int page)
            throws OpacErrorException, IOException {
        try {
            return parse_search(html, page);
        } catch (SingleResultFound e) {
            return new SearchRequestResult(SISIS.hits(html), 1, page);
        }
    }

    protected String cleanUrl(String url) {
        return url.replaceAll(";jsessionid=[^?]*", "");
    }
}
