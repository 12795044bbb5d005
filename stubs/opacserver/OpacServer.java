// Stand-in for the libraries' catalogue servers: one small catalogue and one patron, served under
// one path prefix per catalogue system, each answer computed from the catalogue and the request.
package opacserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpacServer {
    /**
     * One fixed patron number and password stand for every account here, whereas a real catalogue
     * checks the credentials of each of its many patrons.
     */
    public static final String PATRON = "4711";
    public static final String PASSWORD = "geheim";
    public static final String[] BRANCHES = {"Hauptstelle", "Nordstadt", "Südstadt"};

    public static class Medium {
        public final String id;
        public final String title;
        public final String author;
        public final int year;
        /** Buch, DVD, CD or eBook */
        public final String type;
        public final String branch;

        Medium(String id, String title, String author, int year, String type, String branch) {
            this.id = id;
            this.title = title;
            this.author = author;
            this.year = year;
            this.type = type;
            this.branch = branch;
        }

        public boolean isEbook() {
            return type.equals("eBook");
        }
    }

    public static class Loan {
        public final Medium medium;
        public final LocalDate due;

        Loan(Medium medium, LocalDate due) {
            this.medium = medium;
            this.due = due;
        }
    }

    public static class Hold {
        public final String id;
        public final Medium medium;
        public final String branch;
        /** null while the medium is not ready to be fetched */
        public final LocalDate ready;
        public final LocalDate expires;

        public Hold(String id, Medium medium, String branch, LocalDate ready, LocalDate expires) {
            this.id = id;
            this.medium = medium;
            this.branch = branch;
            this.ready = ready;
            this.expires = expires;
        }
    }

    public final List<Medium> media = new ArrayList<>();
    public final List<Loan> loans = new ArrayList<>();
    public final List<Hold> holds = new ArrayList<>();
    /**
     * The fee is a fixed amount that never changes with loans, returns or holds, whereas a real
     * catalogue reports what the patron's account actually owes.
     */
    public final int feeCents = 250;
    private final HttpServer http;

    /**
     * Builds the catalogue: 30 media, every fifth an eBook, the others books, DVDs and CDs. The
     * patron has three loans and one hold that is ready.
     */
    public OpacServer(int port) throws IOException {
        String[] adjectives = {"Stille", "Blaue", "Alte", "Neue", "Wilde", "Dunkle"};
        String[] nouns = {"Garten", "See", "Stadt", "Nacht", "Reise"};
        String[] names = {"Anna Berg", "Paul Krause", "Lena Vogt", "Jonas Haas", "Eva Roth",
                "Timo Lang", "Mia Brandt"};
        String[] types = {"Buch", "Buch", "DVD", "CD", "eBook"};
        // The holdings are the same 30 generated media on every start, unlike a real catalogue,
        // whose holdings are its library's own and change over time.
        for (int i = 0; i < 30; i++) {
            media.add(new Medium(String.format("M%04d", i + 1),
                    adjectives[i % 6] + " " + nouns[i % 5], names[i % 7], 1990 + i,
                    types[i % 5], BRANCHES[i % 3]));
        }
        for (int i = 0; i < 3; i++) {
            loans.add(new Loan(media.get(i), LocalDate.of(2027, 1, 10 + i)));
        }
        holds.add(new Hold("H1", media.get(5), BRANCHES[0], LocalDate.of(2026, 12, 1),
                LocalDate.of(2026, 12, 31)));

        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/bibconnector", new BibConnectorPart(this));
        http.createContext("/sisis", new SisisPart(this));
        http.createContext("/touchpoint", new TouchPointPart(this));
        http.createContext("/koha", new KohaPart(this));
        http.createContext("/webopacnet", new WebOpacNetPart(this));
        http.createContext("/open", new OpenPart(this));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OpacServer server = new OpacServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Katalog-Server auf http://localhost:" + server.getPort());
    }

    /**
     * The media whose title, author or year contain the text, ignoring case. An empty text finds
     * all.
     */
    public List<Medium> search(String text) {
        List<Medium> found = new ArrayList<>();
        String needle = text == null ? "" : text.toLowerCase(Locale.GERMAN);
        for (Medium m : media) {
            if ((m.title + " " + m.author + " " + m.year).toLowerCase(Locale.GERMAN)
                    .contains(needle)) {
                found.add(m);
            }
        }
        return found;
    }

    public Medium byId(String id) {
        for (Medium m : media) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The decoded parameters of a query string or form body, first value of each name.
     */
    public static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
