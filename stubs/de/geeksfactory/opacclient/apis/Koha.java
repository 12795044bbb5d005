// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.networking.HttpClientFactory;
import de.geeksfactory.opacclient.objects.Library;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.objects.SearchResult;
import de.geeksfactory.opacclient.objects.SearchResult.MediaType;
import de.geeksfactory.opacclient.searchfields.CheckboxSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;
import de.geeksfactory.opacclient.searchfields.TextSearchField;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Koha's plain search: a free text field and the "available" checkbox, 20 hits per page.
 */
public class Koha extends OkHttpBaseApi {
    protected static final String ENCODING = "UTF-8";
    private static final Map<String, MediaType> TYPES = Map.of("Buch", MediaType.BOOK,
            "DVD", MediaType.DVD, "CD", MediaType.CD_MUSIC, "eBook", MediaType.EBOOK);
    protected String baseurl;
    protected List<SearchQuery> searchQuery;

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        baseurl = data.optString("baseurl");
    }

    /**
     * A fixed list in this stub; the app's Koha reads its search fields from the catalogue's
     * search form over HTTP.
     */
    @Override
    public List<SearchField> parseSearchFields() {
        return Arrays.asList(new TextSearchField("q", "Freie Suche", false, false, null, true,
                false), new CheckboxSearchField("available", "Nur verfügbare", false));
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException {
        searchQuery = query;
        return load(1);
    }

    @Override
    public SearchRequestResult searchGetPage(int page) throws IOException, OpacErrorException {
        return load(page);
    }

    /**
     * GETs that page of the last query's hits. The page keeps its URL, so links read absolute.
     */
    private SearchRequestResult load(int page) throws IOException, OpacErrorException {
        String url = baseurl + "/cgi-bin/koha/opac-search.pl?offset=" + (page - 1) * 20;
        for (SearchQuery q : searchQuery) {
            url += "&" + q.getKey() + "=" + URLEncoder.encode(q.getValue(), ENCODING);
        }
        return parseSearch(Jsoup.parse(httpGet(url, ENCODING), url), page);
    }

    /**
     * Reads the hits (".result", numbered across pages) and the total ("#numresults").
     */
    protected SearchRequestResult parseSearch(Document doc, int page) throws OpacErrorException {
        List<SearchResult> results = new ArrayList<>();
        for (Element hit : doc.select(".result")) {
            SearchResult result = new SearchResult();
            result.setNr((page - 1) * 20 + results.size());
            result.setId(hit.id());
            result.setType(TYPES.get(hit.attr("data-type")));
            result.setInnerhtml(hit.html());
            results.add(result);
        }
        return new SearchRequestResult(results,
                Integer.parseInt(doc.select("#numresults").text()), page);
    }
}
