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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain search over the stand-in server's JSON: Search.ashx answers the total and the hits of the
 * page, each with id, titel, autor and jahr.
 */
public class WebOpacNet extends OkHttpBaseApi {
    @Override
    public List<SearchField> parseSearchFields() throws IOException, JSONException {
        List<SearchField> fields = new ArrayList<>();
        fields.add(new TextSearchField("text", "Freie Suche", false, false, "Titel, Autor, Jahr",
                true, false));
        return fields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        JSONObject json = new JSONObject(httpGet(
                opac_url + "/de/mobile/Search.ashx?" + buildParams(query, 1), getDefaultEncoding()));
        JSONArray hits = json.getJSONArray("hits");
        List<SearchResult> results = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            SearchResult result = new SearchResult();
            result.setNr(i);
            result.setId(hit.getString("id"));
            result.setInnerhtml("<b>" + hit.getString("titel") + "</b><br/>"
                    + hit.getString("autor") + ", " + hit.getString("jahr"));
            results.add(result);
        }
        return new SearchRequestResult(results, json.getInt("total"), 1);
    }

    /**
     * Each query field as a URL parameter named by the field's id, then the page.
     */
    protected String buildParams(List<SearchQuery> query, int page) {
        StringBuilder params = new StringBuilder();
        for (SearchQuery q : query) {
            params.append(q.getKey()).append('=')
                    .append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        return params + "page=" + page;
    }
}
