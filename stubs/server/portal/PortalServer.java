/*
 * Stand-in for the OneSource portal's servers (the central sign-in portal and the company
 * instances), which cannot be had here. It serves on 127.0.0.1 every path that the app's
 * restclient.LoginClient, MainClient and SettingsClient call, from the data file
 * stubs/server/portal-data.json ("{base}" in it is replaced by this server's base URL).
 *
 * Central portal: {base}api/<call>     Company instance: {base}<company>/api/<call>
 * Stand-in SAML pages: {base}sso/...   Inject files: {base}web/inject/inject.css|js
 * Company files (logos, slide images): {base}<company>/SharedFiles/<name>, from stubs/server/files/<company>/
 *
 * Start: java -cp <gson jar> stubs/server/portal/PortalServer.java [port]   (port defaults to 8080)
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalServer {

    /** Data file, relative to the project root (the working directory under Maven). */
    public static final Path DATA_FILE = Path.of("stubs/server/portal-data.json");

    /** The companies' SharedFiles, one folder a company key, beside the data file. */
    public static final Path FILES = DATA_FILE.resolveSibling("files");

    /** The fields of the app's model.User that a user record hands out. */
    private static final List<String> USER_FIELDS = Arrays.asList("id", "firstName", "lastName", "imgUrl", "email", "password",
            "NotificationChannels", "Position", "Category", "BU", "DataAccessList", "Phone", "RSSList", "homeFeatureRole", "bool_quickSwitch");

    /** Instance calls that answer a company list as it stands: call -> list in the data file. */
    private static final Map<String, String> LISTS = Map.ofEntries(
            Map.entry("getLeftMenuContent", "menu"), Map.entry("getHomeSlider", "homeSlider"),
            Map.entry("getFeaturedLinks", "featuredLinks"), Map.entry("getApps", "apps"),
            Map.entry("getDocuments", "documents"), Map.entry("getContacts", "contacts"),
            Map.entry("getReports", "reports"), Map.entry("getFeedCategories", "feedCategories"),
            Map.entry("getRoadMapCategories", "roadmapCategories"), Map.entry("getTimelineCategories", "timelineCategories"),
            Map.entry("getServiceCatalogCat", "serviceFamilies"), Map.entry("getSharePointConfiguration", "sharePoint"));

    private record Reply(int status, String type, byte[] body, String location) {}

    private record Session(JsonObject user, JsonObject company) {}

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String base;
    private final JsonObject data;
    private final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> ssoCodes = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> usage = new ArrayList<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final List<JsonObject> declinedSurveys = new ArrayList<>();
    private final List<JsonObject> passwordResets = new ArrayList<>();

    private PortalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        data = JsonParser.parseString(Files.readString(DATA_FILE).replace("{base}", base)).getAsJsonObject();
        for (JsonElement c : data.getAsJsonArray("companies")) {
            companies.put(str(c.getAsJsonObject(), "key"), c.getAsJsonObject());
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.put(str(u.getAsJsonObject(), "email").toLowerCase(), u.getAsJsonObject());
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static PortalServer start(int port) {
        try {
            return new PortalServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the portal stand-in", e);
        }
    }

    public static void main(String[] args) {
        PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in listening at " + server.getBaseUrl());
    }

    /** "http://127.0.0.1:PORT/", the value for the app's portal_url setting. */
    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    // What the app stored, for tests to read.

    public synchronized List<JsonObject> getFeedback() {
        return copy(feedback);
    }

    public synchronized List<JsonObject> getUsageHistory() {
        return copy(usage);
    }

    public synchronized List<JsonObject> getPushes() {
        return copy(pushes);
    }

    public synchronized List<JsonObject> getDeclinedSurveys() {
        return copy(declinedSurveys);
    }

    public synchronized List<JsonObject> getPasswordResets() {
        return copy(passwordResets);
    }

    /** The stored record of a user (profile, channels, photo URL ...), or null. */
    public synchronized JsonObject getUser(String email) {
        JsonObject u = users.get(email.toLowerCase());
        return u == null ? null : u.deepCopy();
    }

    /** The last photo the user uploaded, or null. */
    public synchronized byte[] getPhoto(String email) {
        JsonObject u = users.get(email.toLowerCase());
        return u == null ? null : photos.get(str(u, "id"));
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }

    // HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            r = route(ex.getRequestURI().getPath(), p, type, body);
        } catch (RuntimeException e) {
            r = text(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    private Reply route(String path, Map<String, String> p, String type, byte[] body) {
        String[] seg = path.substring(1).split("/");
        if (seg.length == 2 && seg[0].equals("api")) return central(seg[1], p);
        if (seg.length == 2 && seg[0].equals("sso")) return sso(seg[1], p);
        if (path.equals("/web/inject/inject.css")) return text(200, str(data.getAsJsonObject("inject"), "css"));
        if (path.equals("/web/inject/inject.js")) return text(200, str(data.getAsJsonObject("inject"), "js"));
        JsonObject company = companies.get(seg[0]);
        if (company != null && seg.length == 3 && seg[1].equals("api")) return instance(company, seg[2], p, type, body);
        if (company != null && seg.length == 3 && seg[1].equals("photos") && seg[2].endsWith(".jpg")) {
            byte[] photo = photos.get(seg[2].substring(0, seg[2].length() - 4));
            if (photo != null) return new Reply(200, "image/jpeg", photo, null);
        }
        if (company != null && seg.length == 3 && seg[1].equals("SharedFiles")) {
            Path file = FILES.resolve(seg[0]).resolve(seg[2]);
            if (Files.isRegularFile(file)) return sharedFile(file);
        }
        return text(404, "Not found");
    }

    // Central portal: sign-in across all instances

    private Reply central(String call, Map<String, String> p) {
        JsonObject u = user(p.get("email"));
        switch (call) {
            // A refused sign-in answers no company (the app's not-authorized dialog); an ended trial is refused by the
            // company's own checkLogin (the app's trial-expired dialog)
            case "checkLoginAllInstances": {
                int status = checkPassword(u, p.get("password"));
                return status == 200 || status == 402 ? companiesOf(u) : json(new JsonArray());
            }
            case "checkLoginAllInstancesSSO": {
                int status = checkSso(u, p.get("hash1"), p.get("hash2"));
                return status == 200 || status == 402 ? companiesOf(u) : json(new JsonArray());
            }
            case "checkSsoEmail": {
                if (u == null) return text(404, statusText(404));
                JsonObject out = new JsonObject();
                if (u.has("sso")) out.add("Table", array(u.get("sso")));
                return json(out);
            }
            case "lostPasswordAllInstances": {
                if (u == null) return text(404, statusText(404));
                JsonObject reset = new JsonObject();
                reset.addProperty("email", str(u, "email"));
                passwordResets.add(reset);
                return text(200, "OK");
            }
            case "guestAccess": {
                for (JsonObject g : users.values()) {
                    if (g.has("guest")) return signedIn(g, companies.get(g.getAsJsonArray("companies").get(0).getAsString()));
                }
                return text(404, statusText(404));
            }
            case "getCompanyConfig": {
                for (JsonObject c : companies.values()) {
                    if (str(c, "rootURL").replace("https://", "").replace("/", "").equals(p.get("host"))) {
                        return text(200, str(c, "key") + "|" + str(c, "showSlider") + "|" + str(c, "showNews"));
                    }
                }
                return text(404, statusText(404));
            }
            case "getSurveyForUserTokenUs": {
                Session s = sessions.get(p.get("token"));
                return s == null ? text(401, statusText(401)) : surveys(s);
            }
            default:
                return text(404, "Not found");
        }
    }

    // Company instance

    private Reply instance(JsonObject company, String call, Map<String, String> p, String type, byte[] body) {
        switch (call) {
            case "checkLogin": {
                JsonObject u = user(p.get("email"));
                int status = checkPassword(u, p.get("password"));
                if (status == 200 && !memberOf(u, company)) status = 401;
                return status == 200 ? signedIn(u, company) : text(status, statusText(status));
            }
            case "checkLoginSSO": {
                JsonObject u = user(p.get("email"));
                int status = checkSso(u, p.get("hash1"), p.get("hash2"));
                if (status == 200 && !memberOf(u, company)) status = 401;
                return status == 200 ? signedIn(u, company) : text(status, statusText(status));
            }
            default:
                break;
        }
        String token = p.get("token");
        Session s = sessions.get(token);
        if (s == null || s.company() != company) return text(401, statusText(401));
        JsonObject u = s.user();
        if (LISTS.containsKey(call)) return table(list(company, LISTS.get(call)));
        switch (call) {
            case "loginEmailToken":
            case "getSettingsUser": {
                if (!str(u, "email").equalsIgnoreCase(p.get("email"))) return text(401, statusText(401));
                int status = licence(u);
                return status == 200 ? table(array(userJson(u, company, token))) : text(status, statusText(status));
            }
            case "logout":
                sessions.remove(token);
                return text(200, "OK");
            case "getSurveyForUserToken":
                return surveys(s);
            case "declineSurvey":
                declinedSurveys.add(record(u, company, "surveyId", p.get("surveyId")));
                return text(200, "OK");
            case "addUsageHistory":
                usage.add(record(u, company, "itemType", p.get("itemType"), "itemName", p.get("itemName")));
                return text(200, "OK");
            case "storeNewUserFeedback":
                feedback.add(record(u, company, "section", p.get("section"), "title", p.get("title"),
                        "value", p.get("value"), "text", p.get("text")));
                return text(200, "OK");
            case "getChatBot":
                return text(200, str(company, "chatBot"));
            case "getCarouselContent":
                return table(filter(list(company, "carouselItems"), "select_Carousel", p.get("carouselId")));
            case "getNewsFeed":
                return table("All".equals(p.get("category")) ? list(company, "news")
                        : filter(list(company, "news"), "select_FeedCategory", p.get("category")));
            case "getRSSContent": {
                JsonArray out = new JsonArray();
                List<String> sources = Arrays.asList(str(u, "RSSList").split(","));
                for (JsonElement item : list(company, "rss")) {
                    if (str(u, "RSSList").isEmpty() || sources.contains(str(item.getAsJsonObject(), "source"))) out.add(item);
                }
                return table(out);
            }
            case "getServiceCatalogCatDetails":
                return table("".equals(p.get("family")) ? list(company, "services")
                        : filter(list(company, "services"), "family", p.get("family")));
            case "getServiceCatalogCatProductDetails": {
                JsonArray out = new JsonArray();
                for (JsonElement service : filter(list(company, "services"), "id", p.get("id"))) {
                    JsonObject content = new JsonObject();
                    content.addProperty("Content", str(service.getAsJsonObject(), "Content"));
                    out.add(content);
                }
                return table(out);
            }
            case "updateSettingsUser":
                for (String field : Arrays.asList("firstName", "lastName", "Position", "BU", "Phone")) {
                    if (p.containsKey(field)) u.addProperty(field, p.get(field));
                }
                return text(200, "OK");
            case "updateNotificationsPrefs":
                u.addProperty("NotificationChannels", p.get("NotificationChannels"));
                return text(200, "OK");
            case "updatePhotoUser": {
                byte[] photo = multipartFile(type, body);
                if (photo == null) return text(400, "No photo");
                photos.put(str(u, "id"), photo);
                u.addProperty("imgUrl", str(company, "rootURL") + "photos/" + str(u, "id") + ".jpg");
                return text(200, str(u, "imgUrl"));
            }
            case "createPushNotification": {
                String groupId = String.valueOf(pushes.size() + 1);
                JsonObject push = record(u, company, "groupId", groupId, "message", p.get("message"));
                push.addProperty("sent", false);
                pushes.add(push);
                return text(200, groupId);
            }
            case "sendNotificationBatch": {
                String url = p.get("url") == null ? "" : p.get("url");
                for (JsonObject push : pushes) {
                    if (url.endsWith("?id=" + str(push, "groupId")) && str(push, "email").equals(str(u, "email"))) {
                        push.addProperty("sent", true);
                        push.addProperty("url", url);
                        return text(200, "OK");
                    }
                }
                return text(404, "No such push");
            }
            default:
                return text(404, "Not found");
        }
    }

    // Stand-in SAML pages: init -> identity provider form -> back to the callback with email, hash1, hash2

    private Reply sso(String page, Map<String, String> p) {
        switch (page) {
            case "SAMLAuthRequestInit":
                return html(200, "<html><body><h3>Single Sign On</h3><form method=\"post\" action=\"" + esc(p.get("remoteEndPointUrl")) + "\">"
                        + "<input type=\"hidden\" name=\"RelayState\" value=\"" + esc(p.get("localCallBackUrl")) + "\">"
                        + "E-mail <input name=\"email\"> Password <input name=\"password\" type=\"password\">"
                        + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
            case "idp": {
                JsonObject u = user(p.get("email"));
                if (u == null || !u.has("sso") || !str(u, "password").equals(p.get("password"))) {
                    return html(401, "<html><body>Wrong e-mail or password</body></html>");
                }
                String hash1 = UUID.randomUUID().toString();
                String hash2 = UUID.randomUUID().toString();
                ssoCodes.put(str(u, "email"), hash1 + "|" + hash2);
                String relay = p.get("RelayState");
                String back = relay + (relay.contains("?") ? "&" : "?") + "email=" + enc(str(u, "email"))
                        + "&hash1=" + hash1 + "&hash2=" + hash2;
                return new Reply(302, "text/html; charset=utf-8", new byte[0], back);
            }
            case "SAMLAuthRequest":
                return html(200, "<html><body>Signed in as " + esc(p.get("email")) + "</body></html>");
            default:
                return text(404, "Not found");
        }
    }

    // Accounts

    private JsonObject user(String email) {
        return email == null ? null : users.get(email.toLowerCase());
    }

    private int checkPassword(JsonObject u, String password) {
        if (u == null || u.has("guest")) return 404;
        if (!str(u, "password").equals(password)) return 401;
        return licence(u);
    }

    private int checkSso(JsonObject u, String hash1, String hash2) {
        if (u == null) return 404;
        if (!(hash1 + "|" + hash2).equals(ssoCodes.get(str(u, "email")))) return 401;
        return licence(u);
    }

    /** 402 when the trial has ended, 403 when access has expired. */
    private static int licence(JsonObject u) {
        LocalDate today = LocalDate.now();
        if (u.has("trialEndsOn") && today.isAfter(LocalDate.parse(str(u, "trialEndsOn")))) return 402;
        if (u.has("accessExpiresOn") && today.isAfter(LocalDate.parse(str(u, "accessExpiresOn")))) return 403;
        return 200;
    }

    private static boolean memberOf(JsonObject u, JsonObject company) {
        for (JsonElement key : u.getAsJsonArray("companies")) {
            if (key.getAsString().equals(str(company, "key"))) return true;
        }
        return false;
    }

    private Reply signedIn(JsonObject u, JsonObject company) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(u, company));
        return table(array(userJson(u, company, token)));
    }

    private static JsonObject userJson(JsonObject u, JsonObject company, String token) {
        JsonObject out = new JsonObject();
        for (String field : USER_FIELDS) {
            if (u.has(field)) out.add(field, u.get(field));
        }
        out.addProperty("token", token);
        out.addProperty("company", str(company, "rootURL"));
        out.addProperty("companyName", str(company, "companyName"));
        out.addProperty("showSlider", str(company, "showSlider"));
        out.addProperty("showNews", str(company, "showNews"));
        return out;
    }

    private Reply companiesOf(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement key : u.getAsJsonArray("companies")) {
            JsonObject c = companies.get(key.getAsString());
            JsonObject info = new JsonObject();
            for (String field : Arrays.asList("rootURL", "companyName", "showSlider", "showNews", "imgUrl")) {
                info.addProperty(field, str(c, field));
            }
            out.add(info);
        }
        return json(out);
    }

    private Reply surveys(Session s) {
        JsonArray out = new JsonArray();
        for (JsonElement survey : list(s.company(), "surveys")) {
            boolean declined = false;
            for (JsonObject d : declinedSurveys) {
                declined |= str(d, "email").equals(str(s.user(), "email")) && str(d, "surveyId").equals(str(survey.getAsJsonObject(), "id"));
            }
            if (!declined) out.add(survey);
        }
        return table(out);
    }

    private static JsonObject record(JsonObject u, JsonObject company, String... keyValues) {
        JsonObject out = new JsonObject();
        out.addProperty("email", str(u, "email"));
        out.addProperty("company", str(company, "key"));
        for (int i = 0; i < keyValues.length; i += 2) out.addProperty(keyValues[i], keyValues[i + 1]);
        return out;
    }

    // Data helpers

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonArray list(JsonObject company, String name) {
        JsonArray a = company.getAsJsonArray(name);
        return a == null ? new JsonArray() : a;
    }

    private static JsonArray filter(JsonArray items, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            if (str(item.getAsJsonObject(), field).equals(value)) out.add(item);
        }
        return out;
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static String statusText(int status) {
        switch (status) {
            case 401: return "Wrong e-mail, password or token";
            case 402: return "Trial expired";
            case 403: return "Account expired";
            default: return "Unknown account";
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The content of the first file part of a multipart/form-data body. */
    private static byte[] multipartFile(String type, byte[] body) {
        if (type == null || !type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        int part = raw.indexOf("filename=");
        if (part < 0) return null;
        int start = raw.indexOf("\r\n\r\n", part) + 4;
        int end = raw.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) return null;
        return Arrays.copyOfRange(body, start, end);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static Reply sharedFile(Path file) {
        try {
            return new Reply(200, URLConnection.guessContentTypeFromName(file.toString()), Files.readAllBytes(file), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Reply table(JsonArray rows) {
        JsonObject out = new JsonObject();
        out.add("Table", rows);
        return json(out);
    }

    private Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply html(int status, String s) {
        return new Reply(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }
}
