// Stand-in for the Koha catalogue server: answers the requests that the project's API sends.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import opacserver.OpacServer.Medium;

/**
 * The start page with one new-acquisitions list per media type (and one of all media), and the
 * search page: hits 20 per page from "offset", restricted by the facets "itype" and "au".
 */
class KohaPart implements HttpHandler {
    private static final String[] FACETS = {"itype", "Medientypen", "au", "Autoren"};
    private final OpacServer server;

    KohaPart(OpacServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/opac-main.pl")) {
            OpacServer.send(ex, 200, "text/html", newAcquisitions());
        } else if (path.endsWith("/opac-search.pl")) {
            OpacServer.send(ex, 200, "text/html",
                    search(OpacServer.params(ex.getRequestURI().getRawQuery())));
        } else {
            OpacServer.send(ex, 404, "text/plain", "not found");
        }
    }

    private String newAcquisitions() {
        Set<String> types = new LinkedHashSet<>();
        for (Medium m : server.media) {
            types.add(m.type);
        }
        StringBuilder html = new StringBuilder("<html><body><ul><li class=\"link-page-entry\">"
                + "<a href=\"opac-search.pl?sort=neu\">Alle</a></li>");
        for (String type : types) {
            html.append("<li class=\"link-page-entry\"><a href=\"opac-search.pl?sort=neu&amp;itype=")
                    .append(type).append("\">").append(type).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String value(Medium m, String facet) {
        return facet.equals("au") ? m.author : m.type;
    }

    private String search(Map<String, String> p) {
        List<Medium> hits = new ArrayList<>();
        hits:
        for (Medium m : server.search(p.get("q"))) {
            for (int f = 0; f < FACETS.length; f += 2) {
                if (p.containsKey(FACETS[f]) && !value(m, FACETS[f]).equals(p.get(FACETS[f]))) {
                    continue hits;
                }
            }
            hits.add(m);
        }
        if (p.containsKey("sort")) {
            // The catalogue lists media in the order they came in: newest first.
            Collections.reverse(hits);
        }
        int offset = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), hits.size());
        StringBuilder html = new StringBuilder("<html><body><p id=\"numresults\">")
                .append(hits.size()).append("</p><ol>");
        for (Medium m : hits.subList(offset, Math.min(offset + 20, hits.size()))) {
            html.append("<li class=\"result\" id=\"").append(m.id).append("\" data-type=\"")
                    .append(m.type).append("\"><b>").append(OpacServer.esc(m.title))
                    .append("</b><br>").append(OpacServer.esc(m.author)).append("<br>")
                    .append(m.year).append("</li>");
        }
        html.append("</ol><div id=\"search-facets\"><ul>");
        for (int f = 0; f < FACETS.length; f += 2) {
            facet(html, p, hits, FACETS[f], FACETS[f + 1]);
        }
        return html.append("<li id=\"availability_facet\"><h5>Verfügbarkeit</h5><ul><li><a href=\"")
                .append(link(p, "available", "1")).append("\">Nur verfügbare</a></li></ul></li>")
                .append("</ul></div></body></html>").toString();
    }

    /**
     * One facet group with the values of the hits and their counts. The applied value has an "x"
     * link that removes it; past five values a "showmore" link expands the group.
     */
    private static void facet(StringBuilder html, Map<String, String> p, List<Medium> hits,
            String facet, String title) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Medium m : hits) {
            counts.merge(value(m, facet), 1, Integer::sum);
        }
        html.append("<li id=\"").append(facet).append("_id\"><h5>").append(title).append("</h5><ul>");
        int shown = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (shown++ == 5 && !facet.equals(p.get("expand"))) {
                html.append("<li class=\"showmore\"><a href=\"").append(link(p, "expand", facet))
                        .append("\">Mehr anzeigen</a></li>");
                break;
            }
            String label = "<span class=\"facet-label\">" + OpacServer.esc(e.getKey())
                    + "</span> <span class=\"facet-count\">(" + e.getValue() + ")</span>";
            html.append("<li>").append(e.getKey().equals(p.get(facet))
                    ? label + " <a href=\"" + link(p, facet, null) + "\">x</a>"
                    : "<a href=\"" + link(p, facet, e.getKey()) + "\">" + label + "</a>")
                    .append("</li>");
        }
        html.append("</ul></li>");
    }

    /**
     * The first page of the search with the request's parameters and name set to value (or
     * dropped for null), anchored at the facets.
     */
    private static String link(Map<String, String> p, String name, String value) {
        Map<String, String> params = new LinkedHashMap<>(p);
        params.remove("offset");
        params.put(name, value);
        List<String> pairs = new ArrayList<>();
        params.forEach((k, v) -> {
            if (v != null) {
                pairs.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8));
            }
        });
        return "opac-search.pl?" + String.join("&amp;", pairs) + "#search-facets";
    }
}
