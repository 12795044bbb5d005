// Stand-in for the SISIS catalogue server (and, through TouchPointPart, for TouchPoint): answers
// the requests that the project's APIs and the host library's stand-ins send.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opacserver.OpacServer.Medium;

class SisisPart implements HttpHandler {
    /** The facets of every hit list: parameter and label. */
    private static final String[][] FACETS = {{"type", "Medientyp"}, {"branch", "Zweigstelle"}};
    /** Options shown in a facet group before a "mehr" link, unless the list shows it in full. */
    private static final int SHOWN = 3;

    private final OpacServer server;
    /** TouchPoint toggles its groups the other way round and writes applied options twice. */
    private final boolean touchPoint;
    /**
     * Every hit list served, its identifier being its index: the search's parameters, the applied
     * restrictions (by facet), "more" (the facet shown in full) and "complete" (the list's
     * identifier without restrictions).
     */
    private final List<Map<String, String>> lists = new ArrayList<>();
    /** The list shown last, which refineSearch.do restricts, as a session would. */
    private int current;

    SisisPart(OpacServer server) {
        this(server, false);
    }

    SisisPart(OpacServer server, boolean touchPoint) {
        this.server = server;
        this.touchPoint = touchPoint;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = OpacServer.params(ex.getRequestURI().getRawQuery());
        String call = p.remove("methodToCall");
        if (path.endsWith("/actual.do")) {
            // A new-acquisitions list per media type: the media of the ten newest years
            Set<String> types = new LinkedHashSet<>();
            int since = 0;
            for (Medium m : server.media) {
                types.add(m.type);
                since = Math.max(since, m.year - 9);
            }
            StringBuilder html = new StringBuilder(
                    "<h1><a href=\"actual.do?methodToCall=show\">Neuerwerbungen</a></h1><ul>");
            for (String type : types) {
                html.append("<li><a href=\"showList.do?methodToCall=showAcqList&amp;since=")
                        .append(since).append("&amp;type=").append(type).append("\">")
                        .append(type).append("</a></li>");
            }
            OpacServer.send(ex, 200, "text/html", html + "</ul>");
            return;
        }
        if (path.endsWith("/hitList.do")) {
            // backToCompleteList: the given list without its restrictions
            current = Integer.parseInt(
                    lists.get(Integer.parseInt(p.get("identifier"))).get("complete"));
        } else {
            Map<String, String> list = p;
            if (path.endsWith("/refineSearch.do")) {
                list = new LinkedHashMap<>(lists.get(current));
                if (call.equals("refineSearch")) {
                    list.put(p.get("f"), p.get("v"));
                } else if (call.equals("removeFilter")) {
                    list.remove(p.get("f"));
                } else {
                    list.put("more", p.get("f"));
                }
            } else {
                // search.do and showList.do start a list of their own
                list.put("complete", "" + lists.size());
            }
            current = lists.size();
            lists.add(list);
        }
        OpacServer.send(ex, 200, "text/html", page(lists.get(current)));
    }

    private static String value(Medium m, String facet) {
        return facet.equals("type") ? m.type : m.branch;
    }

    /**
     * The current list's hits, then its facet groups with counts over the hits.
     */
    private String page(Map<String, String> list) {
        List<Medium> hits = new ArrayList<>();
        for (Medium m : server.search(list.get("free"))) {
            boolean match = m.year >= Integer.parseInt(list.getOrDefault("since", "0"));
            for (String[] facet : FACETS) {
                String v = value(m, facet[0]);
                match &= list.getOrDefault(facet[0], v).equals(v);
            }
            if (match) {
                hits.add(m);
            }
        }
        StringBuilder html = new StringBuilder("<ul class=\"hits\" data-identifier=\"" + current
                + "\">");
        for (Medium m : hits) {
            html.append("<li id=\"").append(m.id).append("\" class=\"")
                    .append(m.type.equals("Buch") ? "BOOK" : m.type.toUpperCase())
                    .append("\"><b>").append(OpacServer.esc(m.title)).append("</b><br>")
                    .append(OpacServer.esc(m.author)).append(", ").append(m.year).append("</li>");
        }
        html.append("</ul><div class=\"box1\"><ul>");
        for (String[] facet : FACETS) {
            String f = facet[0];
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Medium m : hits) {
                counts.merge(value(m, f), 1, Integer::sum);
            }
            StringBuilder options = new StringBuilder();
            String a = "<a href=\"refineSearch.do?f=" + f + "&amp;methodToCall=";
            int shown = 0;
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                options.append("<li>");
                if (shown++ == SHOWN && !f.equals(list.get("more"))) {
                    options.append(a).append("showNext\">mehr</a></li>");
                    break;
                }
                if (e.getKey().equals(list.get(f))) {
                    // TouchPoint's applied option is a removal link, then its label
                    String remove = a + "removeFilter\">";
                    options.append(touchPoint ? remove + "x</a> " + remove : remove)
                            .append(e.getKey()).append("</a></li>");
                } else {
                    options.append(a).append("refineSearch&amp;v=").append(e.getKey())
                            .append("\">").append(e.getKey()).append("</a> (")
                            .append(e.getValue()).append(")</li>");
                }
            }
            html.append(group(facet, touchPoint ? "open" : "close", options));
        }
        // The year group is folded, so it shows no options
        return html.append(group(new String[]{"year", "Erscheinungsjahr"},
                touchPoint ? "close" : "open", "")).append("</ul></div>").toString();
    }

    /**
     * A facet group: its toggle link, carrying the label in TouchPoint, then its options.
     */
    private String group(String[] facet, String toggle, CharSequence options) {
        return "<li class=\"c11\"><a href=\"hitList.do?methodToCall=" + toggle + "&amp;id="
                + facet[0] + "\">" + (touchPoint ? facet[1] + "</a>" : "-</a>" + facet[1])
                + "<ul>" + options + "</ul></li>";
    }
}
