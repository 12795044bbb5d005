// Stand-in for the WebOpacNet catalogue server: answers the requests that the project's API sends.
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

import org.json.JSONObject;

/**
 * JSON under /de/mobile/: Search.ashx (total and a page of ten hits), GetRestrictions.ashx (the
 * containers MT for the type and ZW for the branch, counted over the hits) and Lists.ashx (one
 * new-acquisition list per type). The parameters text, MT, ZW and QS (a list) pick the hits.
 */
class WebOpacNetPart implements HttpHandler {
    /** Media of a list's type from this year on are its new acquisitions. */
    private static final int NEW_FROM = 2005;
    private static final String[][] CONTAINERS = {{"MT", "Medienart"}, {"ZW", "Zweigstelle"}};
    private final OpacServer server;

    WebOpacNetPart(OpacServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = OpacServer.params(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        List<Medium> hits = new ArrayList<>();
        for (Medium m : server.search(p.get("text"))) {
            if (is(p.get("MT"), m.type) && is(p.get("ZW"), m.branch) && is(p.get("QS"), m.type)
                    && (p.get("QS") == null || m.year >= NEW_FROM)) {
                hits.add(m);
            }
        }
        if (path.endsWith("/Lists.ashx")) {
            Set<String> types = new LinkedHashSet<>();
            server.media.forEach(m -> types.add(m.type));
            types.forEach(t -> list.add(Map.of("id", t, "name", "Neu: " + t)));
            answer.put("quicklists", list);
        } else if (path.endsWith("/Search.ashx")) {
            int from = (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * 10;
            for (Medium m : hits.subList(Math.min(from, hits.size()),
                    Math.min(from + 10, hits.size()))) {
                list.add(Map.of("id", m.id, "titel", m.title, "autor", m.author, "jahr", m.year));
            }
            answer.put("total", hits.size());
            answer.put("hits", list);
        } else if (path.endsWith("/GetRestrictions.ashx")) {
            // A restriction already sent is applied: its container is left out.
            for (String[] c : CONTAINERS) {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (Medium m : hits) {
                    counts.merge(c[0].equals("MT") ? m.type : m.branch, 1, Integer::sum);
                }
                List<Object> options = new ArrayList<>();
                counts.forEach((v, n) -> options.add(Map.of("bez", v, "id", v, "anzahl", "" + n)));
                if (!p.containsKey(c[0]) && !counts.isEmpty()) {
                    list.add(Map.of("querytyp", c[0], "kopf", c[1], "restrictions", options));
                }
            }
            answer.put("restrcontainers", list);
        } else {
            OpacServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        OpacServer.send(ex, 200, "application/json", new JSONObject(answer).toString());
    }

    private static boolean is(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }
}
