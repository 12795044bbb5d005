// Stand-in for the Open catalogue server: answers the requests that the project's API sends.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hit pages with a form and a facet panel (GET with the query, or the form posted back as
 * multipart), the new-acquisitions page, detail pages and the REST account. A hit page's
 * restrictions are its checked inputs: type_T and branch_N checkboxes (any of a group) and the
 * period radio (old: before 2005, new: from 2005 on), which also marks a new acquisition.
 */
class OpenPart implements HttpHandler {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final OpacServer server;

    OpenPart(OpacServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String prefix = ex.getHttpContext().getPath();
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        Map<String, String> p = ex.getRequestMethod().equals("POST") ? multipart(ex)
                : OpacServer.params(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/search":
                OpacServer.send(ex, 200, "text/html", hitPage(prefix, p));
                break;
            case "/neuerwerbungen":
                OpacServer.send(ex, 200, "text/html", newAcquisitions(prefix));
                break;
            case "/detail":
                OpacServer.Medium m = server.byId(p.get("id"));
                StringBuilder h = new StringBuilder("<h1>" + OpacServer.esc(m.title)
                        + "</h1><table>" + row("Autor", m.author) + row("Jahr", "" + m.year)
                        + row("Medienart", m.type) + row("Zweigstelle", m.branch) + "</table>");
                if (m.isEbook()) {
                    h.append("<input type=\"hidden\" id=\"dnn_ctr_ekzid\" value=\"ekz-")
                            .append(m.id).append("\">");
                }
                OpacServer.send(ex, 200, "text/html", h.toString());
                break;
            case "/rest/loans":
            case "/rest/reservations":
                rest(ex, path.endsWith("loans"));
                break;
            default:
                OpacServer.send(ex, 404, "text/plain", "not found");
        }
    }

    /**
     * The fields of a multipart form body, one value per name.
     */
    private static Map<String, String> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = new LinkedHashMap<>();
        for (String part : OpacServer.body(ex).split("--" + type.split("boundary=")[1])) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (start > 0 && name.find()) {
                p.put(name.group(1), part.substring(start + 4, part.length() - 2));
            }
        }
        return p;
    }

    private static String row(String desc, String content) {
        return "<tr><th>" + desc + "</th><td>" + OpacServer.esc(content) + "</td></tr>";
    }

    private static int branch(OpacServer.Medium m) {
        return Arrays.asList(OpacServer.BRANCHES).indexOf(m.branch);
    }

    private static String period(OpacServer.Medium m) {
        return m.year < 2005 ? "old" : "new";
    }

    /**
     * A checkbox group lets a medium through when none of its inputs is checked or its own is.
     */
    private static boolean allows(Map<String, String> p, String group, Object value) {
        return p.containsKey(group + value)
                || p.keySet().stream().noneMatch(k -> k.startsWith(group));
    }

    private static Map<Object, Integer> count(List<OpacServer.Medium> hits,
            Function<OpacServer.Medium, Object> key) {
        Map<Object, Integer> counts = new LinkedHashMap<>();
        for (OpacServer.Medium m : hits) {
            counts.merge(key.apply(m), 1, Integer::sum);
        }
        return counts;
    }

    private static String checked(boolean checked) {
        return checked ? " checked" : "";
    }

    /**
     * The hits of the text search q under the checked restrictions, and the facets counted over
     * them. Two branches are offered until the load-next input is the event target.
     */
    private String hitPage(String prefix, Map<String, String> p) {
        List<OpacServer.Medium> hits = new ArrayList<>();
        for (OpacServer.Medium m : server.search(p.getOrDefault("q", ""))) {
            if (allows(p, "type_", m.type) && allows(p, "branch_", branch(m))
                    && p.getOrDefault("period", period(m)).equals(period(m))) {
                hits.add(m);
            }
        }
        StringBuilder h = new StringBuilder("<form method=\"post\" action=\"" + prefix
                + "/search\"><input type=\"hidden\" name=\"q\" value=\""
                + OpacServer.esc(p.getOrDefault("q", "")) + "\">");
        for (OpacServer.Medium m : hits) {
            h.append("<div class=\"hit\" id=\"").append(m.id).append("\" data-type=\"")
                    .append(m.type.equals("Buch") ? "BOOK" : m.type.toUpperCase(Locale.ROOT))
                    .append("\"><b>").append(OpacServer.esc(m.title)).append("</b> ")
                    .append(OpacServer.esc(m.author)).append(", ").append(m.year)
                    .append("</div>");
        }
        h.append("<div id=\"dnn_ctr_facetPanel\">"
                + "<span class=\"FacetFloatLeftHeader\">Medienart</span>");
        count(hits, m -> m.type).forEach((t, n) -> h.append("<span><label>").append(t)
                .append(" (").append(n).append(")</label><input type=\"checkbox\" name=\"type_")
                .append(t).append("\"").append(checked(p.containsKey("type_" + t)))
                .append("></span>"));
        h.append("<span class=\"FacetFloatLeftHeader\">Zweigstelle</span>");
        Map<Object, Integer> branches = count(hits, OpenPart::branch);
        boolean all = "moreBranches".equals(p.get("__EVENTTARGET"));
        branches.entrySet().stream().limit(all ? OpacServer.BRANCHES.length : 2)
                .forEach(e -> h.append("<div><label>")
                .append(OpacServer.BRANCHES[(int) e.getKey()]).append("</label><span>(")
                .append(e.getValue()).append(")</span><input type=\"checkbox\" name=\"branch_")
                .append(e.getKey()).append("\"")
                .append(checked(p.containsKey("branch_" + e.getKey()))).append("></div>"));
        if (!all && branches.size() > 2) {
            h.append("<input type=\"image\" name=\"moreBranches\" alt=\"Weitere Zweigstellen\">");
        }
        Map<Object, Integer> periods = count(hits, OpenPart::period);
        h.append("<span class=\"FacetFloatLeftHeader\">Erscheinungsjahr</span><span>");
        String[][] radios = {{"old", "vor 2005"}, {"new", "ab 2005"}};
        for (String[] r : radios) {
            h.append(r[0].equals("new") ? "<br>" : "").append("<label>").append(r[1])
                    .append(" (").append(periods.getOrDefault(r[0], 0))
                    .append(")</label><input type=\"radio\" name=\"period\" value=\"")
                    .append(r[0]).append("\"").append(checked(r[0].equals(p.get("period"))))
                    .append(">");
        }
        return h.append("</span></div></form>").toString();
    }

    /**
     * One container per branch, one link per media type among its new acquisitions.
     */
    private String newAcquisitions(String prefix) {
        StringBuilder h = new StringBuilder();
        for (int b = 0; b < OpacServer.BRANCHES.length; b++) {
            h.append("<div class=\"Container-7\"><span id=\"dnn_ctr").append(b)
                    .append("_titleLabel\" class=\"dnntitle\">Neu in ")
                    .append(OpacServer.BRANCHES[b]).append("</span>");
            List<OpacServer.Medium> news = new ArrayList<>();
            for (OpacServer.Medium m : server.media) {
                if (branch(m) == b && period(m).equals("new")) {
                    news.add(m);
                }
            }
            int branch = b;
            count(news, m -> m.type).forEach((t, n) -> h.append("<a href=\"").append(prefix)
                    .append("/search?searchhash=neu&period=new&branch_").append(branch)
                    .append("=on&type_").append(t).append("=on\">").append(t).append(" (")
                    .append(n).append(")</a>"));
            h.append("</div>");
        }
        return h.toString();
    }

    /**
     * Loans (with the fee) or reservations of the patron as JSON. A hold that is ready is listed
     * in both answers, as the same entry.
     */
    private void rest(HttpExchange ex, boolean loans) throws IOException {
        // Only the single stub patron's credentials are accepted here, where a real catalogue
        // accepts each of its patrons' own.
        String auth = "Basic " + Base64.getEncoder().encodeToString((OpacServer.PATRON + ":"
                + OpacServer.PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            OpacServer.send(ex, 401, "text/plain", "unauthorized");
            return;
        }
        List<String> items = new ArrayList<>();
        if (loans) {
            for (OpacServer.Loan l : server.loans) {
                items.add(entry(l.medium, l.medium.id) + ",\"dueDate\":\"" + l.due
                        + "\",\"renewable\":" + server.holds.stream()
                        .noneMatch(hold -> hold.medium == l.medium) + "}");
            }
        }
        for (OpacServer.Hold hold : server.holds) {
            if (!loans || hold.ready != null) {
                items.add(entry(hold.medium, hold.id) + ",\"branch\":\"" + hold.branch + "\""
                        + (hold.ready != null ? ",\"readyDate\":\"" + hold.ready + "\"" : "")
                        + (hold.expires != null ? ",\"expirationDate\":\"" + hold.expires + "\""
                        : "") + "}");
            }
        }
        OpacServer.send(ex, 200, "application/json", "{\"items\":[" + String.join(",", items)
                + "]" + (loans ? String.format(Locale.GERMANY, ",\"fee\":\"%.2f €\"",
                server.feeCents / 100.0) : "") + "}");
    }

    private static String entry(OpacServer.Medium m, String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + m.title + "\",\"author\":\"" + m.author
                + "\"";
    }
}
