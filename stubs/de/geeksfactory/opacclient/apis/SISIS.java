// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The plain search of the stand-in server's SISIS part: one free text field, and hit lists as
 * ul.hits with one li per hit, whose id is the medium's and whose class its media type.
 * TouchPoint's pages are the same, so its stand-in extends this one.
 */
public class SISIS extends OkHttpBaseApi {

    public static class SingleResultFound extends Exception {
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        List<SearchField> fields = new ArrayList<>();
        fields.add(new TextSearchField("free", "Freie Suche", false, false,
                "Titel, Autor oder Jahr", true, false));
        return fields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        start();
        StringBuilder path = new StringBuilder("/search.do?methodToCall=submit");
        for (SearchQuery q : query) {
            path.append('&').append(q.getKey()).append('=')
                    .append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8));
        }
        return parse_search_wrapped(httpGet(opac_url + path, "UTF-8"), 1);
    }

    /**
     * A list of one hit means that hit was found, as the catalogue would open it right away.
     */
    protected SearchRequestResult parse_search(String html, int page)
            throws OpacErrorException, SingleResultFound, IOException {
        List<SearchResult> hits = hits(html);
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
            return new SearchRequestResult(hits(html), 1, page);
        }
    }

    private static List<SearchResult> hits(String html) {
        List<SearchResult> hits = new ArrayList<>();
        for (Element li : Jsoup.parse(html).select(".hits li")) {
            SearchResult hit = new SearchResult();
            hit.setNr(hits.size());
            hit.setId(li.id());
            hit.setType(SearchResult.MediaType.valueOf(li.className()));
            hit.setInnerhtml(li.html());
            hits.add(hit);
        }
        return hits;
    }

    /**
     * Drops a session id from a link.
     */
    protected String cleanUrl(String url) {
        return url.replaceAll(";jsessionid=[^?]*", "");
    }
}
