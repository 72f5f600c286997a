/*
 * Stand-in for the news API server, which cannot be had here: a small working replacement on the
 * JDK's HTTP server, with its data in data.json beside it.
 */
package newsapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the news API server, which cannot be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver. It answers the POST at /api/iphone/1.0, whatever the Host header,
 * for every method the app's request classes send, from data.json beside it: filtering, paging,
 * search, comments, sign-in and the Sig check are done for real. Any GET answers placeholder.png,
 * so every image URL of the data shows. start() listens on a free loopback port and points the app
 * at it through the http.proxyHost/http.proxyPort settings, so the app's fixed host names reach it.
 */
public class NewsApiServer {

    public static final String API_PATH = "/api/iphone/1.0";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    public final ArrayNode rubrics, documents, photoDays, blogs, focus, users;
    public final ObjectNode comments, radio;
    /** Sign-in sessions: sid to user. */
    private final Map<String, JsonNode> sessions = new HashMap<String, JsonNode>();
    /** When set, every API call answers this error, as a failing server does. */
    public volatile String failure;
    /** The methods called, in order. */
    public final List<String> calls = new ArrayList<String>();

    public static NewsApiServer start() throws IOException {
        NewsApiServer s = new NewsApiServer();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
        return s;
    }

    private NewsApiServer() throws IOException {
        JsonNode data;
        try (InputStream in = NewsApiServer.class.getResourceAsStream("data.json")) {
            data = mapper.readTree(in);
        }
        rubrics = (ArrayNode) data.get("rubrics");
        documents = (ArrayNode) data.get("documents");
        photoDays = (ArrayNode) data.get("photoDays");
        blogs = (ArrayNode) data.get("blogs");
        focus = (ArrayNode) data.get("focus");
        users = (ArrayNode) data.get("users");
        comments = (ObjectNode) data.get("comments");
        radio = (ObjectNode) data.get("radio");
        for (JsonNode o : data.findParents("PublicationTime")) {
            ((ObjectNode) o).put("PublicationTime", shifted(o.get("PublicationTime").asText()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        if ("POST".equals(ex.getRequestMethod()) && API_PATH.equals(ex.getRequestURI().getPath())) {
            JsonNode answer;
            try {
                answer = answer(mapper.readTree(ex.getRequestBody()));
            } catch (RuntimeException e) {
                answer = error(500, String.valueOf(e));
            }
            body = mapper.writeValueAsBytes(answer);
        } else {
            try (InputStream in = NewsApiServer.class.getResourceAsStream("placeholder.png")) {
                body = in.readAllBytes();
            }
            type = "image/png";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonNode answer(JsonNode request) {
        String method = request.path("method").asText();
        ObjectNode p = (ObjectNode) request.path("params").path(0);
        calls.add(method);
        if (failure != null) {
            return error(503, failure);
        }
        if (!sig(method, p).equals(p.path("Sig").asText())) {
            return error(401, "Bad Sig");
        }
        switch (method) {
            case "getRubrics":
                return result(rubrics);
            case "getDocuments":
                return result(documents(p));
            case "getDocument":
                for (JsonNode d : documents) {
                    if (d.get("DocumentID").asInt() == p.path("DocumentID").asInt()) {
                        return result(shape(d, p));
                    }
                }
                return error(404, "No such document");
            case "getComments":
                return result(comments(p));
            case "addComment":
                return addComment(p);
            case "getUserSID":
                for (JsonNode u : users) {
                    if (u.get("Login").asText().equals(p.path("Login").asText())
                            && u.get("Password").asText().equals(p.path("Password").asText())) {
                        return signIn(u);
                    }
                }
                return error(403, "Wrong login or password");
            case "getUserSIDByFacebook":
                if (p.path("AccessToken").asText().isEmpty()) {
                    return error(403, "No token");
                }
                return signIn(mapper.createObjectNode().put("UserID", "fb-" + p.path("UserName").asText())
                        .put("Name", p.path("UserName").asText()));
            case "getPhotoDay":
                return result(photoDays(p));
            case "getBlogs":
                return result(withDocuments(blogs, "BlogID", "Blog", p));
            case "getFocus":
                return result(withDocuments(focus, "FocusID", "Focus", p));
            case "getRadio":
                return result(radio);
            default:
                return error(400, "Unknown method " + method);
        }
    }

    /** SigGeneratorUtil's rule: MD5 of method, ":", and the sorted key=value pairs but Sig. */
    public static String sig(String method, JsonNode params) {
        StringBuilder pairs = new StringBuilder();
        TreeSet<String> keys = new TreeSet<String>();
        params.fieldNames().forEachRemaining(keys::add);
        for (String key : keys) {
            if ("Sig".equals(key)) {
                continue;
            }
            JsonNode v = params.get(key);
            StringBuilder text = new StringBuilder();
            if (v.isArray()) {
                for (JsonNode e : v) {
                    text.append(text.length() > 0 ? "," : "").append(e.asText());
                }
            } else {
                text.append(v.asText());
            }
            pairs.append(pairs.length() > 0 ? "&" : "").append(key).append('=').append(text);
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest((method + ":" + pairs).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ArrayNode documents(ObjectNode p) {
        List<JsonNode> list = newestFirst(documents);
        String extremeTime = null;
        int extremeID = p.path("ExtremeDocumentID").asInt();
        for (JsonNode d : list) {
            if (d.get("DocumentID").asInt() == extremeID) {
                extremeTime = d.get("PublicationTime").asText();
            }
        }
        String query = p.path("Query").asText().toLowerCase();
        String since = p.path("LimitUpdateDatetime").asText();
        List<JsonNode> found = new ArrayList<JsonNode>();
        for (JsonNode d : list) {
            String time = d.get("PublicationTime").asText();
            if (!in(p.get("Rubric"), d.path("Rubric")) || !in(p.get("Focus"), d.path("Focus"))
                    || !in(p.get("Blog"), d.path("Blog")) || !in(p.get("DocumentID"), d.path("DocumentID"))
                    || (extremeID > 0 && (extremeTime == null || time.compareTo(extremeTime) >= 0))
                    || (!since.isEmpty() && time.substring(0, 16).compareTo(since) < 0)
                    || !(d.path("Title").asText() + " " + d.path("AnnounceText").asText() + " "
                    + d.path("FullText").asText()).toLowerCase().contains(query)) {
                continue;
            }
            found.add(d);
        }
        int limit = p.path("Limit").asInt(20);
        int from = (p.path("Page").asInt(1) - 1) * limit;
        ArrayNode result = mapper.createArrayNode();
        for (int i = from; i < Math.min(found.size(), from + limit); i++) {
            result.add(shape(found.get(i), p));
        }
        return result;
    }

    /** True when no filter is given, or the document's value (or one of its values) is in it. */
    private static boolean in(JsonNode filter, JsonNode value) {
        if (filter == null) {
            return true;
        }
        for (JsonNode f : filter) {
            if (value.isArray()) {
                for (JsonNode v : value) {
                    if (v.asInt() == f.asInt()) {
                        return true;
                    }
                }
            } else if (value.asInt() == f.asInt()) {
                return true;
            }
        }
        return false;
    }

    /** The document as asked: texts, stories, video and images only when the request wants them. */
    private JsonNode shape(JsonNode d, ObjectNode p) {
        ObjectNode o = d.deepCopy();
        for (String key : new String[]{"FullText", "AnnounceText", "Story", "Video"}) {
            if (!p.path(key).asBoolean()) {
                o.remove(key);
            }
        }
        JsonNode images = o.get("Images");
        if (images != null) {
            ObjectNode kept = mapper.createObjectNode();
            for (JsonNode type : p.path("Images")) {
                kept.set(type.asText(), images.get(type.asText()));
                kept.set(type.asText() + "Title", images.get(type.asText() + "Title"));
            }
            o.set("Images", kept);
            if (kept.isEmpty()) {
                o.remove("Images");
            }
        }
        return o;
    }

    private ArrayNode comments(ObjectNode p) {
        ArrayNode list = mapper.createArrayNode();
        JsonNode all = comments.path(p.path("DocumentID").asText());
        for (JsonNode c : all) {
            list.add(c);
        }
        if ("desc".equalsIgnoreCase(p.path("SortOrder").asText())) {
            ArrayNode reversed = mapper.createArrayNode();
            for (int i = list.size() - 1; i >= 0; i--) {
                reversed.add(list.get(i));
            }
            return reversed;
        }
        return list;
    }

    private JsonNode addComment(ObjectNode p) {
        JsonNode user = sessions.get(p.path("UserLogin").asText());
        if (user == null) {
            return error(403, "Not signed in");
        }
        String text = p.path("Text").asText();
        if (text.trim().isEmpty()) {
            return error(400, "Empty comment");
        }
        String id = p.path("DocumentID").asText();
        ArrayNode list = comments.has(id) ? (ArrayNode) comments.get(id) : comments.putArray(id);
        int max = 0;
        for (Iterator<JsonNode> it = comments.elements(); it.hasNext(); ) {
            for (JsonNode c : it.next()) {
                max = Math.max(max, c.get("CommentID").asInt());
            }
        }
        list.addObject().put("CommentID", max + 1).put("CommentPID", p.path("CommentPID").asInt())
                .put("Text", text).put("TextPlain", text).put("PublicationTime", moscowNow())
                .set("Author", mapper.createObjectNode().put("UserID", user.get("UserID").asText())
                        .put("Login", user.path("Login").asText(user.get("Name").asText()))
                        .put("FirstName", user.get("Name").asText()).put("Name", user.get("Name").asText()));
        for (JsonNode d : documents) {
            if (d.get("DocumentID").asText().equals(id)) {
                ((ObjectNode) d).put("CommentsCount", list.size());
            }
        }
        return result(null);
    }

    private JsonNode signIn(JsonNode user) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        return result(mapper.createObjectNode().put("sid", sid));
    }

    /**
     * Newest first; ExtremeDocumentID asks for the days older than that one; Offset skips; a page
     * is 10 days unless Limit says otherwise (the continuous request sends none).
     */
    private ArrayNode photoDays(ObjectNode p) {
        List<JsonNode> list = newestFirst(photoDays);
        int from = 0;
        if (p.has("ExtremeDocumentID")) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).get("DocumentID").asText().equals(p.get("ExtremeDocumentID").asText())) {
                    from = i + 1;
                }
            }
        }
        from += p.path("Offset").asInt();
        int limit = p.path("Limit").asInt(10);
        ArrayNode result = mapper.createArrayNode();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) {
            result.add(list.get(i));
        }
        return result;
    }

    /** Blogs or focuses, with the IDs of their newest documents when Documents is asked. */
    private ArrayNode withDocuments(ArrayNode items, String idKey, String documentKey, ObjectNode p) {
        ArrayNode result = mapper.createArrayNode();
        for (JsonNode item : items) {
            ObjectNode o = item.deepCopy();
            if (p.path("Documents").asBoolean()) {
                ArrayNode ids = o.putArray("Documents");
                for (JsonNode d : newestFirst(documents)) {
                    if (d.path(documentKey).asInt() == item.get(idKey).asInt()
                            && ids.size() < p.path("DocumentsLimit").asInt(Integer.MAX_VALUE)) {
                        ids.add(d.get("DocumentID").asInt());
                    }
                }
            }
            result.add(o);
        }
        return result;
    }

    private static List<JsonNode> newestFirst(ArrayNode items) {
        List<JsonNode> list = new ArrayList<JsonNode>();
        items.forEach(list::add);
        list.sort((a, b) -> b.get("PublicationTime").asText().compareTo(a.get("PublicationTime").asText()));
        return list;
    }

    /** Now as Moscow wall time, the form of every PublicationTime of the data. */
    public static String moscowNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        return f.format(new Date());
    }

    /**
     * A time written as the data's are, moved as far as the data's own: its newest, 2026-12-11T18:30,
     * stands two hours before now, so the data is as fresh as a live server's on any day.
     */
    public static String shifted(String time) {
        return LocalDateTime.parse(time).plus(SHIFT).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static final Duration SHIFT = Duration.between(LocalDateTime.parse("2026-12-11T20:30:00"),
            LocalDateTime.parse(moscowNow()).truncatedTo(ChronoUnit.MINUTES));

    private JsonNode result(JsonNode result) {
        ObjectNode o = mapper.createObjectNode();
        o.set("result", result);
        o.putNull("error");
        return o;
    }

    private JsonNode error(int code, String message) {
        ObjectNode o = mapper.createObjectNode();
        o.putNull("result");
        o.set("error", mapper.createObjectNode().put("code", code).put("message", message));
        return o;
    }
}
