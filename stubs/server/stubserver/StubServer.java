// A small working replacement of the company's web services, for development and tests: it is NOT
// the real servers. It answers, from the plain data file stubs/data.txt and from what the app sends,
// the app's own URLs: https://services.example/AppIntern-WebServices/REST/WebServices/... (tokens,
// sessions, employee info and rights, plannings), http://news.example/export/actualites (news XML),
// https://portal.example/videos/json and the ads service on https://portal.example/ads/..., Parse's
// installation save on https://api.parse.com/1/, and placeholder PNGs for the images it hands out.
// The app reaches it through the JVM proxy settings (useFromThisJvm): plain http requests arrive with
// an absolute URI, https ones as CONNECT host:443, after which the front terminates TLS with a key made
// once with keytool (target/stub-tls/) and relays the requests to a local HttpServer.
// Only the JDK is used; everything listens on 127.0.0.1 and all state is in memory.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    private static final String SERVICES_PATH = "/AppIntern-WebServices/REST/WebServices/";
    private static final Path TLS_DIR = Paths.get("target", "stub-tls");
    private static final String STORE_PASSWORD = "changeit";
    private static final String KEY_ALIAS = "stubserver";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter VIDEO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter PARSE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    // ---- data read from the file ----

    private static final class User {
        String login, password, id, civilite, nom, prenom, fonction;
        List<String> sites = new ArrayList<>();
        boolean cguAccepted;
    }

    private static final class Planning {
        LocalDate day;
        String debut, fin, tache;
    }

    private static final class News {
        int id;
        LocalDateTime date;
        String filiale = "", site = "", titre, chapo, contenu;
    }

    private static final class Video {
        String id, keywords, titre, description;
        LocalDateTime date;
    }

    private static final class Ad {
        String id, login, nom, type, titre, description, monnaie = "EUR";
        int categorie;
        double prix = Double.NaN;
        LocalDateTime date;
        LocalDate echeance;
        List<String> sites = new ArrayList<>();
        List<String> images = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        Set<String> followers = new HashSet<>();
        Set<String> reporters = new HashSet<>();
    }

    private static final class Comment {
        String id, login, nom, telephone, email, message;
        Set<String> reporters = new HashSet<>();
    }

    private static final class Image {
        final String type;
        final byte[] data;

        Image(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private String mNewsLogin = "", mNewsPassword = "";
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, List<Planning>> mPlannings = new HashMap<>();
    private final List<News> mNews = new ArrayList<>();
    private final List<Video> mVideos = new ArrayList<>();
    private final Map<Integer, String> mCategories = new LinkedHashMap<>();
    private final Map<String, Ad> mAds = new LinkedHashMap<>();

    // ---- state built while running ----

    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, Image> mImages = new HashMap<>();
    private final Map<String, String> mParseObjects = new HashMap<>();
    private int mNextAdId = 1, mNextCommentId = 1, mNextImageId = 1;
    private final SecureRandom mRandom = new SecureRandom();

    // ---- network ----

    private HttpServer mHttpServer;
    private ServerSocket mFront;
    private ExecutorService mHttpThreads, mRelayThreads;
    private SSLSocketFactory mTlsFactory;
    private SSLContext mClientContext;
    private final Set<Socket> mOpenSockets = Collections.synchronizedSet(new HashSet<Socket>());

    private StubServer() {
    }

    /**
     * Reads the data file and starts the server on ephemeral loopback ports. The TLS key is made
     * with keytool under target/stub-tls/ (relative to the working directory) when it is missing.
     */
    public static StubServer start(Path dataFile) throws Exception {
        StubServer server = new StubServer();
        server.load(dataFile);
        server.startNetwork();
        return server;
    }

    /** Port of the front, the proxy the app's JVM is pointed at. */
    public int getPort() {
        return mFront.getLocalPort();
    }

    /** PKCS12 truststore (password "changeit") holding the stub's certificate. */
    public Path getTrustStore() {
        return TLS_DIR.resolve("truststore.p12").toAbsolutePath();
    }

    /** The stub's certificate in PEM, e.g. for curl --cacert. */
    public Path getCertificate() {
        return TLS_DIR.resolve("cert.pem").toAbsolutePath();
    }

    /**
     * Points this JVM's http and https traffic at the stub (proxy properties) and makes it trust the
     * stub's certificate. Call it before the first HTTPS connection of the JVM; the default
     * HttpsURLConnection socket factory is replaced as well, for a JVM that already made one.
     */
    public void useFromThisJvm() {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", getTrustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(mClientContext.getSocketFactory());
    }

    public void stop() {
        mHttpServer.stop(0);
        try {
            mFront.close();
        } catch (IOException ignored) {
            // already closed
        }
        List<Socket> open;
        synchronized (mOpenSockets) {
            open = new ArrayList<>(mOpenSockets);
        }
        for (Socket socket : open) {
            closeQuietly(socket);
        }
        mHttpThreads.shutdownNow();
        mRelayThreads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/data.txt");
        StubServer server = start(dataFile);
        int port = server.getPort();
        System.out.println("Stub server (not the real servers) running with " + dataFile.toAbsolutePath());
        System.out.println("Proxy: 127.0.0.1:" + port + " for http and https");
        System.out.println("JVM settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port
                + " -Djavax.net.ssl.trustStore=" + server.getTrustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("curl: curl -x http://127.0.0.1:" + port + " --cacert " + server.getCertificate()
                + " 'https://services.example" + SERVICES_PATH + "GetToken?login=jdupont&password=secret'");
        Thread.currentThread().join();
    }

    // =====================================================================================
    // Data file
    // =====================================================================================

    private void load(Path dataFile) throws IOException {
        LocalDate today = LocalDate.now();
        String section = "";
        Map<Integer, Ad> seedAds = new HashMap<>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            try {
                switch (section) {
                case "acces-actualites":
                    mNewsLogin = f[0];
                    mNewsPassword = f[1];
                    break;
                case "utilisateurs": {
                    User u = new User();
                    u.login = f[0];
                    u.password = f[1];
                    u.id = f[2];
                    u.civilite = f[3];
                    u.nom = f[4];
                    u.prenom = f[5];
                    u.fonction = f[6];
                    for (String site : f[7].split(",")) {
                        if (!site.trim().isEmpty()) {
                            u.sites.add(site.trim());
                        }
                    }
                    mUsers.put(u.login, u);
                    break;
                }
                case "cgu-acceptees":
                    user(f[0], lineNumber).cguAccepted = true;
                    break;
                case "plannings": {
                    user(f[0], lineNumber);
                    Planning p = new Planning();
                    p.day = day(f[1], today);
                    p.debut = f[2];
                    p.fin = f[3];
                    p.tache = f[4];
                    mPlannings.computeIfAbsent(f[0], k -> new ArrayList<>()).add(p);
                    break;
                }
                case "actualites": {
                    News n = new News();
                    n.id = Integer.parseInt(f[0]);
                    n.date = dateTime(f[1], today);
                    if (f[2].equalsIgnoreCase("Filiale")) {
                        n.filiale = f[3];
                    } else if (f[2].equalsIgnoreCase("Site")) {
                        n.site = f[3];
                    } else if (!f[2].equalsIgnoreCase("Groupe")) {
                        throw new IllegalArgumentException("catégorie Groupe, Filiale ou Site attendue");
                    }
                    n.titre = f[4];
                    n.chapo = f[5];
                    n.contenu = f[6];
                    mNews.add(n);
                    break;
                }
                case "videos": {
                    Video v = new Video();
                    v.id = f[0];
                    v.date = dateTime(f[1], today);
                    v.keywords = f[2];
                    v.titre = f[3];
                    v.description = f[4];
                    mVideos.add(v);
                    break;
                }
                case "categories-annonces":
                    mCategories.put(Integer.parseInt(f[0]), f[1]);
                    break;
                case "annonces": {
                    Ad ad = new Ad();
                    User author = user(f[0], lineNumber);
                    ad.id = String.valueOf(mNextAdId++);
                    ad.login = author.login;
                    ad.nom = author.prenom + " " + author.nom;
                    ad.sites.addAll(author.sites);
                    ad.date = dateTime(f[1], today);
                    ad.echeance = ad.date.toLocalDate().plusMonths(3);
                    ad.type = f[2];
                    ad.categorie = Integer.parseInt(f[3]);
                    ad.titre = f[4];
                    if (!f[5].isEmpty()) {
                        ad.prix = Double.parseDouble(f[5]);
                    }
                    if (!f[6].isEmpty()) {
                        ad.monnaie = f[6];
                    }
                    ad.description = f[7];
                    String imageId = "annonce-" + ad.id + ".png";
                    mImages.put(imageId, new Image("image/png", placeholderPng(imageId)));
                    ad.images.add("https://portal.example/ads/images/" + imageId);
                    mAds.put(ad.id, ad);
                    seedAds.put(seedAds.size() + 1, ad);
                    break;
                }
                case "reponses": {
                    Ad ad = seedAds.get(Integer.parseInt(f[0]));
                    User author = user(f[1], lineNumber);
                    Comment c = new Comment();
                    c.id = String.valueOf(mNextCommentId++);
                    c.login = author.login;
                    c.nom = f[2];
                    c.telephone = f[3];
                    c.email = f[4];
                    c.message = f[5];
                    ad.comments.add(c);
                    break;
                }
                default:
                    throw new IllegalArgumentException("section inconnue [" + section + "]");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(dataFile + " ligne " + lineNumber + " : " + e, e);
            }
        }
    }

    private User user(String login, int lineNumber) {
        User u = mUsers.get(login);
        if (u == null) {
            throw new IllegalArgumentException("utilisateur inconnu " + login + " (ligne " + lineNumber + ")");
        }
        return u;
    }

    /** "+2" / "-3" / "0" = today plus or minus days, otherwise dd/MM/yyyy. */
    private static LocalDate day(String text, LocalDate today) {
        if (text.matches("[+-]?\\d{1,4}")) {
            return today.plusDays(Integer.parseInt(text));
        }
        return LocalDate.parse(text, DAY);
    }

    /** A day as in day() followed by an optional HH:mm (default 00:00). */
    private static LocalDateTime dateTime(String text, LocalDate today) {
        String[] parts = text.trim().split("\\s+");
        LocalTime time = parts.length > 1 ? LocalTime.parse(parts[1]) : LocalTime.MIDNIGHT;
        return day(parts[0], today).atTime(time);
    }

    // =====================================================================================
    // Requests
    // =====================================================================================

    private static final class Req {
        String method, host, path;
        Headers headers;
        byte[] body;
        final Map<String, List<String>> params = new HashMap<>();

        String param(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Resp(int status, Object json) {
            this(status, JSON, toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req();
            req.method = exchange.getRequestMethod();
            req.headers = exchange.getRequestHeaders();
            req.host = exchange.getRequestURI().getHost();
            if (req.host == null) {
                String host = req.headers.getFirst("Host");
                req.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            }
            req.path = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                req.body = in.readAllBytes();
            }
            parseForm(exchange.getRequestURI().getRawQuery(), req.params);
            String contentType = req.headers.getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            Resp resp;
            synchronized (this) {
                resp = route(req);
            }
            send(exchange, resp);
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, new Resp(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Resp resp) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", resp.type);
        for (Map.Entry<String, String> header : resp.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        // Always a fixed length (-1 = none), which the front relies on to find the end of a response.
        boolean noBody = resp.body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) {
            exchange.getResponseBody().write(resp.body);
        }
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private Resp route(Req req) {
        switch (req.host) {
        case "services.example":
            if (req.path.startsWith(SERVICES_PATH)) {
                return services(req, req.path.substring(SERVICES_PATH.length()));
            }
            break;
        case "news.example":
            if (req.path.equals("/export/actualites")) {
                return news(req);
            }
            if (req.path.startsWith("/images/")) {
                return placeholder(req.path);
            }
            break;
        case "portal.example":
            if (req.path.equals("/videos/json")) {
                return videos(req);
            }
            if (req.path.startsWith("/videos/thumbnails/")) {
                return placeholder(req.path);
            }
            if (req.path.startsWith("/ads/images/")) {
                Image image = mImages.get(req.path.substring("/ads/images/".length()));
                return image == null ? notFound() : new Resp(200, image.type, image.data);
            }
            if (req.path.startsWith("/ads/")) {
                return ads(req, req.path.substring("/ads/".length()));
            }
            break;
        case "api.parse.com":
            if (req.path.startsWith("/1/classes/")) {
                return parse(req, req.path.substring("/1/classes/".length()));
            }
            break;
        default:
            break;
        }
        return notFound();
    }

    private static Resp notFound() {
        return new Resp(404, "text/plain; charset=UTF-8", "Introuvable".getBytes(StandardCharsets.UTF_8));
    }

    private static Resp unauthorized() {
        Resp resp = new Resp(401, Collections.singletonList("Jeton inconnu ou expiré"));
        resp.headers.put("WWW-Authenticate", "Token realm=\"acticall\"");
        return resp;
    }

    private Resp placeholder(String path) {
        return new Resp(200, "image/png", placeholderPng(path));
    }

    // ---- AppIntern-WebServices ----

    private Resp services(Req req, String name) {
        switch (name) {
        case "GetToken":
        case "GetTokenLdap": {
            User u = mUsers.get(req.param("login"));
            if (u == null || !u.password.equals(req.param("password"))) {
                return new Resp(403, Collections.singletonList("Identifiant ou mot de passe incorrect"));
            }
            String token = randomHex(16);
            mTokens.put(token, u);
            Resp resp = new Resp(200, Collections.singletonList(token));
            resp.headers.put("Set-Cookie", "JSESSIONID=" + randomHex(12) + "; Path=/AppIntern-WebServices");
            return resp;
        }
        case "GetControlToken":
            return new Resp(200, Collections.singletonList(String.valueOf(mTokens.containsKey(req.param("token")))));
        case "GetEmployeeInfo": {
            User u = mTokens.get(req.param("token"));
            if (u == null) {
                return unauthorized();
            }
            return new Resp(200, Collections.singletonList(
                    u.id + "|" + u.civilite + "|" + u.nom + "|" + u.prenom + "|" + u.fonction));
        }
        case "GetEmployeeRights": {
            User u = mTokens.get(req.param("token"));
            return u == null ? unauthorized() : new Resp(200, u.sites);
        }
        case "GetPlannings": {
            User u = mTokens.get(req.param("token"));
            if (u == null) {
                return unauthorized();
            }
            List<String> lines = new ArrayList<>();
            for (Planning p : mPlannings.getOrDefault(u.login, Collections.<Planning>emptyList())) {
                // Weeks as java.util.Calendar counts them in the company's French locale.
                Calendar cal = new GregorianCalendar(Locale.FRANCE);
                cal.clear();
                cal.set(p.day.getYear(), p.day.getMonthValue() - 1, p.day.getDayOfMonth());
                long minutes = p.debut.isEmpty() || p.fin.isEmpty() ? 0
                        : ChronoUnit.MINUTES.between(LocalTime.parse(p.debut), LocalTime.parse(p.fin));
                lines.add(cal.getWeekYear() + "|" + cal.get(Calendar.WEEK_OF_YEAR) + "|" + p.day.format(DAY) + "|"
                        + p.debut + "|" + p.fin + "|" + p.tache + "|" + minutes);
            }
            return new Resp(200, lines);
        }
        default:
            return notFound();
        }
    }

    // ---- news export ----

    private Resp news(Req req) {
        if (!mNewsLogin.equals(req.param("login")) || !mNewsPassword.equals(req.param("pswd"))) {
            return new Resp(403, "text/plain; charset=UTF-8", "Accès refusé".getBytes(StandardCharsets.UTF_8));
        }
        int count = Integer.MAX_VALUE;
        try {
            count = Integer.parseInt(req.param("count"));
        } catch (NumberFormatException e) {
            // no or bad count: every item
        }
        List<News> sorted = new ArrayList<>(mNews);
        sorted.sort((a, b) -> b.date.compareTo(a.date));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<actualites>\n");
        for (News n : sorted.subList(0, Math.min(Math.max(count, 0), sorted.size()))) {
            xml.append("  <actualite>\n")
                    .append("    <id>").append(n.id).append("</id>\n")
                    .append("    <filiale>").append(xmlText(n.filiale)).append("</filiale>\n")
                    .append("    <site>").append(xmlText(n.site)).append("</site>\n")
                    .append("    <date>").append(n.date.format(DATE_TIME)).append("</date>\n")
                    .append("    <titre>").append(xmlText(n.titre)).append("</titre>\n")
                    .append("    <chapo>").append(xmlText(n.chapo)).append("</chapo>\n")
                    .append("    <img>\n")
                    .append("      <src>http://news.example/images/actualite-").append(n.id).append(".png</src>\n")
                    .append("      <alt>").append(xmlText(n.titre)).append("</alt>\n")
                    .append("    </img>\n")
                    .append("    <contenu><![CDATA[").append(n.contenu.replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></contenu>\n")
                    .append("  </actualite>\n");
        }
        xml.append("</actualites>\n");
        return new Resp(200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- videos ----

    private Resp videos(Req req) {
        User u = mTokens.get(req.headers.getFirst("X-Acticall-Token"));
        if (u == null) {
            return unauthorized();
        }
        List<Object> group = new ArrayList<>(), mySite = new ArrayList<>(), filiale = new ArrayList<>();
        for (Video v : mVideos) {
            Set<String> words = new HashSet<>();
            for (String word : v.keywords.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
                words.add(word);
            }
            Map<String, Object> json = obj(
                    "id", v.id,
                    "title", v.titre,
                    "description", v.description,
                    "keywords", v.keywords,
                    "publishdate", v.date.format(VIDEO_DATE),
                    "thumbnail", "https://portal.example/videos/thumbnails/" + v.id + ".png",
                    "source", "https://www.youtube.com/watch?v=" + v.id);
            if (words.contains("groupe")) {
                group.add(json);
            }
            if (words.contains("filiales")) {
                filiale.add(json);
            }
            if (words.contains("sites")) {
                for (String site : u.sites) {
                    if (words.contains(site.toLowerCase(Locale.ROOT))) {
                        mySite.add(json);
                        break;
                    }
                }
            }
        }
        return new Resp(200, obj("groupVideos", group, "mysiteVideos", mySite, "filialeVideos", filiale));
    }

    // ---- ads ----

    private Resp ads(Req req, String action) {
        User u = mTokens.get(req.headers.getFirst("X-Acticall-Token"));
        if (u == null) {
            return unauthorized();
        }
        if (action.equals("cgu")) {
            boolean accepted = "1".equals(req.param("accepted"));
            if (accepted) {
                u.cguAccepted = true;
            }
            return new Resp(200, obj("cgu", obj("acceptees", u.cguAccepted)));
        }
        if (!u.cguAccepted) {
            // The app shows its terms screen on this answer (AdFragment.SHOW_CGU).
            return new Resp(403, obj("cgu", obj("acceptees", false)));
        }
        if (action.equals("list")) {
            return adList(req, u);
        }
        if (action.equals("followed")) {
            List<Object> mine = new ArrayList<>(), followed = new ArrayList<>();
            for (Ad ad : mAds.values()) {
                if (ad.login.equals(u.login)) {
                    mine.add(adJson(ad, u));
                }
                if (ad.followers.contains(u.login)) {
                    followed.add(adJson(ad, u));
                }
            }
            return new Resp(200, obj("annonces", obj("my_annonces", mine, "followed", followed)));
        }
        if (action.equals("add")) {
            return addAd(req, u);
        }
        Matcher m = Pattern.compile("comments/([^/]+)/report").matcher(action);
        if (m.matches()) {
            for (Ad ad : mAds.values()) {
                for (Comment c : ad.comments) {
                    if (c.id.equals(m.group(1))) {
                        c.reporters.add(u.login);
                        return new Resp(200, obj("annonce", obj("id", ad.id)));
                    }
                }
            }
            return notFound();
        }
        m = Pattern.compile("([^/]+)/(comment|follow|unfollow|delete|report)").matcher(action);
        if (!m.matches()) {
            return notFound();
        }
        Ad ad = mAds.get(m.group(1));
        if (ad == null) {
            return notFound();
        }
        switch (m.group(2)) {
        case "comment": {
            Map<String, Object> errors = new LinkedHashMap<>();
            required(req, "nom", "Le nom est obligatoire.", errors);
            required(req, "message", "Le message est obligatoire.", errors);
            if (!errors.isEmpty()) {
                return new Resp(200, obj("annonce", obj("error", errors)));
            }
            Comment c = new Comment();
            c.id = String.valueOf(mNextCommentId++);
            c.login = u.login;
            c.nom = req.param("nom");
            c.message = req.param("message");
            c.email = req.param("email") == null ? "" : req.param("email");
            c.telephone = req.param("telephone") == null ? "" : req.param("telephone");
            ad.comments.add(c);
            return new Resp(200, obj("annonce", obj("id", ad.id)));
        }
        case "follow":
            ad.followers.add(u.login);
            break;
        case "unfollow":
            ad.followers.remove(u.login);
            break;
        case "delete":
            if (!ad.login.equals(u.login)) {
                return new Resp(200, obj("annonce", obj("error",
                        obj("id", "Vous ne pouvez supprimer que vos propres annonces."))));
            }
            mAds.remove(ad.id);
            break;
        case "report":
            ad.reporters.add(u.login);
            break;
        default:
            return notFound();
        }
        return new Resp(200, obj("annonce", obj("id", ad.id)));
    }

    private Resp adList(Req req, User u) {
        Set<Integer> categories = new HashSet<>();
        for (String id : req.params.getOrDefault("categories[]", Collections.<String>emptyList())) {
            categories.add(Integer.parseInt(id));
        }
        Set<String> types = new HashSet<>();
        if (req.param("search") == null && req.param("offer") == null) {
            types.add("Rechercher");
            types.add("Proposer");
        }
        if ("1".equals(req.param("search"))) {
            types.add("Rechercher");
        }
        if ("1".equals(req.param("offer"))) {
            types.add("Proposer");
        }
        LocalDate since = req.param("date") == null ? null : LocalDate.parse(req.param("date"), ISO_DAY);
        LocalDate today = LocalDate.now();
        List<Object> list = new ArrayList<>();
        for (Ad ad : mAds.values()) {
            if (Collections.disjoint(ad.sites, u.sites)
                    || ad.echeance.isBefore(today)
                    || (!categories.isEmpty() && !categories.contains(ad.categorie))
                    || !types.contains(ad.type)
                    || (since != null && ad.date.toLocalDate().isBefore(since))) {
                continue;
            }
            list.add(adJson(ad, u));
        }
        return new Resp(200, obj("annonces", list));
    }

    private Resp addAd(Req req, User u) {
        String prefix = "data[ActicallAnnonce]";
        Map<String, Object> errors = new LinkedHashMap<>();
        String categorie = req.param(prefix + "[categorieId]");
        if (categorie == null || !categorie.matches("\\d+") || !mCategories.containsKey(Integer.parseInt(categorie))) {
            errors.put("categorieId", "Veuillez choisir une catégorie.");
        }
        String type = req.param(prefix + "[type]");
        if (!"Rechercher".equals(type) && !"Proposer".equals(type)) {
            errors.put("type", "Le type doit être Rechercher ou Proposer.");
        }
        required(req, prefix + "[titre]", "Le titre est obligatoire.", errors);
        required(req, prefix + "[description]", "La description est obligatoire.", errors);
        required(req, prefix + "[nom]", "Le nom est obligatoire.", errors);
        if (!errors.isEmpty()) {
            // keys without the form prefix: categorieId, titre, ...
            Map<String, Object> named = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : errors.entrySet()) {
                named.put(e.getKey().replace(prefix + "[", "").replace("]", ""), e.getValue());
            }
            return new Resp(200, obj("annonce", obj("error", named)));
        }
        Ad ad = new Ad();
        ad.id = String.valueOf(mNextAdId++);
        ad.login = u.login;
        ad.sites.addAll(u.sites);
        ad.date = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        ad.categorie = Integer.parseInt(categorie);
        ad.type = type;
        ad.titre = req.param(prefix + "[titre]");
        ad.description = req.param(prefix + "[description]");
        ad.nom = req.param(prefix + "[nom]");
        try {
            ad.prix = Double.parseDouble(req.param(prefix + "[prix]"));
        } catch (NullPointerException | NumberFormatException e) {
            ad.prix = Double.NaN;
        }
        String echeance = req.param(prefix + "[echeance]");
        ad.echeance = echeance == null ? ad.date.toLocalDate().plusMonths(3) : LocalDate.parse(echeance, ISO_DAY);
        for (int i = 0; req.param("data[ActicallAnnoncesImage][" + i + "][file][data]") != null; i++) {
            String base = "data[ActicallAnnoncesImage][" + i + "][file]";
            String imageType = req.param(base + "[type]") == null ? "image/jpeg" : req.param(base + "[type]");
            String imageId = "annonce-" + ad.id + "-" + (mNextImageId++) + (imageType.endsWith("png") ? ".png" : ".jpg");
            mImages.put(imageId, new Image(imageType, Base64.getMimeDecoder().decode(req.param(base + "[data]"))));
            ad.images.add("https://portal.example/ads/images/" + imageId);
        }
        mAds.put(ad.id, ad);
        return new Resp(200, obj("annonce", obj("id", ad.id)));
    }

    private static void required(Req req, String key, String message, Map<String, Object> errors) {
        String value = req.param(key);
        if (value == null || value.trim().isEmpty()) {
            errors.put(key, message);
        }
    }

    private Map<String, Object> adJson(Ad ad, User u) {
        List<Object> sites = new ArrayList<>();
        for (String site : ad.sites) {
            sites.add(obj("nom", site));
        }
        List<Object> reponses = new ArrayList<>();
        for (Comment c : ad.comments) {
            // an empty phone or e-mail goes out as null, which the app shows as missing (CommentHolder)
            reponses.add(obj("id", c.id, "nom", c.nom, "message", c.message, "telephone", c.telephone.isEmpty() ? null : c.telephone,
                    "email", c.email.isEmpty() ? null : c.email, "owned", c.login.equals(u.login)));
        }
        Map<String, Object> json = obj(
                "id", ad.id,
                "dateCreation", ad.date.format(DATE_TIME),
                "echeance", ad.echeance.format(ISO_DAY),
                "type", ad.type,
                "categorie", obj("id", ad.categorie, "label", mCategories.getOrDefault(ad.categorie, "")),
                "titre", ad.titre,
                "description", ad.description,
                "nom", ad.nom,
                "monnaie", ad.monnaie,
                "sites", sites,
                "images", ad.images,
                "reponses", reponses,
                "owned", ad.login.equals(u.login),
                "followed", ad.followers.contains(u.login));
        if (!Double.isNaN(ad.prix)) {
            json.put("prix", ad.prix);
        }
        return json;
    }

    // ---- Parse ----

    private Resp parse(Req req, String rest) {
        // No application id or REST API key header is checked here, unlike Parse, which answers
        // 401 unauthorized to a request without its application id.
        String body = new String(req.body, StandardCharsets.UTF_8);
        String method = req.method;
        Matcher override = Pattern.compile("\"_method\"\\s*:\\s*\"(\\w+)\"").matcher(body);
        if (override.find()) {
            method = override.group(1);
        }
        String[] parts = rest.split("/");
        String now = LocalDateTime.now(ZoneOffset.UTC).format(PARSE_DATE);
        if (parts.length == 1 && method.equals("POST")) {
            String objectId = randomHex(5);
            mParseObjects.put(parts[0] + "/" + objectId, body);
            Resp resp = new Resp(201, obj("objectId", objectId, "createdAt", now));
            resp.headers.put("Location", "https://api.parse.com/1/classes/" + parts[0] + "/" + objectId);
            return resp;
        }
        if (parts.length == 2 && mParseObjects.containsKey(rest)) {
            if (method.equals("PUT")) {
                // The stored body is replaced whole, whereas a Parse update changes only the
                // fields it sends and keeps the others.
                mParseObjects.put(rest, body);
                return new Resp(200, obj("updatedAt", now));
            }
            if (method.equals("DELETE")) {
                mParseObjects.remove(rest);
                return new Resp(200, obj());
            }
        }
        // A GET of a stored object also ends here with 404, unlike Parse, which returns the
        // object.
        return new Resp(404, obj("code", 101, "error", "object not found for " + method.toLowerCase(Locale.ROOT)));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // =====================================================================================
    // JSON and PNG output
    // =====================================================================================

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(value, sb);
        return sb.toString();
    }

    private static void writeJson(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(String.valueOf(e.getKey()), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(item, sb);
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }

    /** A 120x90 PNG of one colour, chosen from the name. */
    static byte[] placeholderPng(String name) {
        int width = 120, height = 90;
        int rgb = 0x404040 | (name.hashCode() & 0x7f7f7f) | 0x303030;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    deflate.write(0); // filter type None
                    for (int x = 0; x < width; x++) {
                        deflate.write(rgb >> 16);
                        deflate.write(rgb >> 8);
                        deflate.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            byte[] header = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0 }; // 8 bits RGB
            header[2] = (byte) (width >> 8);
            header[3] = (byte) width;
            header[6] = (byte) (height >> 8);
            header[7] = (byte) height;
            pngChunk(png, "IHDR", header);
            pngChunk(png, "IDAT", pixels.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
    }

    // =====================================================================================
    // Network: TLS key, local HttpServer, proxy front
    // =====================================================================================

    private void startNetwork() throws Exception {
        ensureTlsFiles();
        char[] password = STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(TLS_DIR.resolve("keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        mTlsFactory = serverContext.getSocketFactory();

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(TLS_DIR.resolve("truststore.p12"))) {
            trustStore.load(in, password);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        mClientContext = SSLContext.getInstance("TLS");
        mClientContext.init(null, tmf.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttpThreads = Executors.newFixedThreadPool(8, StubServer::daemon);
        mRelayThreads = Executors.newFixedThreadPool(64, StubServer::daemon);
        mHttpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.setExecutor(mHttpThreads);
        mHttpServer.start();

        mFront = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!mFront.isClosed()) {
                try {
                    Socket client = mFront.accept();
                    mOpenSockets.add(client);
                    mRelayThreads.execute(() -> serveClient(client));
                } catch (IOException e) {
                    // closed by stop()
                } catch (RuntimeException e) {
                    // pool shut down by stop()
                }
            }
        }, "stubserver-front");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    }

    /** Makes the key pair, its certificate and a truststore once, with the JDK's keytool. */
    private static synchronized void ensureTlsFiles() throws Exception {
        if (Files.exists(TLS_DIR.resolve("truststore.p12"))) {
            return;
        }
        Files.createDirectories(TLS_DIR.toAbsolutePath().getParent());
        Path tmp = Files.createTempDirectory(TLS_DIR.toAbsolutePath().getParent(), "stub-tls");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=services.example, O=Stub server (not the real servers)",
                "-ext", "SAN=dns:services.example,dns:portal.example,dns:api.parse.com,dns:news.example",
                "-keystore", tmp.resolve("keystore.p12").toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", KEY_ALIAS,
                "-keystore", tmp.resolve("keystore.p12").toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-file", tmp.resolve("cert.pem").toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", KEY_ALIAS, "-file", tmp.resolve("cert.pem").toString(),
                "-keystore", tmp.resolve("truststore.p12").toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD);
        try {
            // another JVM may have made it meanwhile: then its files are kept
            Files.move(tmp, TLS_DIR, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            for (String name : new String[] { "keystore.p12", "cert.pem", "truststore.p12" }) {
                Files.deleteIfExists(tmp.resolve(name));
            }
            Files.deleteIfExists(tmp);
            if (!Files.exists(TLS_DIR.resolve("truststore.p12"))) {
                throw e;
            }
        }
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /**
     * One client connection of the front: "CONNECT host:443" gets 200 and TLS is terminated here,
     * otherwise (an absolute-URI http request) the bytes go on as they are. The requests are relayed
     * to the local HttpServer; its responses come back with the header names in their usual
     * spelling ("Set-Cookie", not the HttpServer's "Set-cookie"), since the JDK's
     * HttpURLConnection.getHeaderFields(), which the app reads, is case-sensitive.
     */
    private void serveClient(Socket client) {
        Socket back = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String first = readLine(in);
            if (first == null) {
                return;
            }
            byte[] head;
            if (first.startsWith("CONNECT ")) {
                String line;
                do {
                    line = readLine(in);
                } while (line != null && !line.isEmpty());
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) mTlsFactory.createSocket(client, null, client.getPort(), true);
                tls.setUseClientMode(false);
                in = tls.getInputStream();
                out = tls.getOutputStream();
                head = new byte[0];
            } else {
                head = (first + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            }
            back = new Socket(InetAddress.getLoopbackAddress(), mHttpServer.getAddress().getPort());
            mOpenSockets.add(back);
            Socket backSocket = back;
            InputStream clientIn = in;
            mRelayThreads.execute(() -> {
                try {
                    OutputStream toServer = backSocket.getOutputStream();
                    toServer.write(head);
                    clientIn.transferTo(toServer);
                    backSocket.shutdownOutput();
                } catch (IOException e) {
                    closeQuietly(backSocket);
                }
            });
            relayResponses(new BufferedInputStream(back.getInputStream()), out);
        } catch (IOException e) {
            // connection closed by either side
        } finally {
            closeQuietly(back);
            closeQuietly(client);
        }
    }

    private static void relayResponses(InputStream in, OutputStream out) throws IOException {
        while (true) {
            StringBuilder head = new StringBuilder();
            String status = readLine(in);
            if (status == null) {
                return;
            }
            head.append(status).append("\r\n");
            long length = -1;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = canonicalHeaderName(line.substring(0, colon).trim());
                    String value = line.substring(colon + 1).trim();
                    if (name.equals("Content-Length")) {
                        length = Long.parseLong(value);
                    }
                    line = name + ": " + value;
                }
                head.append(line).append("\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (length < 0) {
                in.transferTo(out);
                out.flush();
                return;
            }
            byte[] buffer = new byte[8192];
            while (length > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (n < 0) {
                    throw new IOException("response cut short");
                }
                out.write(buffer, 0, n);
                length -= n;
            }
            out.flush();
        }
    }

    private static String canonicalHeaderName(String name) {
        if (name.equalsIgnoreCase("WWW-Authenticate")) {
            return "WWW-Authenticate";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("-", -1)) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return sb.toString();
    }

    /** One CRLF-ended line read byte by byte (so nothing after it is consumed); null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        mOpenSockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing more to do
        }
    }
}
