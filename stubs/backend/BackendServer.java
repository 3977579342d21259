/*
 * Routes each loopback request by its path prefix. Answers under /api/vod/ are wrapped in a
 * code/reason/response envelope, /api/ and /media-api/recommendations answers are bare JSON, and
 * /images/ and /files/ get generated bytes. Each request is served while holding the server
 * instance's lock. A Refusal comes back as JSON carrying its own status, and any other runtime
 * exception comes back as a 500.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the service's HTTP server (the app's {@code api_url}, the VOD API and the
 * recommendations service), on this machine's loopback at port 18080. It serves the data of
 * {@code backend.json} (beside this file) and keeps its state in memory: accounts, session keys,
 * location, recordings, carts and orders. Checkout leaves packs unpaid; only a test's own call to
 * {@link #markPaid} pays one.
 *
 * <p>Start it with {@link #start()} (idempotent). Under Robolectric a test's classes live in a
 * sandbox class loader; the calls are handed to the copy of this class in the system class
 * loader, so every sandbox of the JVM talks to one server and one state.
 */
public final class BackendServer {
    public static final int PORT = 18080;

    private static final int STATUS_QUEUED = 0;
    private static final int STATUS_RECORDING = 2;
    private static final int STATUS_RECORDED = 3;

    private static BackendServer sServer;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final JsonNode mData;
    private final HttpServer mHttp;
    private final Random mRandom = new Random();
    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    /** Session key → e-mail of the logged-in account, or "" when nobody is logged in. */
    private final Map<String, String> mSessions = new HashMap<String, String>();
    private final Map<Integer, Recording> mRecordings = new LinkedHashMap<Integer, Recording>();
    private final Map<Integer, Order> mOrders = new LinkedHashMap<Integer, Order>();
    private final List<String> mReminders = new ArrayList<String>();
    private final List<String> mBrokenReports = new ArrayList<String>();
    private int mNextId = 1;

    /** One account of the service. */
    private static final class Account {
        String email;
        String password;
        String facebookToken;
        boolean located;
        String country;
        String city;
        final Set<Integer> paid = new LinkedHashSet<Integer>();
        final Set<Integer> cart = new LinkedHashSet<Integer>();
    }

    /** One booked recording. */
    private static final class Recording {
        int id;
        String email;
        int channelId;
        String title;
        long start;
        long end;
    }

    /** One checkout of a cart; unpaid. */
    private static final class Order {
        String email;
        Set<Integer> packs;
    }

    /**
     * Starts the server once per JVM; later calls do nothing.
     */
    public static void start() {
        if (!delegate("start")) {
            startHere();
        }
    }

    /**
     * Test hook: pays the pack for the account, as a completed payment would.
     */
    public static void markPaid(String email, int packId) {
        if (!delegate("markPaid", email, packId)) {
            synchronized (BackendServer.class) {
                startHere();
                sServer.mAccounts.get(email).paid.add(packId);
            }
        }
    }

    /**
     * Test hook: forgets every session key, as the service does when sessions time out.
     */
    public static void expireSessions() {
        if (!delegate("expireSessions")) {
            synchronized (BackendServer.class) {
                startHere();
                sServer.mSessions.clear();
            }
        }
    }

    /**
     * Test hook: sets the server's config of a video ad provider ("google_ima", "smartclip",
     * "brightroll"); "" turns it off.
     */
    public static void setAdConfig(String provider, String config) {
        if (!delegate("setAdConfig", provider, config)) {
            synchronized (BackendServer.class) {
                startHere();
                synchronized (sServer) {
                    ((ObjectNode) sServer.mData.get("ads")).put(provider, config);
                }
            }
        }
    }

    /**
     * Test hook: the broken-channel reports received, each "&lt;channel&gt; &lt;quality&gt; &lt;url&gt;".
     */
    @SuppressWarnings("unchecked")
    public static List<String> brokenReports() {
        if (!isSystemCopy()) {
            return (List<String>) systemCopy("brokenReports");
        }
        synchronized (BackendServer.class) {
            startHere();
            synchronized (sServer) {
                return new ArrayList<String>(sServer.mBrokenReports);
            }
        }
    }

    /**
     * Test hook: the titles of the account's recordings.
     */
    @SuppressWarnings("unchecked")
    public static List<String> recordingTitles(String email) {
        if (!isSystemCopy()) {
            return (List<String>) systemCopy("recordingTitles", email);
        }
        synchronized (BackendServer.class) {
            startHere();
            synchronized (sServer) {
                List<String> titles = new ArrayList<String>();
                for (Recording recording : sServer.mRecordings.values()) {
                    if (recording.email.equals(email)) {
                        titles.add(recording.title);
                    }
                }
                return titles;
            }
        }
    }

    private static boolean isSystemCopy() {
        return BackendServer.class.getClassLoader() == ClassLoader.getSystemClassLoader();
    }

    /**
     * Runs the named static method on the system class loader's copy of this class and returns
     * its result.
     */
    private static Object systemCopy(String method, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        try {
            return ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName())
                    .getMethod(method, types).invoke(null, args);
        }
        catch (Exception e) {
            throw new IllegalStateException("backend stand-in: " + method, e);
        }
    }

    /**
     * Runs the named static method on the system class loader's copy of this class, when this
     * copy is another one.
     *
     * @return false when this copy is the one to run it
     */
    private static boolean delegate(String method, Object... args) {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (BackendServer.class.getClassLoader() == system) {
            return false;
        }
        Class<?> copy;
        try {
            copy = system.loadClass(BackendServer.class.getName());
        }
        catch (ClassNotFoundException e) {
            return false;
        }
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        try {
            copy.getMethod(method, types).invoke(null, args);
        }
        catch (Exception e) {
            throw new IllegalStateException("backend stand-in: " + method, e);
        }
        return true;
    }

    private static synchronized void startHere() {
        if (sServer == null) {
            try {
                sServer = new BackendServer();
            }
            catch (IOException e) {
                throw new IllegalStateException("backend stand-in: cannot start on port " + PORT, e);
            }
        }
    }

    private BackendServer() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("backend.json");
        try {
            mData = mMapper.readTree(in);
        }
        finally {
            in.close();
        }
        for (JsonNode user : mData.get("users")) {
            Account account = new Account();
            account.email = user.path("email").asText();
            account.password = user.path("password").asText(null);
            account.facebookToken = user.path("facebook_token").asText(null);
            account.located = user.path("located").asBoolean();
            for (JsonNode pack : user.path("paid")) {
                account.paid.add(pack.asInt());
            }
            mAccounts.put(account.email, account);
        }
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (BackendServer.this) {
                    serve(exchange);
                }
            }
        });
        mHttp.start();
    }

    // ---- HTTP ----

    /** An answer other than 200: its status and reason. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = readParams(exchange);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/api/vod/")) {
                checkApp(params);
                if (params.containsKey("session_key")) {
                    session(params);
                }
                ObjectNode envelope = mMapper.createObjectNode();
                envelope.put("code", 200);
                envelope.put("reason", "OK");
                envelope.set("response", vod(path.substring("/api/vod/".length()), params, base));
                send(exchange, 200, "application/json", mMapper.writeValueAsBytes(envelope));
            }
            else if (path.startsWith("/api/")) {
                send(exchange, 200, "application/json",
                        mMapper.writeValueAsBytes(api(path.substring("/api/".length()), params, base)));
            }
            else if (path.startsWith("/media-api/recommendations")) {
                send(exchange, 200, "application/json",
                        mMapper.writeValueAsBytes(recommendations(path.substring("/media-api/recommendations".length()), base)));
            }
            else if (path.equals("/checkout")) {
                String order = params.get("order");
                String page = "<html><body><h1>Order " + order + "</h1><p>"
                        + (order != null && mOrders.containsKey(toInt(order)) ? "Payment not received." : "Unknown order.")
                        + "</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
            }
            else if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", placeholder(path));
            }
            else if (path.startsWith("/files/")) {
                send(exchange, 200, "video/mp4", new byte[4096]);
            }
            else {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><h1>CalveZoTV</h1></body></html>".getBytes("UTF-8"));
            }
        }
        catch (Refusal refusal) {
            ObjectNode error = mMapper.createObjectNode();
            error.put("code", refusal.code);
            error.put("reason", refusal.getMessage());
            send(exchange, refusal.code, "application/json", mMapper.writeValueAsBytes(error));
        }
        catch (RuntimeException e) {
            ObjectNode error = mMapper.createObjectNode();
            error.put("code", 500);
            error.put("reason", String.valueOf(e));
            send(exchange, 500, "application/json", mMapper.writeValueAsBytes(error));
        }
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        addParams(params, body.toString("UTF-8"));
        return params;
    }

    private static void addParams(Map<String, String> params, String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static int toInt(String value) throws Refusal {
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + value);
        }
    }

    private static long toLong(String value) throws Refusal {
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + value);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- the app's API ----

    private void checkApp(Map<String, String> params) throws Refusal {
        JsonNode app = mData.get("app");
        if (!app.get("id").asText().equals(params.get("app_id"))
                || !app.get("secret").asText().equals(params.get("app_secret"))) {
            throw new Refusal(403, "Unknown application");
        }
    }

    /**
     * The session's key, checked: 410 when the server does not know it.
     */
    private String session(Map<String, String> params) throws Refusal {
        String key = params.get("session_key");
        if (key == null || !mSessions.containsKey(key)) {
            throw new Refusal(410, "Session expired");
        }
        return key;
    }

    private Account account(String session) throws Refusal {
        Account account = mAccounts.get(mSessions.get(session));
        if (account == null) {
            throw new Refusal(401, "Please log in first");
        }
        return account;
    }

    private JsonNode api(String method, Map<String, String> params, String base) throws Refusal {
        ObjectNode answer = mMapper.createObjectNode();
        if (method.equals("init")) {
            checkApp(params);
            String key = Long.toHexString(mRandom.nextLong()) + Integer.toHexString(mNextId++);
            mSessions.put(key, "");
            answer.put("session_key", key);
            answer.put("server_time", now());
            answer.put("base_url", base);
            answer.put("affiliate_id", mData.get("affiliate_id").asText());
            for (String name : new String[] {"settings", "share", "featured_group", "ads", "google_tracker"}) {
                answer.set(name, mData.get(name));
            }
            return answer;
        }
        String session = session(params);
        if (method.equals("login")) {
            Account account = mAccounts.get(params.get("email"));
            if (account == null || account.password == null || !account.password.equals(params.get("password"))) {
                throw new Refusal(401, "Wrong e-mail or password");
            }
            return logIn(session, account);
        }
        if (method.equals("facebook_login")) {
            for (Account account : mAccounts.values()) {
                if (account.facebookToken != null && account.facebookToken.equals(params.get("token"))) {
                    return logIn(session, account);
                }
            }
            throw new Refusal(401, "Unknown Facebook account");
        }
        if (method.equals("register")) {
            String email = params.get("email");
            String password = params.get("password");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Refusal(400, "Not a valid e-mail address");
            }
            if (password == null || password.length() < 6) {
                throw new Refusal(400, "The password needs at least 6 characters");
            }
            if (mAccounts.containsKey(email)) {
                throw new Refusal(409, "This e-mail is already registered");
            }
            Account account = new Account();
            account.email = email;
            account.password = password;
            mAccounts.put(email, account);
            return logIn(session, account);
        }
        if (method.equals("remind")) {
            if (!mAccounts.containsKey(params.get("email"))) {
                throw new Refusal(404, "No account with this e-mail");
            }
            mReminders.add(params.get("email"));
            answer.put("sent", true);
            return answer;
        }
        if (method.equals("logout")) {
            mSessions.put(session, "");
            return answer;
        }
        if (method.equals("channels")) {
            answer.set("groups", mData.get("groups"));
            ArrayNode channels = answer.putArray("channels");
            for (JsonNode channel : mData.get("channels")) {
                channels.add(channel(channel, base));
            }
            return answer;
        }
        if (method.equals("channel_info")) {
            return channelInfo(findChannel(params.get("id")), session, base);
        }
        if (method.equals("broken_channel")) {
            findChannel(params.get("id"));
            mBrokenReports.add(params.get("id") + " " + params.get("quality") + " " + params.get("url"));
            answer.put("reported", true);
            return answer;
        }
        if (method.equals("tvguide")) {
            answer.set("items", guide(findChannel(params.get("id")), base));
            return answer;
        }
        if (method.equals("subscriptions")) {
            return subscriptions(mAccounts.get(mSessions.get(session)));
        }
        Account account = account(session);
        if (method.equals("location")) {
            String country = params.get("country");
            String city = params.get("city");
            if (country == null || !country.matches("[A-Za-z]{2}") || city == null || city.trim().isEmpty()) {
                throw new Refusal(400, "Unknown place");
            }
            account.country = country.toUpperCase();
            account.city = city;
            account.located = true;
            return answer;
        }
        if (method.equals("record")) {
            JsonNode channel = findChannel(params.get("channel_id"));
            long start = toLong(params.get("start"));
            for (JsonNode item : guide(channel, base)) {
                if (item.get("programme").asText().equals(params.get("programme")) && item.get("start").asLong() == start) {
                    if (item.get("end").asLong() <= now()) {
                        throw new Refusal(400, "This programme is over");
                    }
                    answer.put("id", book(account, channel.get("id").asInt(), item.get("name").asText(), start,
                            item.get("end").asLong()));
                    return answer;
                }
            }
            throw new Refusal(404, "No such programme");
        }
        if (method.equals("record_request")) {
            for (JsonNode channel : mData.get("channels")) {
                if (channel.path("record_slot").asText().equals(params.get("slot"))) {
                    long length = toLong(params.get("stop")) - toLong(params.get("start"));
                    if (length < channel.path("min_record_time").asLong()) {
                        throw new Refusal(400, "The recording is too short");
                    }
                    String title = params.get("title");
                    answer.put("id", book(account, channel.get("id").asInt(),
                            title != null && !title.isEmpty() ? title : channel.get("title").asText(),
                            now() - length, now()));
                    return answer;
                }
            }
            throw new Refusal(404, "Unknown record slot");
        }
        if (method.equals("recordings")) {
            ArrayNode list = answer.putArray("recordings");
            for (Recording recording : mRecordings.values()) {
                if (recording.email.equals(account.email)) {
                    list.add(recording(recording, base));
                }
            }
            return answer;
        }
        if (method.equals("recording_delete")) {
            Recording recording = mRecordings.get(toInt(params.get("id")));
            if (recording == null || !recording.email.equals(account.email)) {
                throw new Refusal(404, "No such recording");
            }
            mRecordings.remove(recording.id);
            answer.put("deleted", true);
            return answer;
        }
        if (method.equals("cart_add") || method.equals("cart_remove")) {
            int pack = findPack(toInt(params.get("id"))).get("id").asInt();
            if (method.equals("cart_add")) {
                if (account.paid.contains(pack)) {
                    throw new Refusal(409, "Already subscribed");
                }
                account.cart.add(pack);
            }
            else {
                account.cart.remove(pack);
            }
            putIds(answer.putArray("cart"), account.cart);
            return answer;
        }
        if (method.equals("checkout")) {
            if (account.cart.isEmpty()) {
                throw new Refusal(400, "The cart is empty");
            }
            Order order = new Order();
            order.email = account.email;
            order.packs = new LinkedHashSet<Integer>(account.cart);
            int id = mNextId++;
            mOrders.put(id, order);
            account.cart.clear();
            answer.put("order", id);
            answer.put("paid", false);
            answer.put("url", base + "/checkout?order=" + id);
            return answer;
        }
        throw new Refusal(404, "Unknown method " + method);
    }

    private ObjectNode logIn(String session, Account account) {
        mSessions.put(session, account.email);
        ObjectNode answer = mMapper.createObjectNode();
        ObjectNode user = answer.putObject("user");
        user.put("email", account.email);
        user.put("located", account.located);
        user.set("subscriptions", paidPacks(account));
        return answer;
    }

    private ArrayNode paidPacks(Account account) {
        ArrayNode list = mMapper.createArrayNode();
        for (JsonNode pack : mData.get("packs")) {
            if (account != null && account.paid.contains(pack.get("id").asInt())) {
                ObjectNode paid = list.addObject();
                paid.put("id", pack.get("id").asInt());
                paid.put("type", pack.get("type").asText());
            }
        }
        return list;
    }

    private static void putIds(ArrayNode list, Set<Integer> ids) {
        for (Integer id : ids) {
            list.add(id);
        }
    }

    private ObjectNode subscriptions(Account account) {
        ObjectNode answer = mMapper.createObjectNode();
        ArrayNode list = answer.putArray("subscriptions");
        for (JsonNode pack : mData.get("packs")) {
            ObjectNode item = list.addObject();
            Iterator<Map.Entry<String, JsonNode>> fields = pack.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                item.set(field.getKey(), field.getValue());
            }
            item.put("state", true);
            item.put("visibility", true);
        }
        answer.set("user_subscriptions", paidPacks(account));
        ArrayNode cart = answer.putArray("cart");
        if (account != null) {
            putIds(cart, account.cart);
        }
        return answer;
    }

    private JsonNode findPack(int id) throws Refusal {
        for (JsonNode pack : mData.get("packs")) {
            if (pack.get("id").asInt() == id) {
                return pack;
            }
        }
        throw new Refusal(404, "No such subscription");
    }

    private int book(Account account, int channelId, String title, long start, long end) throws Refusal {
        int space = mData.get("recording_space").asInt();
        for (JsonNode pack : mData.get("packs")) {
            if (account.paid.contains(pack.get("id").asInt())) {
                space += pack.path("recording_space").asInt();
            }
        }
        int used = 0;
        for (Recording recording : mRecordings.values()) {
            if (recording.email.equals(account.email)) {
                used++;
            }
        }
        if (used >= space) {
            throw new Refusal(402, "No space left for recordings");
        }
        Recording recording = new Recording();
        recording.id = mNextId++;
        recording.email = account.email;
        recording.channelId = channelId;
        recording.title = title;
        recording.start = start;
        recording.end = end;
        mRecordings.put(recording.id, recording);
        return recording.id;
    }

    private ObjectNode recording(Recording recording, String base) {
        ObjectNode item = mMapper.createObjectNode();
        item.put("id", recording.id);
        item.put("channel_id", recording.channelId);
        item.put("title", recording.title);
        item.put("start", recording.start);
        item.put("duration", ((recording.end - recording.start) / 60) + " min");
        long now = now();
        item.put("status_code", now < recording.start ? STATUS_QUEUED : now < recording.end ? STATUS_RECORDING : STATUS_RECORDED);
        item.put("stream_url", base + "/files/rec-" + recording.id + ".mp4");
        item.put("download_url", base + "/files/rec-" + recording.id + ".mp4");
        return item;
    }

    // ---- channels and guide ----

    private JsonNode findChannel(String id) throws Refusal {
        int wanted = toInt(id);
        for (JsonNode channel : mData.get("channels")) {
            if (channel.get("id").asInt() == wanted) {
                return channel;
            }
        }
        throw new Refusal(404, "No such channel");
    }

    private ObjectNode channel(JsonNode channel, String base) {
        ObjectNode item = mMapper.createObjectNode();
        for (String name : new String[] {"id", "content_rating", "group", "title", "alias", "type", "url", "vod_library_url"}) {
            if (channel.has(name)) {
                item.set(name, channel.get(name));
            }
        }
        item.put("adult", false);
        item.put("has_tvguide", channel.path("has_tvguide").asBoolean());
        item.put("free", channel.path("free").asBoolean());
        item.put("free_sd", false);
        item.put("upnp", true);
        String alias = channel.get("alias").asText();
        item.put("logo", base + "/images/" + alias + "-logo.png");
        item.put("logo_big", base + "/images/" + alias + "-logo-big.png");
        item.put("logo_extra_big", base + "/images/" + alias + "-logo-extra-big.png");
        return item;
    }

    private ObjectNode channelInfo(JsonNode channel, String session, String base) {
        ObjectNode info = mMapper.createObjectNode();
        String alias = channel.get("alias").asText();
        Account account = mAccounts.get(mSessions.get(session));
        boolean subscribed = account != null && !account.paid.isEmpty();
        long timeout = subscribed ? 0 : channel.path("watch_timeout").asLong();
        info.put("id", channel.get("id").asInt());
        info.put("description", channel.path("description").asText());
        ObjectNode high = info.putObject("stream_high");
        high.put("url", base + "/streams/" + alias + "/high.m3u8?quality=high");
        high.put("watch_timeout", -1);
        ObjectNode low = info.putObject("stream_low");
        low.put("url", base + "/streams/" + alias + "/low.m3u8?quality=low");
        low.put("watch_timeout", -1);
        info.put("watch_timeout", timeout);
        info.put("has_tvguide", channel.path("has_tvguide").asBoolean());
        info.put("interactive", false);
        info.put("start_timeout", 0);
        info.put("recordable", channel.has("record_slot"));
        if (channel.has("record_slot")) {
            info.put("record_slot", channel.get("record_slot").asText());
            info.put("min_record_time", channel.get("min_record_time").asLong());
        }
        if (channel.path("has_tvguide").asBoolean()) {
            info.set("tvguide", guide(channel, base));
        }
        return info;
    }

    /**
     * The channel's programmes, repeated in turn from the start of the current day (UTC) until a
     * day from now. A programme's id is "&lt;channel&gt;-&lt;start&gt;".
     */
    private ArrayNode guide(JsonNode channel, String base) {
        ArrayNode items = mMapper.createArrayNode();
        JsonNode programmes = channel.path("programmes");
        if (programmes.size() == 0) {
            return items;
        }
        long now = now();
        long start = now - now % 86400;
        for (int i = 0; start < now + 86400; i++) {
            JsonNode programme = programmes.get(i % programmes.size());
            long minutes = programme.get("minutes").asLong();
            ObjectNode item = items.addObject();
            item.put("programme", channel.get("id").asInt() + "-" + start);
            item.put("channel_id", channel.get("id").asInt());
            item.put("start", start);
            item.put("end", start + minutes * 60);
            item.put("duration", minutes + " min");
            item.put("name", programme.get("name").asText());
            item.put("description", programme.get("description").asText());
            item.put("allow_dvr", channel.has("record_slot"));
            ArrayNode images = item.putArray("images");
            for (int width : new int[] {120, 320}) {
                ObjectNode image = images.addObject();
                image.put("url", base + "/images/" + channel.get("alias").asText() + "-" + (i % programmes.size())
                        + "-" + width + ".png");
                image.put("width", width);
            }
            start += minutes * 60;
        }
        return items;
    }

    // ---- VOD ----

    private JsonNode vod(String method, Map<String, String> params, String base) throws Refusal {
        if (method.equals("genres")) {
            ArrayNode list = mMapper.createArrayNode();
            for (JsonNode genre : mData.get("genres")) {
                list.add(genre(genre.get("id").asInt(), base));
            }
            return list;
        }
        if (method.equals("search")) {
            return search(params, base);
        }
        if (method.equals("movie")) {
            int id = toInt(params.get("id"));
            boolean movies = paidPacks(mAccounts.get(mSessions.get(params.get("session_key"))))
                    .findValuesAsText("type").contains("vod");
            for (ObjectNode item : vodItems(base)) {
                if (item.get("id").asInt() == id) {
                    if (item.get("type_id").asInt() == 0) {
                        ObjectNode streams = item.putObject("streams");
                        for (String quality : new String[] {"low", "high"}) {
                            ObjectNode stream = streams.putObject(quality);
                            stream.put("url", base + "/vod/" + id + "/" + quality + ".mp4");
                            stream.put("quality", quality);
                            stream.put("is_free", quality.equals("low"));
                            if (quality.equals("low") && !movies) {
                                stream.put("watch-timeout", mData.get("movie_watch_timeout").asLong());
                            }
                        }
                    }
                    return item;
                }
            }
            throw new Refusal(404, "No such movie");
        }
        throw new Refusal(404, "Unknown method " + method);
    }

    private ObjectNode genre(int id, String base) {
        for (JsonNode genre : mData.get("genres")) {
            if (genre.get("id").asInt() == id) {
                ObjectNode item = ((ObjectNode) genre).deepCopy();
                ObjectNode logo = item.putArray("images").addObject();
                logo.put("width", 100);
                logo.put("height", 100);
                logo.put("url", base + "/images/genre-" + genre.get("slug").asText() + ".png");
                logo.put("type", "logo");
                return item;
            }
        }
        return null;
    }

    /**
     * Movies, then each series followed by its episodes, as VOD items.
     */
    private List<ObjectNode> vodItems(String base) {
        List<ObjectNode> items = new ArrayList<ObjectNode>();
        for (JsonNode movie : mData.get("movies")) {
            items.add(vodItem(movie, 0, 0, movie.path("genres"), base));
        }
        for (JsonNode series : mData.get("series")) {
            ObjectNode item = vodItem(series, 1, 0, series.path("genres"), base);
            ArrayNode episodes = item.putArray("episodes");
            for (JsonNode episode : series.get("episodes")) {
                episodes.add(episode.get("id").asInt());
            }
            item.put("episodes_count", episodes.size());
            item.put("series_number", series.path("series_number").asInt());
            items.add(item);
            for (JsonNode episode : series.get("episodes")) {
                ObjectNode entry = vodItem(episode, 0, series.get("id").asInt(), series.path("genres"), base);
                entry.put("episode_number", episode.path("episode_number").asInt());
                items.add(entry);
            }
        }
        return items;
    }

    private ObjectNode vodItem(JsonNode data, int type, int parentId, JsonNode genreIds, String base) {
        ObjectNode item = mMapper.createObjectNode();
        int id = data.get("id").asInt();
        item.put("type_id", type);
        item.put("id", id);
        item.put("title", data.get("title").asText());
        item.put("description", data.get("description").asText());
        item.put("slug", data.get("title").asText().toLowerCase().replace(' ', '-'));
        item.put("featured", data.path("featured").asBoolean());
        ArrayNode genres = item.putArray("genres");
        for (JsonNode genreId : genreIds) {
            genres.add(genre(genreId.asInt(), base));
        }
        item.put("parent_id", parentId);
        item.put("episode_number", 0);
        ObjectNode poster = item.putObject("poster");
        poster.put("image_id", id * 10);
        poster.put("width", 300);
        poster.put("height", 450);
        poster.put("url", base + "/images/vod-" + id + ".png");
        poster.put("type", "front");
        ObjectNode thumbs = poster.putObject("thumbs");
        for (int height : new int[] {220, 120}) {
            ObjectNode thumb = thumbs.putObject("thumb-" + height + "p");
            thumb.put("image_id", id * 10 + height);
            thumb.put("width", height * 2 / 3);
            thumb.put("height", height);
            thumb.put("url", base + "/images/vod-" + id + "-" + height + ".png");
            thumb.put("type", "thumb-" + height + "p");
        }
        return item;
    }

    private ArrayNode search(Map<String, String> params, String base) throws Refusal {
        String term = params.get("term");
        String genre = params.get("genre");
        String contentType = params.get("content_type");
        int parentId = params.containsKey("parent_id") ? toInt(params.get("parent_id")) : -1;
        int from = params.containsKey("start_index") ? toInt(params.get("start_index")) : 0;
        int max = params.containsKey("max_results") ? toInt(params.get("max_results")) : 30;
        ArrayNode result = mMapper.createArrayNode();
        int index = 0;
        for (ObjectNode item : vodItems(base)) {
            boolean episode = item.get("parent_id").asInt() > 0;
            boolean series = item.get("type_id").asInt() == 1;
            if ((term != null && !item.get("title").asText().toLowerCase().contains(term.toLowerCase()))
                    || (parentId >= 0 && item.get("parent_id").asInt() != parentId)
                    || ("1".equals(params.get("noepisode")) && episode)
                    || ("1".equals(params.get("is_featured")) && !item.get("featured").asBoolean())
                    || ("movies".equals(contentType) && series)
                    || ("series".equals(contentType) && !series)
                    || (genre != null && !hasGenre(item, genre))) {
                continue;
            }
            if (index++ >= from && result.size() < max) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean hasGenre(JsonNode item, String slug) {
        for (JsonNode genre : item.get("genres")) {
            if (slug.equals(genre.path("slug").asText())) {
                return true;
            }
        }
        return false;
    }

    // ---- recommendations ----

    /**
     * "" for the general list; "/channel/&lt;id&gt;" for the other channels of the same group (all
     * other channels when the group has none).
     */
    private ArrayNode recommendations(String path, String base) throws Refusal {
        ArrayNode list = mMapper.createArrayNode();
        String[] parts = path.split("/");
        String group = null;
        int skip = -1;
        if (parts.length == 3 && parts[1].equalsIgnoreCase("channel")) {
            JsonNode channel = findChannel(parts[2]);
            group = channel.get("group").asText();
            skip = channel.get("id").asInt();
        }
        for (JsonNode channel : mData.get("channels")) {
            int id = channel.get("id").asInt();
            if (id == skip || (group != null && !group.equals(channel.get("group").asText()))
                    || !"live".equals(channel.get("type").asText())) {
                continue;
            }
            addRecommendation(list, channel, base);
        }
        if (list.size() == 0 && group != null) {
            for (JsonNode channel : mData.get("channels")) {
                if (channel.get("id").asInt() != skip && "live".equals(channel.get("type").asText())) {
                    addRecommendation(list, channel, base);
                }
            }
        }
        return list;
    }

    private void addRecommendation(ArrayNode list, JsonNode channel, String base) {
        int id = channel.get("id").asInt();
        ObjectNode item = list.addObject();
        item.put("id", Integer.toString(id));
        item.put("title", channel.get("title").asText());
        item.put("description", channel.path("description").asText());
        ObjectNode image = item.putArray("images").addObject();
        image.put("url", base + "/images/" + channel.get("alias").asText() + "-logo-big.png");
        image.put("width", 200);
        image.put("height", 200);
        item.put("type", "channel");
        item.put("web_url", base + "/channel/" + id);
        item.put("app_url", "calvezo://channel/" + id);
    }

    /**
     * A small solid PNG whose colour follows the requested name.
     */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
