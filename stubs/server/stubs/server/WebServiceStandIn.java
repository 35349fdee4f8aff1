package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's web service (the PXBWS server), written from the app's calls. A small HTTP server on
 * loopback that computes every reply from the request, from the data files of its data directory (re-read on each
 * request: apps.json, folders.json, issues.json, users.json, covers/, issues/&lt;id&gt;/, media/, web/) and from what
 * it keeps in memory (analytics, app registrations, notification tags, short URLs, promo codes, subscription accounts
 * and activation codes). No promo code, activation code or active token ships: only the test adders below make one.
 */
public class WebServiceStandIn {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final File dataDir;
    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;
    private ExecutorService executor;

    private final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> registeredBundles = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Set<String>> tagsByToken = new ConcurrentHashMap<>();
    private final Map<String, String> shortUrls = new ConcurrentHashMap<>();
    private final Map<String, Promo> promoCodes = new ConcurrentHashMap<>();
    private final Map<String, List<String>> activationCodes = new HashMap<>();
    private final Set<String> usedActivationCodes = new HashSet<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> permissionOverrides = new ConcurrentHashMap<>();
    private final Set<String> removedUsers = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> pubDateOverrides = new ConcurrentHashMap<>();

    private static final class Promo {
        final List<String> issues;
        final boolean all;

        Promo(List<String> issues, boolean all) {
            this.issues = issues;
            this.all = all;
        }
    }

    private static final class Account {
        final String password;
        final Map<String, String> tokens = new LinkedHashMap<>(); // issueId -> token

        Account(String password) {
            this.password = password;
        }
    }

    /** One HTTP reply. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String s) {
            return new Reply(status, TEXT, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    public WebServiceStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;", no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- what tests read ----

    /** Pages of the recorded page views, in order. */
    public List<String> getPageViews() {
        synchronized (pageViews) {
            return new ArrayList<>(pageViews);
        }
    }

    /** Recorded events, each "category|action|label|value", in order. */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Bundle ids of the recorded app registrations, in order. */
    public List<String> getRegisteredBundles() {
        synchronized (registeredBundles) {
            return new ArrayList<>(registeredBundles);
        }
    }

    /** Notification tokens the server has seen. */
    public Set<String> getTokens() {
        return new TreeSet<>(tagsByToken.keySet());
    }

    /** Tags held for a token; null when the token was never registered. */
    public Set<String> getTags(String token) {
        Set<String> tags = tagsByToken.get(token);
        return tags == null ? null : new TreeSet<>(tags);
    }

    // ---- test-only adders (in memory, nothing ships) ----

    public void addPromoCode(String code, List<String> issueIds, boolean all) {
        promoCodes.put(code, new Promo(new ArrayList<>(issueIds), all));
    }

    public synchronized void addActivationCode(String code, List<String> issueIds) {
        activationCodes.put(code, new ArrayList<>(issueIds));
    }

    /** Creates the subscription account if absent and gives it an active token for each issue. */
    public synchronized void activateAccount(String user, String passwordMd5, List<String> issueIds) {
        Account a = accounts.get(user);
        if (a == null) {
            a = new Account(passwordMd5);
            accounts.put(user, a);
        }
        for (String id : issueIds) {
            a.tokens.put(id, "T-" + sha1(user + "/" + id).substring(0, 10));
        }
    }

    /** Overrides a users.json user's permission. */
    public void setUserPermission(String user, String permission) {
        permissionOverrides.put(user, permission);
    }

    /** Makes a users.json user unknown. */
    public void removeUser(String user) {
        removedUsers.add(user);
    }

    /** Overrides an issue's publication date ("yyyy-MM-dd") in the catalogue. */
    public void setPubDate(String issueId, String pubDate) {
        pubDateOverrides.put(issueId, pubDate);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : baseUrl();
            r = answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), base);
        } catch (Exception e) {
            r = Reply.text(500, e.toString());
        }
        if (r.location != null) {
            ex.getResponseHeaders().set("Location", r.location);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply answer(String path, Map<String, String> q, String base) throws IOException {
        switch (path) {
            case "/getissues.php": return issues(q);
            case "/download.php": return download(q);
            case "/getanalyticsaccount.php": return analyticsAccount(q);
            case "/analytics.php": return analytics(q);
            case "/appregistration.php": return appRegistration(q);
            case "/shorturl.php": return shortUrl(q, base);
            case "/notification.php": return notification(q);
            case "/promocode.php": return promoCode(q);
            case "/inappkey.php": return inappKey(q);
            case "/decodevideo.php": return decodeVideo(q, base);
            case "/checkmessage.php": return checkMessage(q);
            case "/api/subscription/login": return subscriptionLogin(q);
            case "/api/subscription/activate": return subscriptionActivate(q);
            case "/api/subscription/signup": return subscriptionSignup(q);
            default:
        }
        String[] parts = path.split("/");
        if (path.startsWith("/api/user/") && parts.length == 5) {
            return appUser(parts[3], parts[4], q.get("password"));
        }
        if (path.startsWith("/s/") && parts.length == 3) {
            String url = shortUrls.get(parts[2]);
            if (url == null) {
                return Reply.text(404, "unknown short URL");
            }
            Reply r = Reply.text(302, url);
            r.location = url;
            return r;
        }
        if (path.startsWith("/media/") && parts.length == 3) {
            return file(new File(dataDir, "media"), parts[2]);
        }
        if (path.startsWith("/web/") && parts.length == 3) {
            return file(new File(dataDir, "web"), parts[2]);
        }
        return Reply.text(404, "no such call: " + path);
    }

    /** Catalogue: tree of folders.json (each folder's sub-folders, then its issues) and the issues of issues.json. */
    private Reply issues(Map<String, String> q) throws IOException {
        JsonNode app = app(q.get("bundleID"));
        if (app == null) {
            return Reply.text(404, "unknown bundle");
        }
        if (!contains(app.path("platforms"), q.get("platform"))) {
            return Reply.text(404, "unknown platform");
        }
        JsonNode folders = read("folders.json");
        JsonNode issues = read("issues.json");
        JsonNode root = null;
        for (JsonNode f : folders) {
            if (!f.has("parent")) {
                root = f;
            }
        }
        ObjectNode reply = mapper.createObjectNode();
        reply.set("tree", folderNode(root, folders, issues));
        ArrayNode list = reply.putArray("issues");
        for (JsonNode i : issues) {
            String id = i.path("issueId").asText();
            list.addObject().put("issueId", id).put("title", i.path("title").asText())
                    .put("free", i.path("free").asBoolean())
                    .put("pubDate", pubDateOverrides.getOrDefault(id, i.path("pubDate").asText()));
        }
        return json(reply);
    }

    private ObjectNode folderNode(JsonNode folder, JsonNode folders, JsonNode issues) {
        String id = folder.path("id").asText();
        ObjectNode node = mapper.createObjectNode().put("folder", true).put("id", id)
                .put("title", folder.path("title").asText()).put("permission", folder.path("permission").asText());
        ArrayNode children = node.putArray("children");
        for (JsonNode f : folders) {
            if (id.equals(f.path("parent").asText(null))) {
                children.add(folderNode(f, folders, issues));
            }
        }
        for (JsonNode i : issues) {
            if (id.equals(i.path("folder").asText())) {
                children.addObject().put("folder", false).put("issueId", i.path("issueId").asText());
            }
        }
        return node;
    }

    /** icon/cover: covers/&lt;id&gt;_&lt;field&gt;.png; asset: a ZIP built from issues/&lt;id&gt;/. */
    private Reply download(Map<String, String> q) throws IOException {
        String id = q.get("issuecode");
        String field = q.get("field");
        boolean known = false;
        for (JsonNode i : read("issues.json")) {
            known |= i.path("issueId").asText().equals(id);
        }
        if (!known) {
            return Reply.text(404, "unknown issue");
        }
        if ("icon".equals(field) || "cover".equals(field)) {
            return file(new File(dataDir, "covers"), id + "_" + field + ".png");
        }
        if (!"asset".equals(field)) {
            return Reply.text(400, "unknown field");
        }
        File dir = new File(new File(dataDir, "issues"), id);
        if (!new File(dir, "issue.json").isFile()) {
            return Reply.text(404, "no package for issue");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** users.json: status 59 unknown user, 58 wrong password, else the user's own status (57 = OK). */
    private Reply appUser(String bundle, String user, String password) throws IOException {
        JsonNode found = null;
        if (app(bundle) != null && !removedUsers.contains(user)) {
            for (JsonNode u : read("users.json")) {
                if (u.path("user").asText().equals(user)) {
                    found = u;
                }
            }
        }
        ObjectNode reply = mapper.createObjectNode().put("username", user).put("password", password);
        if (found == null || password == null || !found.path("password").asText().equalsIgnoreCase(password)) {
            boolean unknown = found == null;
            return json(reply.put("surname", "").put("name", "").put("disabled", "0").put("levelid", "")
                    .put("groupid", "").put("permission", "").put("status", unknown ? 59 : 58)
                    .put("message", unknown ? "unknown user" : "wrong password"));
        }
        int status = found.path("status").asInt(57);
        reply.put("surname", found.path("surname").asText()).put("name", found.path("name").asText())
                .put("disabled", found.path("disabled").asText("0")).put("levelid", found.path("levelid").asText())
                .put("groupid", found.path("groupid").asText())
                .put("permission", permissionOverrides.getOrDefault(user, found.path("permission").asText()))
                .put("status", status).put("message", found.path("message").asText(status == 57 ? "OK" : "refused"));
        return json(reply);
    }

    private Reply analyticsAccount(Map<String, String> q) throws IOException {
        JsonNode app = app(q.get("bundleID"));
        if (app == null || q.get("version") == null) {
            return Reply.text(404, "");
        }
        return Reply.text(200, app.path("analyticsAccount").asText() + "\n");
    }

    private Reply analytics(Map<String, String> q) throws IOException {
        boolean known = false;
        for (JsonNode app : read("apps.json")) {
            known |= app.path("analyticsAccount").asText().equals(q.get("account"));
        }
        if (!known) {
            return Reply.text(404, "unknown account");
        }
        if ("pageview".equals(q.get("type")) && q.get("page") != null) {
            pageViews.add(q.get("page"));
        } else if ("event".equals(q.get("type")) && q.get("category") != null && q.get("action") != null) {
            events.add(q.get("category") + "|" + q.get("action") + "|" + q.getOrDefault("label", "") + "|"
                    + q.getOrDefault("value", ""));
        } else {
            return Reply.text(400, "bad hit");
        }
        return Reply.text(200, "OK");
    }

    private Reply appRegistration(Map<String, String> q) throws IOException {
        if (app(q.get("bundleID")) == null) {
            return Reply.text(404, "unknown bundle");
        }
        registeredBundles.add(q.get("bundleID"));
        return Reply.text(200, "OK");
    }

    /** The code is the start of the URL's SHA-1, so one URL always gets the same short URL. */
    private Reply shortUrl(Map<String, String> q, String base) {
        String url = q.get("url");
        if (url == null || url.isEmpty()) {
            return Reply.text(400, "no url");
        }
        String code = sha1(url).substring(0, 8);
        shortUrls.put(code, url);
        return Reply.text(200, base + "/s/" + code);
    }

    private Reply notification(Map<String, String> q) throws IOException {
        String token = q.get("token");
        String action = q.get("action");
        if (app(q.get("bundleID")) == null) {
            return Reply.text(404, "unknown bundle");
        }
        if (token == null || token.isEmpty() || !("register".equals(action) || "unregister".equals(action))) {
            return Reply.text(400, "bad request");
        }
        Set<String> tags = tagsByToken.computeIfAbsent(token, t -> ConcurrentHashMap.<String>newKeySet());
        String tag = q.getOrDefault("tag", "");
        if (!tag.isEmpty()) {
            if ("register".equals(action)) {
                tags.add(tag);
            } else {
                tags.remove(tag);
            }
        }
        return Reply.text(200, "OK");
    }

    private Reply promoCode(Map<String, String> q) throws IOException {
        Promo p = app(q.get("bundleID")) == null || q.get("code") == null ? null : promoCodes.get(q.get("code"));
        ObjectNode reply = mapper.createObjectNode().put("valid", p != null).put("all", p != null && p.all);
        ArrayNode ids = reply.putArray("issues");
        if (p != null) {
            p.issues.forEach(ids::add);
        }
        return json(reply);
    }

    private Reply inappKey(Map<String, String> q) throws IOException {
        JsonNode app = app(q.get("bundleID"));
        if (app == null || q.get("package") == null) {
            return Reply.text(404, "unknown bundle");
        }
        return Reply.text(200, app.path("inappKey").asText());
    }

    /**
     * An encoded source is the URL-safe Base64 of a media file name, followed by that name's extension
     * ("Y2xpcC5tcDQ.mp4" for clip.mp4); the reply is the absolute URL of media/&lt;file&gt;.
     */
    private Reply decodeVideo(Map<String, String> q, String base) {
        String src = q.getOrDefault("src", "");
        int dot = src.lastIndexOf('.');
        String name;
        try {
            name = new String(Base64.getUrlDecoder().decode(dot < 0 ? src : src.substring(0, dot)),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return Reply.text(404, "undecodable source");
        }
        boolean sameExtension = dot < 0 || name.endsWith(src.substring(dot));
        if (!sameExtension || name.contains("/") || !new File(new File(dataDir, "media"), name).isFile()) {
            return Reply.text(404, "unknown source");
        }
        return Reply.text(200, base + "/media/" + name);
    }

    /** The bundle's message when the client's version is one it targets and the client has not got it already. */
    private Reply checkMessage(Map<String, String> q) throws IOException {
        JsonNode app = app(q.get("bundleID"));
        if (app == null) {
            return Reply.text(404, "unknown bundle");
        }
        JsonNode message = app.path("message");
        String text = message.path("text").asText("");
        boolean targeted = !message.has("versions") || contains(message.path("versions"), q.get("version"));
        return Reply.text(200, targeted && !text.equals(q.get("message")) ? text : "");
    }

    /** Status "1" unknown user or wrong password, "2" no active token (needs activation), "0" active. */
    private synchronized Reply subscriptionLogin(Map<String, String> q) throws IOException {
        Account a = account(q);
        if (a == null) {
            return json(mapper.createObjectNode().put("status", "1"));
        }
        return subscriptionReply(a.tokens.isEmpty() ? "2" : "0", q.get("user"), a);
    }

    /** Status "1" unknown user or wrong password, "2" unknown code, "4" code already used, "0" activated. */
    private synchronized Reply subscriptionActivate(Map<String, String> q) throws IOException {
        Account a = account(q);
        String code = q.get("code");
        if (a == null) {
            return json(mapper.createObjectNode().put("status", "1"));
        }
        if (code == null || !activationCodes.containsKey(code)) {
            return subscriptionReply("2", q.get("user"), a);
        }
        if (!usedActivationCodes.add(code)) {
            return subscriptionReply("4", q.get("user"), a);
        }
        for (String id : activationCodes.get(code)) {
            a.tokens.put(id, code);
        }
        return subscriptionReply("0", q.get("user"), a);
    }

    /** Status "1" when the user exists, else "0" and a new account without tokens. */
    private synchronized Reply subscriptionSignup(Map<String, String> q) throws IOException {
        String user = q.get("user");
        String password = q.get("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return Reply.text(400, "user and password needed");
        }
        if (accounts.containsKey(user)) {
            return json(mapper.createObjectNode().put("status", "1"));
        }
        accounts.put(user, new Account(password));
        return json(mapper.createObjectNode().put("status", "0"));
    }

    private Account account(Map<String, String> q) {
        Account a = q.get("user") == null ? null : accounts.get(q.get("user"));
        return a != null && a.password.equalsIgnoreCase(q.getOrDefault("password", "")) ? a : null;
    }

    private Reply subscriptionReply(String status, String user, Account a) throws IOException {
        ObjectNode reply = mapper.createObjectNode().put("status", status).put("user", user);
        ArrayNode tokens = reply.putArray("tokens");
        for (Map.Entry<String, String> t : a.tokens.entrySet()) {
            tokens.addObject().put("issueId", t.getKey()).put("token", t.getValue());
        }
        return json(reply);
    }

    // ---- helpers ----

    private JsonNode read(String name) throws IOException {
        return mapper.readTree(new File(dataDir, name));
    }

    private JsonNode app(String bundle) throws IOException {
        return bundle == null ? null : read("apps.json").get(bundle);
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode n : array) {
            if (n.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private Reply json(JsonNode node) throws IOException {
        return new Reply(200, JSON, mapper.writeValueAsBytes(node));
    }

    /** A file directly inside dir (no sub-paths), with a content type from its extension. */
    private static Reply file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (name.isEmpty() || name.startsWith(".") || !f.isFile()) {
            return Reply.text(404, "no such file");
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        Map<String, String> types = new HashMap<>();
        types.put("png", "image/png");
        types.put("html", "text/html; charset=utf-8");
        types.put("mp4", "video/mp4");
        types.put("mp3", "audio/mpeg");
        return new Reply(200, types.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f.toPath()));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return q;
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves ./stubs/data (or args[1]) on port args[0] (default 8089) and blocks until killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        WebServiceStandIn standIn = new WebServiceStandIn(data);
        standIn.start(port);
        System.out.println("Web-service stand-in serving " + data.getAbsolutePath() + " at " + standIn.baseUrl());
        Thread.currentThread().join();
    }
}
