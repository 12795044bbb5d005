// Stand-in for the BibConnector catalogue server: answers the requests that the project's API sends.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opacserver.OpacServer.Hold;
import opacserver.OpacServer.Loan;
import opacserver.OpacServer.Medium;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is one JSON object naming the method, the session and the method's data. A session
 * keeps its last query's hits, the facet applied to them (a page after a filter names neither) and
 * the branch chosen for a hold until it is confirmed.
 */
class BibConnectorPart implements HttpHandler {
    private static final String[] FACETS = {"Medienart", "Zweigstelle"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final int PAGE = 10;
    private final OpacServer server;
    private final Map<String, Session> sessions = new HashMap<>();

    private static class Session {
        List<Medium> hits = new ArrayList<>();
        String facet;
        String branch;
    }

    BibConnectorPart(OpacServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            JSONObject request = new JSONObject(OpacServer.body(ex));
            Session s = sessions.computeIfAbsent(request.getString("sessionid"),
                    k -> new Session());
            JSONObject d = request.getJSONObject("data");
            JSONObject out = new JSONObject();
            switch (request.getString("method")) {
                case "getConfiguration":
                    out = d.has("version") ? configuration() : out.put("error", "Version fehlt");
                    break;
                case "searchRequest":
                    out = search(s, d);
                    break;
                case "getDetails":
                    String pos = d.getString("pos");
                    out = details(pos.isEmpty() ? server.byId(d.getString("mediennr"))
                            : shown(s).get(Integer.parseInt(pos) - 1));
                    break;
                case "patronLogin":
                    out = OpacServer.PATRON.equals(d.optString("ausweisnr"))
                            && OpacServer.PASSWORD.equals(d.optString("passwort"))
                            ? out.put("ausweisnr", OpacServer.PATRON)
                            : out.put("account", "not valid");
                    break;
                case "getMyAccount":
                    // The one patron's account is returned whatever the session and whether or not
                    // a login came first, while a real catalogue gives account data only to a
                    // logged-in patron.
                    out = account();
                    break;
                case "placeHold":
                    out = placeHold(s, d);
                    break;
                case "placeHoldEBook":
                    // The medium's id ends the eBook link of its details
                    String link = d.getJSONObject("holdDetails").getString("ePlaceHoldLink");
                    if (d.getJSONObject("holdDetails").optString("reservationEMail").isEmpty()) {
                        out.put("success", "N")
                                .put("message", "Bitte geben Sie Ihre E-Mail-Adresse an.");
                    } else {
                        Medium m = server.byId(link.substring(link.lastIndexOf('/') + 1));
                        server.holds.add(new Hold("V" + m.id, m, m.branch, null, null));
                        out.put("success", "Y");
                    }
                    break;
                case "cancelHolds":
                    String ids = d.getJSONArray("cancelData").toString();
                    server.holds.removeIf(h -> ids.contains("\"" + h.id + "\""));
                    out.put("success", "Y");
                    break;
            }
            OpacServer.send(ex, 200, "application/json", out.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The search fields; the type dropdown offers the catalogue's types, and the checkbox is a
     * field type the client does not know.
     */
    private JSONObject configuration() throws JSONException {
        String[][] defs = {{"freitext", "Freie Suche", "text"},
                {"jahr", "Erscheinungsjahr", "number"}, {"isbn", "ISBN", "isbn"},
                {"verfuegbar", "Nur verfügbare", "checkbox"},
                {"medienart", "Medienart", "dropdown"}};
        JSONArray fields = new JSONArray();
        for (String[] def : defs) {
            fields.put(new JSONObject().put("id", def[0]).put("displayName", def[1])
                    .put("type", def[2]));
        }
        JSONArray options = new JSONArray()
                .put(new JSONObject().put("id", "").put("displayName", "Alle"));
        for (Medium m : server.media) {
            if (!options.toString().contains("\"" + m.type + "\"")) {
                options.put(new JSONObject().put("id", m.type).put("displayName", m.type));
            }
        }
        fields.getJSONObject(4).put("dropdownValues", options);
        return new JSONObject().put("searchFields", fields);
    }

    /**
     * A new query when fields are given, a facet applied to the last query, or ("range") another
     * page of the last query with its facet. Facet counts are taken over the query's hits.
     */
    private JSONObject search(Session s, JSONObject d) throws JSONException {
        JSONObject details = d.getJSONObject("searchDetails");
        JSONArray links = (JSONArray) details.remove("facetLinks");
        if (links.length() > 0) {
            s.facet = links.getString(0);
        } else if (!details.optString("operation").equals("range")) {
            List<Medium> hits = new ArrayList<>(server.media);
            boolean asked = false;
            for (Iterator<String> keys = details.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = details.getString(key);
                if (!value.isEmpty()) {
                    asked = true;
                    List<Medium> found = server.search(value);
                    hits.removeIf(m -> key.equals("medienart") ? !m.type.equals(value)
                            : !found.contains(m));
                }
            }
            if (!asked) {
                return new JSONObject().put("error", "Bitte geben Sie einen Suchbegriff ein.");
            }
            s.hits = hits;
            s.facet = null;
        }
        List<Medium> shown = shown(s);
        int page = Integer.parseInt(d.getJSONObject("searchRange").getString("page"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, shown.size()); i++) {
            Medium m = shown.get(i);
            // eBooks are known by position only; books keep the table's image name
            results.put(new JSONObject().put("nr", i + 1)
                    .put("mediennr", (m.isEbook() ? "-1_" : "") + m.id)
                    .put("titleWords", new JSONArray().put(m.title).put(m.author).put(m.year))
                    .put("category", m.type.equals("Buch") ? "MBuchs.gif" : m.type));
        }
        JSONArray facets = new JSONArray();
        for (int f = 0; f < FACETS.length; f++) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Medium m : s.hits) {
                counts.merge(facet(f, m), 1, Integer::sum);
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                list.put(new JSONObject().put("facetLink", c.getKey())
                        .put("facetName", c.getKey().split(":")[1])
                        .put("facetCount", "(" + c.getValue() + ")")
                        .put("is_applied", c.getKey().equals(s.facet)));
            }
            facets.put(new JSONObject().put("facetTitle", FACETS[f]).put("facetList", list));
        }
        return new JSONObject().put("foundItems", shown.size()).put("results", results)
                .put("facets", facets);
    }

    private static String facet(int f, Medium m) {
        return FACETS[f] + ":" + (f == 0 ? m.type : m.branch);
    }

    /** The last query's hits that the applied facet lets through. */
    private static List<Medium> shown(Session s) {
        List<Medium> shown = new ArrayList<>(s.hits);
        shown.removeIf(m -> s.facet != null && !s.facet.equals(facet(0, m))
                && !s.facet.equals(facet(1, m)));
        return shown;
    }

    private JSONObject details(Medium m) throws JSONException {
        JSONArray details = new JSONArray();
        String[][] rows = {{"Titel", m.title}, {"Verfasser", m.author}, {"Jahr", m.year + ""}};
        for (String[] row : rows) {
            details.put(new JSONObject().put("displayName", row[0]).put("content", row[1]));
        }
        LocalDate due = null;
        for (Loan l : server.loans) {
            due = l.medium == m ? l.due : due;
        }
        JSONObject copy = new JSONObject().put("branch", m.branch).put("mediennr", m.id)
                .put("Signatur", m.type + " " + m.author.split(" ")[1])
                .put("status", due == null ? "verfügbar" : "entliehen")
                .put("rueckgabedatum", date(due));
        // Books are held by id, eBooks through their link
        JSONObject holding = new JSONObject().put("copies", new JSONArray().put(copy))
                .put("placeHoldable", !m.isEbook()).put("reservation", m.id)
                .put("ePlaceHoldable", m.isEbook())
                .put("ePlaceHoldLink", m.isEbook() ? "/bibconnector/frontend/" + m.id : null);
        return new JSONObject().put("details", details).put("holding", holding)
                .put("images", new JSONObject().put("url", "/bibconnector/cover/" + m.id + ".jpg"));
    }

    private JSONObject account() throws JSONException {
        JSONArray lent = new JSONArray();
        for (Loan l : server.loans) {
            lent.put(item(l.medium).put("branch", l.medium.branch).put("duedate", date(l.due))
                    .put("renewItemLink", "renew/" + l.medium.id));
        }
        JSONArray holds = new JSONArray();
        for (Hold h : server.holds) {
            holds.put(item(h.medium).put("branch", h.branch).put("bereit bis", date(h.expires))
                    .put("available", h.ready == null ? "in Bearbeitung" : date(h.ready))
                    .put("cancelHoldLink", h.id));
        }
        JSONArray fines = new JSONArray().put(new JSONObject().put("fine", "Ausstehende Gebühren")
                .put("amount", server.feeCents));
        return new JSONObject().put("fines", fines).put("transactions", lent).put("holds", holds);
    }

    private static JSONObject item(Medium m) throws JSONException {
        return new JSONObject().put("title", m.title).put("author", m.author);
    }

    /** A missing date leaves its key out. */
    private static String date(LocalDate date) {
        return date == null ? null : DATE.format(date);
    }

    /**
     * A hold asks for the branch first, then for confirmation of the branch kept in the session,
     * and then places it.
     */
    private JSONObject placeHold(Session s, JSONObject d) throws JSONException {
        Medium m = server.byId(d.getJSONObject("holdDetails").getString("reservation"));
        if (d.optBoolean("confirmation")) {
            server.holds.add(new Hold("V" + m.id, m, s.branch, null, null));
            return new JSONObject().put("success", "Y");
        }
        if (d.has("branch")) {
            s.branch = d.getString("branch");
            return new JSONObject().put("needed", "confirmation").put("message",
                    "„" + m.title + "“ in " + s.branch + " vormerken?");
        }
        JSONArray choices = new JSONArray();
        for (String branch : OpacServer.BRANCHES) {
            choices.put(new JSONObject().put("id", branch).put("displayName", branch));
        }
        return new JSONObject().put("needed", "branch")
                .put("message", "Bitte wählen Sie die Zweigstelle.").put("possibilities", choices);
    }
}
