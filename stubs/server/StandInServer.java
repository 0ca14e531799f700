/*
 * Each request is read into a Req (body, multipart, JSON or form fields, then query fields, which
 * override body fields of the same name) before the server's lock is taken. Under the lock, the
 * path is matched exactly, else by its longest "/"-ended prefix, and the handler runs. A missing
 * route gives 404, an InvalidToken gives 401 and any other exception gives 500 with an ERROR
 * reply. The result is then encoded by its type and sent.
 */
package server;

/*
 * Stands in for the app's backend REST API (PaymasterConstants.BASE_URL + endpoint), which can't be had here.
 * A small working server on the JDK's com.sun.net.httpserver with Gson for JSON, listening on 127.0.0.1 only.
 * It keeps accounts, tokens, codes and per-area state in memory, seeded from stubs/server/seed.json (read from
 * the working directory, else from the class path next to this class). Run on its own with
 * `java -cp <gson.jar>:<classes> server.StandInServer [port]` (default 8080); it prints the base URL.
 *
 * Helper API for the area files (AccountApi, PaymentsApi, LoansApi, OtherApi, RewardsApi, all in package `server`):
 *  - Each area file has `static void register(StandInServer s)`; start() calls the five.
 *  - s.on(path, handler): path = the endpoint constant's value (as appended to BASE_URL, no leading "/");
 *    matched against the request path without its query string, for any HTTP method. A path ending in "/"
 *    also takes every longer path below it (e.g. an image name appended to the constant).
 *  - Handler: `Object handle(Req r) throws Exception`. Return a Map / List / JsonElement (sent as JSON,
 *    nulls kept), a String (sent as it is) or a byte[] (sent as image/jpeg).
 *  - Req: r.method, r.path (the part after the matched prefix is r.rest), r.param(name) = query, multipart,
 *    JSON-body or form field as text (null when absent), r.json() = JSON body, r.file(name) = multipart
 *    file bytes, r.header(name), r.user() = the account of the Authorization token (an unknown or expired
 *    token ends the request with {"error":INVALID_TOKEN,...}, the reply the jobs check), r.userOrNull().
 *  - Replies: reply(status, data) = {"status":..,"data":..}; ok(data) = reply(SUCCESS, data);
 *    map(k1, v1, k2, v2, ...) = an ordered map.
 *  - Handlers run one at a time (each holds the server's lock), so they may read and change state freely.
 *  - State: s.account(mobile) (any format: 0771234567, +94771234567, 771234567), s.accounts (by the last 9
 *    digits), s.addAccount(mobile, name, role, parent), Account.data (a
 *    map for an area's own per-user state), Account.cards (the profile's cardTokenPojo list; the app decodes
 *    each "id", so store enc(id)), s.data (a
 *    server-wide map), s.images (name -> bytes, served under GET_PROFILE_IMAGE), s.seed(key) (a fresh copy of
 *    a seed.json entry), s.passwordOk(account, pw), s.sendOtp(mobile) / s.otpOk(mobile, key, code),
 *    dec(text) / enc(text) (undo / do what the app's ValidationUtils.encode does, for fields a job encodes).
 *  - Status strings: the constants below (same values as the app's PaymasterConstants).
 *  - seed.json entries, each in the shape its job parses: settings, accounts (with subUsers, notifications),
 *    packages, dashboardCategories, utilFees, agentCodes, faq, termsAndConditions, banks (bankName, branches),
 *    telcos (productId, prefixes), reloadPackages (the ALL_PRODUCTS items), hospitals / specialties (id, name),
 *    doctors (docNo..., specId, hospitals, fee), vehicleCategories, vehicleUsages (categoryId +
 *    insuranceVehicleUsage), loanRejectReasons (id, message), moneyTransferReasons, topupOptions (Banner items).
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInServer {

    // Status strings (values of the app's PaymasterConstants of the same names).
    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR = "ERROR";
    public static final String FAILED = "FAILED";
    public static final String INVALID_TOKEN = "INVALID_TOKEN";
    public static final String INVALID_PASSWORD = "INVALID_PASSWORD";
    public static final String INVALID_PIN = "INVALID_PIN";

    public static final long ACCESS_TTL_MS = 60 * 60 * 1000L;
    public static final long REFRESH_TTL_MS = 30 * 24 * 60 * 60 * 1000L;

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Thrown by Req.user(): the request ends with the OAuth "invalid token" reply. */
    public static final class InvalidToken extends RuntimeException {
    }

    /** A merchant or a merchant's sub-user. */
    public static final class Account {
        public String mobile, id, name, password, email = "", role, imageUrl = "", language = "EN", pushToken = "";
        public String tempPassword;
        public Account parent;
        public int packageId, activeStatus = 1, securityOption = 1;
        public boolean emailVerified, blocked, subscriptionAmountPending, showInAppCreditLoan = true;
        public long lastLoggedIn;
        public final List<Account> subUsers = new ArrayList<>();
        public final List<JsonObject> notifications = new ArrayList<>();
        public final List<JsonObject> cards = new ArrayList<>();
        public final Map<String, Object> data = new HashMap<>();

        /** May log in and use its tokens. */
        public boolean usable() {
            return activeStatus == 1 && !blocked && (parent == null || parent.usable());
        }
    }

    /** A code sent to a mobile number for log-in, with its key (the "verification secret"). */
    public static final class Otp {
        public String key, code;
        public int triesLeft = 3;
    }

    static final class Token {
        final Account account;
        final long expires;
        final String refresh;

        Token(Account account, long expires, String refresh) {
            this.account = account;
            this.expires = expires;
            this.refresh = refresh;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();
    final JsonObject seed;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Object> data = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, Integer> otpSends = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();

    private StandInServer(int port) throws Exception {
        seed = loadSeed();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = addAccount(o, null);
            if (o.has("subUsers")) {
                for (JsonElement s : o.getAsJsonArray("subUsers")) addAccount(s.getAsJsonObject(), a);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
    }

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            AccountApi.register(s);
            PaymentsApi.register(s);
            LoansApi.register(s);
            OtherApi.register(s);
            RewardsApi.register(s);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + s.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code sent to this number: a log-in OTP, or a temporary password after "forgot password". */
    public synchronized String lastOtp(String mobileNumber) {
        return lastCodes.get(key(mobileNumber));
    }

    // ---- helpers for the area files ----

    public synchronized void on(String path, Handler handler) {
        handlers.put(path.startsWith("/") ? path.substring(1) : path, handler);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    public static Map<String, Object> reply(String status, Object data) {
        return map("status", status, "data", data);
    }

    public static Map<String, Object> ok(Object data) {
        return reply(SUCCESS, data);
    }

    /** A fresh copy of a top-level entry of seed.json (null when absent). */
    public JsonElement seed(String key) {
        JsonElement e = seed.get(key);
        return e == null ? null : e.deepCopy();
    }

    /** The key accounts and codes are kept under: the last 9 digits of the number. */
    public static String key(String mobile) {
        String digits = mobile == null ? "" : mobile.replaceAll("[^0-9]", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    public Account account(String mobile) {
        return accounts.get(key(mobile));
    }

    public Account addAccount(String mobile, String name, String role, Account parent) {
        Account a = new Account();
        a.mobile = mobile;
        a.name = name;
        a.role = role;
        a.id = String.valueOf(1000 + accounts.size());
        a.parent = parent;
        if (parent != null) {
            parent.subUsers.add(a);
            a.packageId = parent.packageId;
        }
        accounts.put(key(mobile), a);
        return a;
    }

    private Account addAccount(JsonObject o, Account parent) {
        Account a = addAccount(o.get("mobileNumber").getAsString(), o.get("name").getAsString(), o.get("role").getAsString(), parent);
        a.password = text(o, "password");
        if (o.has("email")) a.email = o.get("email").getAsString();
        if (o.has("emailVerified")) a.emailVerified = o.get("emailVerified").getAsBoolean();
        if (o.has("packageId")) a.packageId = o.get("packageId").getAsInt();
        if (o.has("activeStatus")) a.activeStatus = o.get("activeStatus").getAsInt();
        if (o.has("showInAppCreditLoan")) a.showInAppCreditLoan = o.get("showInAppCreditLoan").getAsBoolean();
        if (o.has("notifications")) {
            for (JsonElement n : o.getAsJsonArray("notifications")) a.notifications.add(n.getAsJsonObject());
        }
        return a;
    }

    public static boolean passwordOk(Account a, String password) {
        return a != null && a.password != null && a.password.equals(password);
    }

    /** Makes a new log-in code for the number, prints it for a person to type and remembers it. */
    public synchronized Otp sendOtp(String mobile) {
        Otp o = new Otp();
        o.key = newId();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < setting("verification_code_length", 4); i++) code.append(RANDOM.nextInt(10));
        o.code = code.toString();
        otps.put(key(mobile), o);
        remember(mobile, o.code);
        System.out.println("OTP for " + mobile + ": " + o.code);
        return o;
    }

    /** True when code is the number's current log-in code (and key, when given, is its key). */
    public synchronized boolean otpOk(String mobile, String key, String code) {
        Otp o = otps.get(key(mobile));
        return o != null && o.code.equals(code) && (key == null || key.isEmpty() || key.equals(o.key));
    }

    synchronized void remember(String mobile, String code) {
        lastCodes.put(key(mobile), code);
    }

    /** An int value of the seeded settings list. */
    int setting(String name, int fallback) {
        for (JsonElement e : seed.getAsJsonArray("settings")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("key").getAsString().equals(name)) return o.get("values").getAsInt();
        }
        return fallback;
    }

    /** Undoes the app's ValidationUtils.encode (digits shifted by 5, letters by 13: its own inverse). */
    public static String dec(String text) {
        return enc(text);
    }

    /** Does what the app's ValidationUtils.encode does (for values the app decodes: ids, phone numbers). */
    public static String enc(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9') c = (char) ('0' + (c - '0' + 5) % 10);
            else if (c >= 'a' && c <= 'z') c = (char) ('a' + (c - 'a' + 13) % 26);
            else if (c >= 'A' && c <= 'Z') c = (char) ('A' + (c - 'A' + 13) % 26);
            out.append(c);
        }
        return out.toString();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---- tokens ----

    /** New access and refresh tokens for the account, as the OAuth token reply. */
    public Map<String, Object> issueTokens(Account a, String refresh) {
        long now = System.currentTimeMillis();
        if (refresh == null) {
            refresh = newId();
            refreshTokens.put(refresh, new Token(a, now + REFRESH_TTL_MS, null));
        }
        String access = newId();
        accessTokens.put(access, new Token(a, now + ACCESS_TTL_MS, refresh));
        return map("access_token", access, "token_type", "bearer", "refresh_token", refresh,
                "expires_in", ACCESS_TTL_MS / 1000, "scope", "read write");
    }

    static String bearer(String header) {
        return header == null ? "" : header.replaceFirst("(?i)^\\s*bearer\\s+", "").trim();
    }

    Account tokenUser(String header) {
        Token t = accessTokens.get(bearer(header));
        return t == null || t.expires < System.currentTimeMillis() || !t.account.usable() ? null : t.account;
    }

    // ---- HTTP ----

    /** The registered path that takes this request path: the same one, else the longest "/"-ended prefix. */
    private String find(String path) {
        if (handlers.containsKey(path)) return path;
        String best = null;
        for (String p : handlers.keySet()) {
            if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        }
        return best;
    }

    private void serve(HttpExchange ex) {
        int code = 200;
        Object out;
        try {
            Req r = new Req(this, ex);
            synchronized (this) {
                String found = find(r.path);
                if (found == null) {
                    code = 404;
                    out = map("error", "not_found", "error_description", "No endpoint /" + r.path);
                } else {
                    try {
                        r.rest = r.path.substring(found.length());
                        out = handlers.get(found).handle(r);
                    } catch (InvalidToken e) {
                        code = 401;
                        out = map("error", INVALID_TOKEN, "error_description", "Invalid access token");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = reply(ERROR, String.valueOf(e.getMessage()));
        }
        try {
            byte[] body = out instanceof byte[] ? (byte[]) out
                    : (out instanceof String ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** One request: its path, parameters, body and caller. */
    public static final class Req {
        public final String method, path;
        public String rest = "";
        public final byte[] body;
        private final StandInServer server;
        private final HttpExchange exchange;
        private final Map<String, String> params = new HashMap<>();
        private final Map<String, byte[]> files = new HashMap<>();
        private JsonObject json;

        Req(StandInServer server, HttpExchange ex) throws Exception {
            this.server = server;
            this.exchange = ex;
            method = ex.getRequestMethod();
            // A path the app joins as BASE_URL + "/x/y" starts with "//", which the URI takes as "//authority/path".
            String authority = ex.getRequestURI().getAuthority();
            path = ((authority == null ? "" : authority) + ex.getRequestURI().getPath()).replaceFirst("^/+", "");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(bytes);
            }
            body = bytes.toByteArray();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.startsWith("multipart/")) {
                parseMultipart(type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (text.startsWith("{")) {
                json = JsonParser.parseString(text).getAsJsonObject();
            } else {
                parseForm(text);
            }
            parseForm(ex.getRequestURI().getRawQuery());
        }

        private void parseForm(String text) throws Exception {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                params.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }

        private void parseMultipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4).replaceFirst("\r\n$", "");
                String name = head.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        /** A field of the query, the multipart form, the JSON body or the url-encoded form, as text. */
        public String param(String name) {
            String v = params.get(name);
            return v != null ? v : text(json, name);
        }

        /** The JSON body (an empty object when the body was not JSON). */
        public JsonObject json() {
            return json == null ? new JsonObject() : json;
        }

        public byte[] file(String name) {
            return files.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String token() {
            return bearer(header("Authorization"));
        }

        public Account userOrNull() {
            return server.tokenUser(header("Authorization"));
        }

        public Account user() {
            Account a = userOrNull();
            if (a == null) throw new InvalidToken();
            return a;
        }
    }

    private static JsonObject loadSeed() throws Exception {
        File file = new File("stubs/server/seed.json");
        try (InputStream in = file.isFile() ? new FileInputStream(file) : StandInServer.class.getResourceAsStream("seed.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
