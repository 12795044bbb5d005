// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.CoverDownloadStrategy;
import de.geeksfactory.opacclient.objects.Detail;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The Open catalogue's plain search and details: one hit page (div.hit, with the id and media
 * type as attributes) and one detail page (h1 title, a table of details).
 */
public class OpenAccountScraper extends OpenSearch {
    /** The last hit page, kept so that its form can be posted back and its hits opened. */
    protected Document searchResultDoc;

    public OpenAccountScraper(CoverDownloadStrategy coverStrategy) {
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        List<SearchField> fields = new ArrayList<>();
        fields.add(new TextSearchField("q", "Freie Suche", false, false, "", true, false));
        return fields;
    }

    /**
     * Sends each field as a query parameter of the hit page.
     */
    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        HttpUrl.Builder url = HttpUrl.get(opac_url + "/search").newBuilder();
        for (SearchQuery q : query) {
            url.addQueryParameter(q.getKey(), q.getValue());
        }
        String u = url.build().toString();
        return parse_search(Jsoup.parse(httpGet(u, getDefaultEncoding()), u), 1);
    }

    protected SearchRequestResult parse_search(Document doc, int page)
            throws OpacErrorException {
        searchResultDoc = doc;
        List<SearchResult> results = new ArrayList<>();
        for (Element hit : doc.select("div.hit")) {
            SearchResult r = new SearchResult();
            r.setNr(results.size());
            r.setId(hit.id());
            r.setType(SearchResult.MediaType.valueOf(hit.attr("data-type")));
            r.setInnerhtml(hit.html());
            results.add(r);
        }
        return new SearchRequestResult(results, results.size(), page);
    }

    /**
     * Opens the hit at that position of the stored hit page.
     */
    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        return getResultById(searchResultDoc.select("div.hit").get(position).id(), null);
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException {
        String url = opac_url + "/detail?id=" + id;
        DetailedItem item = parse_result(Jsoup.parse(httpGet(url, getDefaultEncoding()), url));
        item.setId(id);
        return item;
    }

    protected DetailedItem parse_result(Document doc) {
        DetailedItem item = new DetailedItem();
        item.setTitle(doc.select("h1").text());
        for (Element row : doc.select("tr")) {
            item.addDetail(new Detail(row.child(0).text(), row.child(1).text()));
        }
        return item;
    }
}
