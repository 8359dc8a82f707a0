package mil.nga.tearline.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;

import javax.net.ssl.*;

/**
 * Stand-in for the site's server: the WordPress site with its JSON API and the site's login, comment,
 * profile, feedback and revision diff plugins, as the app calls them. HTTPS on loopback with server.p12
 * (password changeit); data from data.json in the folder given by -Dtearline.server.dir, else ./stubs/server,
 * else this class's classpath folder. Cookies, comments, names and messages live in memory per instance.
 *
 * Java API: start(port) (0 = free port), getPort(), stop(), expireCookies() (every login then fails
 * validation), getMessages() (feedback forms received). Standalone: java -cp CLASSES:gson.jar
 * mil.nga.tearline.server.SiteServer [port] (default 443).
 *
 * Endpoints (trailing slash optional; parameters from the query or the form body):
 * POST /wp-admin/admin-post.php action=gxauth acctype log pwd: {ID,wp_auth,email,first_name,last_name};
 *   bad user or password {error}; account type not the user's {status:"Error",message:"GEOAxis..."}.
 * GET /api/auth/validate_auth_cookie/?cookie: {status,valid}.
 * GET /api/get_public_pages/?count&page (public posts; also category_list), /api/get_posts/?count&page
 *   &story_type&cookie (all posts; no valid cookie: status "Error"), /api/get_search_results/?story_type
 *   &count&page&search&cookie (title or content holds every word; public only without a valid cookie):
 *   {status,count,count_total,pages,posts}; count defaults to 10, page to 1.
 * GET /api/get_post/?id|post_id&cookie: {status,post}.
 * POST /api/respond/submit_comment/ cookie post_id comment_title name email content parent: {status}.
 * POST /api/update_user/ id first_name last_name cookie: {status,message}.
 * POST /wp-admin/admin-ajax.php action=feedback_form post_id ... feedback_text: text.
 * GET /api/get_revision_diff/?new_rev&orig_rev&cookie&id: {status,new_rev,orig_rev,diff:[{type,text}]}:
 *   word-wise (LCS) changes from the older of the two revisions to the newer (1-based, oldest first).
 * GET /wp-content/... (pictures, stylesheet), /about-tearline/.
 * Paths in the data ("/x" strings, src="/x", href="/x") are answered as URLs of the request's Host.
 */
public class SiteServer {
    private static final char[] PASS = "changeit".toCharArray();
    private final HttpsServer server;
    private final ExecutorService pool;
    private final Path dir;
    private final JsonObject data;
    private final List<JsonObject> posts = new ArrayList<>();
    private final Map<String, JsonObject> cookies = new HashMap<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private int nextCommentId = 1;

    private SiteServer(int port, Path dir) throws Exception {
        this.dir = dir;
        data = JsonParser.parseString(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("posts")) {
            posts.add(e.getAsJsonObject());
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("comments")) {
                nextCommentId = Math.max(nextCommentId, c.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        // newest first, as WordPress lists them
        posts.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keyStore.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SiteServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a server on loopback at the port (0 = any free port). */
    public static SiteServer start(int port) throws Exception {
        String prop = System.getProperty("tearline.server.dir");
        Path dir = Paths.get(prop != null ? prop : "stubs/server");
        if (prop == null && !Files.exists(dir.resolve("data.json"))) {
            dir = Paths.get(SiteServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        return new SiteServer(port, dir.toAbsolutePath().normalize());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Forgets every login cookie, as when they expire on the site. */
    public synchronized void expireCookies() {
        cookies.clear();
    }

    /** A post as the site holds it, for a test to change. */
    public synchronized JsonObject getPost(int id) {
        return find(String.valueOf(id));
    }

    /** The feedback forms (admin-ajax.php feedback_form) received so far. */
    public synchronized List<Map<String, String>> getMessages() {
        return new ArrayList<>(messages);
    }

    public static void main(String[] args) throws Exception {
        SiteServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("SiteServer listening on https://localhost:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
        String type = "application/json; charset=UTF-8";
        int code = 200;
        byte[] body;
        try {
            Path f = dir.resolve(path.substring(1)).normalize();
            if (path.startsWith("/wp-content/") && f.startsWith(dir.resolve("wp-content")) && Files.isRegularFile(f)) {
                type = f.toString().endsWith(".css") ? "text/css" : "image/png";
                body = Files.readAllBytes(f);
            } else {
                Map<String, String> p = params(ex);
                JsonElement reply;
                synchronized (this) {
                    reply = route(path.replaceAll("/+$", ""), p);
                }
                if (reply == null) {
                    code = 404;
                    reply = status("error", "Not found.");
                }
                if (reply.isJsonPrimitive()) {
                    type = "text/html; charset=UTF-8";
                }
                // site paths: JSON strings or HTML attributes in double quotes that start with one "/"
                body = (reply.isJsonPrimitive() ? reply.getAsString() : reply.toString()).replaceAll("\"/(?=[^/\\s>])",
                        Matcher.quoteReplacement("\"https://" + (host != null ? host : "localhost:" + getPort()) + "/")).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            type = "text/plain";
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers one request: JSON, a string (text/HTML reply) or null (not found). */
    private JsonElement route(String path, Map<String, String> p) {
        JsonObject user = cookies.get(p.getOrDefault("cookie", ""));
        switch (path) {
            case "/wp-admin/admin-post.php":
                return login(p);
            case "/api/auth/validate_auth_cookie": {
                JsonObject r = status("ok", null);
                r.addProperty("valid", user != null);
                return r;
            }
            case "/api/get_public_pages": {
                JsonObject r = page(select(false, null, null), p);
                r.add("category_list", categories(null));
                return r;
            }
            case "/api/get_posts":
                return user == null ? status("Error", "Invalid cookie.") : page(select(true, p.get("story_type"), null), p);
            case "/api/get_search_results":
                return page(select(user != null, p.get("story_type"), p.getOrDefault("search", "")), p);
            case "/api/get_post": {
                JsonObject post = find(p.containsKey("id") ? p.get("id") : p.get("post_id"));
                if (post == null) {
                    return status("error", "Not found.");
                }
                JsonObject r = status("ok", null);
                r.add("post", view(post));
                return r;
            }
            case "/api/respond/submit_comment":
                return comment(user, p);
            case "/api/update_user":
                if (user == null || !user.get("ID").getAsString().equals(p.get("id"))) {
                    return status("error", "Invalid cookie.");
                }
                user.addProperty("first_name", p.getOrDefault("first_name", ""));
                user.addProperty("last_name", p.getOrDefault("last_name", ""));
                return status("ok", "Profile updated.");
            case "/wp-admin/admin-ajax.php":
                if (!"feedback_form".equals(p.get("action"))) {
                    return new JsonPrimitive("0");
                }
                if (p.getOrDefault("feedback_text", "").trim().isEmpty()) {
                    return new JsonPrimitive("Please enter a message.");
                }
                messages.add(p);
                return new JsonPrimitive("Your message was sent to the authors.");
            case "/api/get_revision_diff":
                return revisionDiff(user, p);
            case "/about-tearline":
                return data.get("about");
            default:
                return null;
        }
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject r = new JsonObject();
        JsonObject u = null;
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "login").equalsIgnoreCase(p.getOrDefault("log", "").trim())) {
                u = e.getAsJsonObject();
            }
        }
        if (!"gxauth".equals(p.get("action")) || u == null || !str(u, "password").equals(p.get("pwd"))) {
            r.addProperty("error", "Invalid username or password.");
            return r;
        }
        if (!str(u, "acctype").equals(p.get("acctype"))) {
            return status("Error", "GEOAxis: the account type does not match this account.");
        }
        String cookie = str(u, "login") + "-" + UUID.randomUUID().toString().replace("-", "");
        cookies.put(cookie, u);
        r.add("ID", u.get("ID"));
        r.addProperty("wp_auth", cookie);
        for (String k : new String[]{"email", "first_name", "last_name"}) {
            r.add(k, u.get(k));
        }
        return r;
    }

    private JsonObject comment(JsonObject user, Map<String, String> p) {
        JsonObject post = find(p.get("post_id"));
        String content = p.getOrDefault("content", "").trim();
        if (user == null || post == null || content.isEmpty()) {
            return status("error", user == null ? "Invalid cookie." : post == null ? "Post not found." : "Empty comment.");
        }
        String name = p.getOrDefault("name", "").trim();
        JsonObject author = new JsonObject();
        author.add("job_title", user.get("job_title"));
        JsonObject c = new JsonObject();
        c.addProperty("id", nextCommentId++);
        c.addProperty("parent", num(p.get("parent"), 0));
        c.addProperty("name", name.isEmpty() ? (str(user, "first_name") + " " + str(user, "last_name")).trim() : name);
        c.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        c.addProperty("comment_title", p.getOrDefault("comment_title", ""));
        c.addProperty("content", content);
        c.addProperty("comment_ranking", 0);
        c.add("author", author);
        post.getAsJsonArray("comments").add(c);
        JsonObject r = status("ok", null);
        r.add("comment_id", c.get("id"));
        return r;
    }

    private JsonObject revisionDiff(JsonObject user, Map<String, String> p) {
        JsonObject post = find(p.get("id"));
        if (post == null || !(isPublic(post) || user != null)) {
            return status("error", post == null ? "Not found." : "Invalid cookie.");
        }
        JsonArray revs = post.getAsJsonArray("revisions");
        int n = num(p.get("new_rev"), 0), o = num(p.get("orig_rev"), 0);
        if (n < 1 || o < 1 || n > revs.size() || o > revs.size()) {
            return status("error", "No such revision.");
        }
        List<String> a = words(str(revs.get(Math.min(n, o) - 1).getAsJsonObject(), "post_content"));
        List<String> b = words(str(revs.get(Math.max(n, o) - 1).getAsJsonObject(), "post_content"));
        int[][] lcs = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--) {
            for (int j = b.size() - 1; j >= 0; j--) {
                lcs[i][j] = a.get(i).trim().equals(b.get(j).trim()) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        JsonArray diff = new JsonArray();
        int i = 0, j = 0;
        while (i < a.size() || j < b.size()) {
            if (i < a.size() && j < b.size() && a.get(i).trim().equals(b.get(j).trim())) {
                part(diff, "same", b.get(j));
                i++;
                j++;
            } else if (j == b.size() || (i < a.size() && lcs[i + 1][j] >= lcs[i][j + 1])) {
                part(diff, "removed", a.get(i++));
            } else {
                part(diff, "added", b.get(j++));
            }
        }
        JsonObject r = status("ok", null);
        r.addProperty("new_rev", n);
        r.addProperty("orig_rev", o);
        r.add("diff", diff);
        return r;
    }

    /** Splits HTML text into words, each keeping the whitespace that follows it. */
    private static List<String> words(String text) {
        List<String> list = new ArrayList<>(Arrays.asList(text.split("(?<=\\s)(?=\\S)")));
        list.removeIf(String::isEmpty);
        return list;
    }

    /** Appends text to the diff, joining it to the last part when that has the same type. */
    private static void part(JsonArray diff, String type, String text) {
        if (diff.size() > 0) {
            JsonObject last = diff.get(diff.size() - 1).getAsJsonObject();
            if (str(last, "type").equals(type)) {
                last.addProperty("text", str(last, "text") + text);
                return;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("text", text);
        diff.add(o);
    }

    /** The posts a reader sees (all, or public only), of a story type and containing every search word. */
    private List<JsonObject> select(boolean all, String storyType, String search) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject post : posts) {
            if (!all && !isPublic(post) || storyType != null && !storyType.equals("all") && !storyType.equals(str(post, "type"))) {
                continue;
            }
            if (search != null) {
                String text = (str(post, "title") + " " + latest(post).get("post_content").getAsString())
                        .replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
                if (!Arrays.stream(search.trim().toLowerCase(Locale.ROOT).split("\\s+")).allMatch(text::contains)) {
                    continue;
                }
            }
            out.add(post);
        }
        return out;
    }

    private JsonObject page(List<JsonObject> list, Map<String, String> p) {
        int count = Math.max(1, num(p.get("count"), 10)), page = Math.max(1, num(p.get("page"), 1));
        JsonArray out = new JsonArray();
        for (long i = (long) (page - 1) * count; i < Math.min(list.size(), (long) page * count); i++) {
            out.add(view(list.get((int) i)));
        }
        JsonObject r = status("ok", null);
        r.addProperty("count", out.size());
        r.addProperty("count_total", list.size());
        r.addProperty("pages", (list.size() + count - 1) / count);
        r.add("posts", out);
        return r;
    }

    /** The post as the API returns it: stored fields plus latest_revision, counts and its categories. */
    private JsonObject view(JsonObject post) {
        JsonObject v = post.deepCopy();
        v.remove("public");
        for (String k : new String[]{"graphs", "reviewers"}) {
            if (!v.has(k)) {
                v.add(k, new JsonArray());
            }
        }
        v.add("latest_revision", latest(post).deepCopy());
        v.addProperty("content", latest(post).get("post_content").getAsString());
        v.addProperty("num_revisions", post.getAsJsonArray("revisions").size());
        v.addProperty("comment_count", post.getAsJsonArray("comments").size());
        v.add("taxonomy_public_cat", categories(post.getAsJsonArray("taxonomy_public_cat")));
        return v;
    }

    /** The categories (all, or those with the term ids given), each with its post count and title. */
    private JsonArray categories(JsonArray termIds) {
        JsonArray list = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("categories")) {
            JsonObject cat = c.getAsJsonObject().deepCopy();
            JsonElement id = cat.get("term_id");
            if (termIds == null || termIds.contains(id)) {
                cat.add("title", cat.get("name"));
                cat.addProperty("count", posts.stream().filter(post -> post.getAsJsonArray("taxonomy_public_cat").contains(id)).count());
                list.add(cat);
            }
        }
        return list;
    }

    private JsonObject find(String id) {
        return posts.stream().filter(post -> post.get("id").getAsString().equals(id == null ? "" : id.trim())).findFirst().orElse(null);
    }

    private static JsonObject latest(JsonObject post) {
        JsonArray revs = post.getAsJsonArray("revisions");
        return revs.get(revs.size() - 1).getAsJsonObject();
    }

    private static boolean isPublic(JsonObject post) {
        return post.has("public") && post.get("public").getAsBoolean();
    }

    private static JsonObject status(String status, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        if (message != null) {
            r.addProperty("message", message);
        }
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                p.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }
}
