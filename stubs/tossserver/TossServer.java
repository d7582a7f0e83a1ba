/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the app's API
 * server (/linetoss/toss/*, /member/*), its file storage (/r/toss/c/*), the login server (NeoId,
 * /neoid/*), Google's geocoding and static map web services (/maps/api/*), the install
 * tracker (/install, /track, /event, /purchase) and the terms, privacy and help pages (/web/*).
 * One JDK HTTP server on loopback (default http://localhost:18080), all state in memory; every
 * answer is computed from what was sent to it.
 * Run it alone with main, or start it in-process from a test with start(0).
 */
package tossserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TossServer {

    public static final int DEFAULT_PORT = 18080;

    /** The upload limit for videos that service_info reports, in MB. */
    static final long VIDEO_MAX_SIZE_MB = 500L;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final String baseUrl;
    final String signingKey;

    // Everything below is guarded by this server's monitor.
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, User> usersByAccessToken = new HashMap<String, User>();
    /** Messenger token -> {mid, display name}, the messenger's profile service. */
    final Map<String, String[]> messengerAccounts = new HashMap<String, String[]>();
    final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
    final Map<String, Blob> blobsByPath = new HashMap<String, Blob>();
    final Map<String, Blob> blobsByOid = new HashMap<String, Blob>();
    private final List<String> trackedRequests = new ArrayList<String>();
    private long[] maintenanceWindow;
    private String[] maintenanceTexts;
    private long uploadBreak = -1;
    private long nextUserNo = 1;
    private long nextShareId = 1;

    private TossServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "toss-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        httpServer.setExecutor(executor);
        baseUrl = "http://localhost:" + httpServer.getAddress().getPort();
        signingKey = Base64.getUrlEncoder().encodeToString(randomBytes(20));

        ApiHandler api = new ApiHandler(this);
        httpServer.createContext("/linetoss/toss/", api);
        httpServer.createContext("/member/", api);
        httpServer.createContext("/share", api);
        httpServer.createContext("/s/", api);
        httpServer.createContext("/r/toss/c/", new StorageHandler(this));
        httpServer.createContext("/neoid/", new LoginHandler(this));
        MapsHandler maps = new MapsHandler(this, MapsHandler.loadPlaces());
        httpServer.createContext("/maps/api/geocode/json", maps);
        httpServer.createContext("/maps/api/staticmap", maps);
        HttpHandler tracker = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                synchronized (TossServer.this) {
                    trackedRequests.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
                }
                sendBytes(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            }
        };
        for (String path : Arrays.asList("/install", "/track", "/event", "/purchase")) {
            httpServer.createContext(path, tracker);
        }
        httpServer.createContext("/web/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String page = exchange.getRequestURI().getPath().substring("/web/".length());
                String title = page.equals("terms") ? "Terms of Use" : page.equals("privacy") ? "Privacy Policy"
                        : page.equals("help") ? "Help (" + first(params(exchange), "lang") + ")" : null;
                String html = title == null ? "" : "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1></body></html>";
                sendBytes(exchange, title == null ? 404 : 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            }
        });
        httpServer.start();
    }

    /**
     * Starts a server on the loopback interface; port 0 picks a free port.
     */
    public static TossServer start(int port) throws IOException {
        return new TossServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("tossserver.port", DEFAULT_PORT);
        final TossServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("TossServer listening at " + server.getBaseUrl());
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    /**
     * The address the app uses for every part: API, files, web, CDN, login, maps and tracker.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    //======================================================================================================
    // For tests and the start: act as other users, set a maintenance window, break an upload, read what was stored
    //======================================================================================================

    /**
     * Makes a registered user and returns an access token for it. With a mid the user is also the
     * messenger account with that mid, so shares to "mid@line" reach it.
     */
    public synchronized String createUser(String nickName, String mid) {
        User user = newUser(nickName);
        if (mid != null) {
            user.snsCd = "line";
            user.snsId = mid;
        }
        return issueAccessToken(user);
    }

    public synchronized String getUserId(String accessToken) {
        User user = usersByAccessToken.get(accessToken);
        return user == null ? null : user.userId;
    }

    /**
     * Tells the server which messenger account a messenger access token belongs to, as the
     * messenger's profile service would; a login with that token then makes or finds that user.
     */
    public synchronized void addMessengerAccount(String snsToken, String mid, String displayName) {
        messengerAccounts.put(snsToken, new String[]{mid, displayName});
    }

    /**
     * Calls an endpoint as the user of the given access token: a form POST with the given
     * name/value pairs (repeat a name for an array). Returns the answer's body.
     */
    public String post(String accessToken, String path, String... nameValuePairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(encode(nameValuePairs[i])).append('=')
                    .append(encode(nameValuePairs[i + 1]));
        }
        return request(accessToken, path, "application/x-www-form-urlencoded",
                form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uploads a whole file to the storage as the user of the given access token, the way the app
     * does: fileType "image" or "video", resourcePath "albumAccessKey:/fileName".
     */
    public String upload(String accessToken, String resourcePath, String fileName, String fileType, byte[] data)
            throws IOException {
        String boundary = UUID.randomUUID().toString();
        String params = gson.toJson(mapOf("ver", "2.0", "type", fileType, "name", fileName, "isOverWrite", "true",
                "serviceKey", "toss", "resourcePath", resourcePath, "isOriginalResource", "false",
                "range", "bytes 0-" + (data.length - 1) + "/" + data.length));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"params\"\r\n\r\n" + params
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"dummy\"; filename=\"" + fileName
                + "\"\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return request(accessToken, "/r/toss/c/reqseq", "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /**
     * While now is between start and end (epoch ms), every app API call answers code 1002.
     */
    public synchronized void setMaintenance(String title, String message, long startMillis, long endMillis) {
        maintenanceTexts = new String[]{title, message};
        maintenanceWindow = new long[]{startMillis, endMillis};
    }

    public synchronized void clearMaintenance() {
        maintenanceTexts = null;
        maintenanceWindow = null;
    }

    /**
     * The next upload to the storage breaks off once this many of its bytes are stored, as a
     * dropped connection leaves it: the bytes stay, and the answer is an error.
     */
    public synchronized void breakNextUploadAfter(long bytes) {
        uploadBreak = bytes;
    }

    synchronized long takeUploadBreak() {
        long bytes = uploadBreak;
        uploadBreak = -1;
        return bytes;
    }

    /**
     * The tracker's requests in arrival order, each as path?query.
     */
    public synchronized List<String> getTrackedRequests() {
        return new ArrayList<String>(trackedRequests);
    }

    /**
     * The bytes stored so far for a resource path, or null when nothing was uploaded there.
     */
    public synchronized byte[] getStoredBytes(String resourcePath) {
        Blob blob = blobsByPath.get(resourcePath);
        return blob == null ? null : blob.bytes();
    }

    /**
     * What the server holds for a device, or null when it does not know the device.
     */
    public synchronized Map<String, String> getDevice(String deviceUniqueKey) {
        Device device = devices.get(deviceUniqueKey);
        if (device == null) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("userId", device.userId);
        result.put("deviceId", device.deviceId);
        result.put("deviceType", device.deviceType);
        result.put("appVersion", device.appVersion);
        result.put("pushMessageYn", device.pushMessageYn);
        result.put("deviceLocale", device.locale);
        result.put("deviceLanguage", device.language);
        return result;
    }

    private String request(String accessToken, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        if (accessToken != null) {
            connection.setRequestProperty("Cookie", "NEO_SES=\"" + accessToken + "\"");
        }
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] answer = in == null ? new byte[0] : readAll(in);
        connection.disconnect();
        return new String(answer, StandardCharsets.UTF_8);
    }

    //======================================================================================================
    // State shared by the handlers (callers hold this server's monitor)
    //======================================================================================================

    User newUser(String nickName) {
        User user = new User();
        user.userId = String.valueOf(100000 + nextUserNo++);
        user.nickName = nickName;
        user.profileResourcePath = "profile" + randomHex(8);
        users.put(user.userId, user);
        return user;
    }

    String issueAccessToken(User user) {
        String token = randomHex(24);
        usersByAccessToken.put(token, user);
        return token;
    }

    /**
     * The user whose access token the NEO_SES cookie carries, quoted or not.
     */
    User userFromCookie(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String trimmed = cookie.trim();
                    if (trimmed.startsWith("NEO_SES=")) {
                        String value = trimmed.substring("NEO_SES=".length()).replace("\"", "");
                        User user = usersByAccessToken.get(value);
                        if (user != null) {
                            return user;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The user of a messenger account: found by its mid when the account is known, else by the
     * messenger token it signed in with.
     */
    User findMessengerUser(String snsToken) {
        String[] account = messengerAccounts.get(snsToken);
        for (User user : users.values()) {
            if (account != null ? account[0].equals(user.snsId) : snsToken.equals(user.snsToken)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Links a messenger token to a user, with the mid and name the messenger tells for it.
     */
    void linkMessenger(User user, String snsToken) {
        String[] account = messengerAccounts.get(snsToken);
        user.snsCd = "line";
        user.snsToken = snsToken;
        if (account != null) {
            user.snsId = account[0];
            if (user.nickName == null) {
                user.nickName = account[1];
            }
        }
    }

    Album newAlbum(User owner, String name, String fileLoc, String fileDate) {
        Album album = new Album();
        album.shareId = nextShareId++;
        album.ownerId = owner.userId;
        album.shareName = name;
        album.fileLoc = fileLoc;
        album.fileDate = fileDate;
        album.accessKey = randomHex(10);
        album.urlKey = randomHex(10);
        albums.put(album.shareId, album);
        return album;
    }

    Album albumByAccessKey(String accessKey) {
        for (Album album : albums.values()) {
            if (album.accessKey.equals(accessKey)) {
                return album;
            }
        }
        return null;
    }

    Map<String, Object> maintenanceResult() {
        long now = System.currentTimeMillis();
        if (maintenanceWindow == null || now < maintenanceWindow[0] || now > maintenanceWindow[1]) {
            return null;
        }
        return mapOf("title", maintenanceTexts[0], "message", maintenanceTexts[1],
                "startYmdt", maintenanceWindow[0], "endYmdt", maintenanceWindow[1]);
    }

    /**
     * The download address of a stored file, as the app builds it from a file list item.
     */
    String fileUrl(Blob blob, String resourcePath) {
        return baseUrl + "/r/toss/c/" + blob.oid + "?serviceKey=toss&resourcePath=" + encode(resourcePath);
    }

    String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte each : randomBytes(bytes)) {
            hex.append(String.format("%02x", each & 0xff));
        }
        return hex.toString();
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    //======================================================================================================
    // HTTP helpers
    //======================================================================================================

    /**
     * Query and urlencoded form parameters together; a repeated name keeps every value in order.
     */
    static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParams(params, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, List<String>> params, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }
    }

    static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static List<String> all(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static int intParam(Map<String, List<String>> params, String name, int defaultValue) {
        try {
            return Integer.parseInt(first(params, name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static Map<String, Object> mapOf(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The envelope every app API and login answer has.
     */
    static Map<String, Object> reply(String code, String message, Object result) {
        return mapOf("code", code, "message", message, "result", result);
    }

    void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        sendBytes(exchange, status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    //======================================================================================================
    // Model
    //======================================================================================================

    static final class User {
        String userId;
        String nickName;
        /** "line" for a messenger user; snsId is its mid when the messenger told it. */
        String snsCd;
        String snsId;
        String snsToken;
        String guestIdNo;
        String guestId;
        String profileResourcePath;
        /** The profile photo, a file stored under profileResourcePath; null for none. */
        Blob profile;
    }

    static final class Device {
        String userId;
        String deviceId;
        String deviceType;
        String appVersion;
        String pushMessageYn;
        String locale;
        String language;
    }

    static final class Member {
        /** mid for "line", userId for "toss", the name or number for "contact". */
        final String userKey;
        final String userChannel;

        Member(String userKey, String userChannel) {
            this.userKey = userKey;
            this.userChannel = userChannel;
        }
    }

    static final class FileEntry {
        /** The file's access key: its resource path, "albumAccessKey:/fileName". */
        final String accessKey;
        final Blob blob;

        FileEntry(String accessKey, Blob blob) {
            this.accessKey = accessKey;
            this.blob = blob;
        }
    }

    static final class Album {
        long shareId;
        String ownerId;
        String shareName;
        String fileLoc;
        String fileDate;
        String accessKey;
        String urlKey;
        boolean cancelled;
        long cancelDate;
        final List<Member> members = new ArrayList<Member>();
        final List<FileEntry> files = new ArrayList<FileEntry>();
        /** Users who opened the album (it is no longer new to them) and who deleted it from their history. */
        final Set<String> openedBy = new HashSet<String>();
        final Set<String> hiddenFor = new HashSet<String>();

        FileEntry file(String accessKey) {
            for (FileEntry entry : files) {
                if (entry.accessKey.equals(accessKey)) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Adds the file under the access key, or points an existing entry of that key at it.
         */
        void putFile(String accessKey, Blob blob) {
            FileEntry old = file(accessKey);
            FileEntry entry = new FileEntry(accessKey, blob);
            if (old == null) {
                files.add(entry);
            } else {
                files.set(files.indexOf(old), entry);
            }
            blob.keys.add(accessKey);
        }
    }

    /**
     * Bytes stored for one upload. Appends and reads lock the blob itself, so an upload streams
     * in while other requests run.
     */
    static final class Blob {
        final String oid;
        final String resourcePath;
        final String fileName;
        final String fileType;
        final boolean original;
        final long totalSize;
        /** Every access key that may fetch these bytes: the upload path and the reshared copies. */
        final Set<String> keys = new HashSet<String>();
        private byte[] data = new byte[0];
        private int size;
        volatile boolean complete;
        int width;
        int height;
        private final Map<Integer, byte[]> scaled = new HashMap<Integer, byte[]>();

        Blob(String oid, String resourcePath, String fileName, String fileType, boolean original, long totalSize) {
            this.oid = oid;
            this.resourcePath = resourcePath;
            this.fileName = fileName;
            this.fileType = fileType;
            this.original = original;
            this.totalSize = totalSize;
            keys.add(resourcePath);
        }

        synchronized long size() {
            return size;
        }

        synchronized void truncate(long length) {
            size = (int) Math.min(size, length);
        }

        synchronized void append(byte[] bytes, int offset, int count) {
            if (size + count > data.length) {
                data = Arrays.copyOf(data, Math.max(size + count, data.length * 2));
            }
            System.arraycopy(bytes, offset, data, size, count);
            size += count;
        }

        synchronized byte[] bytes() {
            return Arrays.copyOf(data, size);
        }

        synchronized byte[] scaled(int width) {
            return scaled.get(width);
        }

        synchronized void putScaled(int width, byte[] image) {
            scaled.put(width, image);
        }
    }
}
