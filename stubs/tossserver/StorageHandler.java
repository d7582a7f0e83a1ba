/*
 * Part of the replacement server (see TossServer): stands in for the app's file storage.
 * POST /r/toss/c/reqseq takes a multipart upload: a "params" JSON part (resourcePath
 * "albumAccessKey:/fileName" or "profileResourcePath:/fileName", "range": "bytes S-E/N", name,
 * type) and then the file part with bytes S..E. The bytes are kept per resource path as they
 * arrive, a later upload resumes at S, and at N the file is complete and joins its album.
 * GET /r/toss/c/{oid}?serviceKey&resourcePath serves it (honouring "Range: bytes=N-"),
 * /w176 and /w352 the image scaled to that width (for a video a solid placeholder, as no video
 * is decoded), /mp4 the video, /encode_status.nhn its state.
 */
package tossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import tossserver.TossServer.Album;
import tossserver.TossServer.Blob;
import tossserver.TossServer.User;

import static tossserver.TossServer.first;
import static tossserver.TossServer.mapOf;
import static tossserver.TossServer.reply;

final class StorageHandler implements HttpHandler {

    private static final String PATH = "/r/toss/c/";
    private static final Pattern UPLOAD_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern DOWNLOAD_RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final int MAX_PART_HEADER = 64 * 1024;
    private static final Color VIDEO_PLACEHOLDER = new Color(0x4A5A6A);

    private final TossServer server;

    StorageHandler(TossServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        if (path.equals("reqseq") && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
            return;
        }
        String[] parts = path.split("/");
        String variant = parts.length > 1 ? parts[1] : "";
        String resourcePath = first(TossServer.params(exchange), "resourcePath");
        Blob blob;
        boolean allowed;
        synchronized (server) {
            blob = server.blobsByOid.get(parts[0]);
            allowed = blob != null && blob.keys.contains(resourcePath);
        }
        if (variant.equals("encode_status.nhn") && parts.length == 2) {
            if (blob == null) {
                TossServer.sendBytes(exchange, 204, "text/plain", new byte[0]);
            } else {
                server.sendJson(exchange, blob.complete ? 200 : 202, reply("0", blob.complete ? "success" : "encoding", null));
            }
        } else if (!allowed || !blob.complete || parts.length > 2) {
            TossServer.sendBytes(exchange, 404, "text/plain", new byte[0]);
        } else if (variant.isEmpty() || variant.equals("mp4")) {
            sendWithRange(exchange, blob.bytes(), contentType(blob));
        } else if (variant.equals("w176") || variant.equals("w352")) {
            byte[] image = scaled(blob, Integer.parseInt(variant.substring(1)));
            TossServer.sendBytes(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
        } else {
            TossServer.sendBytes(exchange, 404, "text/plain", new byte[0]);
        }
    }

    //======================================================================================================
    // upload
    //======================================================================================================

    private void upload(HttpExchange exchange) throws IOException {
        User user;
        synchronized (server) {
            user = server.userFromCookie(exchange);
        }
        if (user == null) {
            server.sendJson(exchange, 401, reply("2001", "authentication failed", null));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        InputStream in = new BufferedInputStream(exchange.getRequestBody());
        String boundary = at < 0 ? null : contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        if (boundary == null || !readLine(in).equals("--" + boundary)) {
            badRequest(exchange, "not a multipart body");
            return;
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        Map<String, String> params = null;
        while (true) {
            String disposition = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = line;
                }
            }
            if (disposition == null) {
                badRequest(exchange, "part without a name");
                return;
            }
            if (disposition.contains("filename=")) {
                receive(exchange, user, params, in);
                return;
            }
            byte[] value = readUntil(in, delimiter);
            if (disposition.contains("name=\"params\"")) {
                params = parseParams(value);
            }
            if (readLine(in).startsWith("--")) {
                badRequest(exchange, "no file part");
                return;
            }
        }
    }

    /**
     * Stores the file part's bytes from S on, keeping whatever arrived if the upload breaks off.
     */
    private void receive(HttpExchange exchange, User user, Map<String, String> params, InputStream in) throws IOException {
        String resourcePath = params == null ? null : params.get("resourcePath");
        Matcher range = UPLOAD_RANGE.matcher(params == null || params.get("range") == null ? "" : params.get("range"));
        int separator = resourcePath == null ? -1 : resourcePath.indexOf(":/");
        if (separator <= 0 || !range.matches()) {
            badRequest(exchange, "params need resourcePath and range");
            return;
        }
        long start = Long.parseLong(range.group(1));
        long end = Long.parseLong(range.group(2));
        long total = Long.parseLong(range.group(3));
        if (start > end || end >= total || total > Integer.MAX_VALUE) {
            badRequest(exchange, "bad range");
            return;
        }
        String prefix = resourcePath.substring(0, separator);
        Blob blob;
        synchronized (server) {
            Album album = server.albumByAccessKey(prefix);
            boolean allowed = album != null ? album.ownerId.equals(user.userId) && !album.cancelled
                    : prefix.equals(user.profileResourcePath);
            if (!allowed) {
                server.sendJson(exchange, 403, reply("3004", "not permitted share", null));
                return;
            }
            blob = server.blobsByPath.get(resourcePath);
            if (start == 0) {
                String name = params.get("name");
                blob = new Blob(server.randomHex(12), resourcePath,
                        TossServer.isEmpty(name) ? resourcePath.substring(separator + 2) : name,
                        "video".equals(params.get("type")) ? "video" : "image",
                        "true".equals(params.get("isOriginalResource")), total);
                server.blobsByPath.put(resourcePath, blob);
                server.blobsByOid.put(blob.oid, blob);
            } else if (blob == null || blob.totalSize != total || start > blob.size()) {
                server.sendJson(exchange, 416, reply("5001", "nothing stored to resume at " + start, null));
                return;
            }
        }
        blob.truncate(start);
        byte[] buffer = new byte[64 * 1024];
        long remaining = end - start + 1;
        long breakAfter = server.takeUploadBreak();
        long left = breakAfter < 0 ? 0 : Math.max(0, remaining - breakAfter);
        int count;
        while (remaining > left && (count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining - left))) != -1) {
            blob.append(buffer, 0, count);
            remaining -= count;
        }
        TossServer.readAll(in);
        if (blob.size() == total) {
            complete(blob, prefix);
        }
        server.sendJson(exchange, remaining == 0 ? 200 : 400, reply(remaining == 0 ? "0" : "1001",
                remaining == 0 ? "success" : "upload broke off", mapOf("resourcePath", resourcePath, "oid", blob.oid,
                        "fileSize", blob.size(), "isCompleted", blob.complete)));
    }

    private void complete(Blob blob, String prefix) {
        int[] size = "image".equals(blob.fileType) ? imageSize(blob.bytes()) : new int[]{0, 0};
        synchronized (server) {
            blob.width = size[0];
            blob.height = size[1];
            blob.complete = true;
            Album album = server.albumByAccessKey(prefix);
            if (album != null) {
                album.putFile(blob.resourcePath, blob);
            }
        }
    }

    private Map<String, String> parseParams(byte[] json) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            Map<?, ?> parsed = server.gson.fromJson(new String(json, StandardCharsets.UTF_8), Map.class);
            for (Map.Entry<?, ?> entry : parsed.entrySet()) {
                params.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return params;
    }

    private void badRequest(HttpExchange exchange, String message) throws IOException {
        server.sendJson(exchange, 400, reply("1001", message, null));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int previous = -1;
        int each;
        while ((each = in.read()) != -1 && line.size() < MAX_PART_HEADER) {
            if (previous == '\r' && each == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
            }
            line.write(each);
            previous = each;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The bytes before the delimiter; the delimiter itself is read and dropped.
     */
    private static byte[] readUntil(InputStream in, byte[] delimiter) throws IOException {
        byte[] value = new byte[MAX_PART_HEADER];
        int size = 0;
        int each;
        while (size < value.length && (each = in.read()) != -1) {
            value[size++] = (byte) each;
            int from = size - delimiter.length;
            if (from >= 0 && Arrays.equals(Arrays.copyOfRange(value, from, size), delimiter)) {
                return Arrays.copyOf(value, from);
            }
        }
        return Arrays.copyOf(value, size);
    }

    //======================================================================================================
    // download
    //======================================================================================================

    private static void sendWithRange(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Range");
        Matcher range = header == null ? null : DOWNLOAD_RANGE.matcher(header.trim());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.matches()) {
            TossServer.sendBytes(exchange, 200, contentType, body);
            return;
        }
        long start = Long.parseLong(range.group(1));
        long end = range.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(range.group(2)), body.length - 1);
        if (start >= body.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            TossServer.sendBytes(exchange, 416, contentType, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        TossServer.sendBytes(exchange, 206, contentType, Arrays.copyOfRange(body, (int) start, (int) end + 1));
    }

    private static String contentType(Blob blob) {
        String guessed = URLConnection.guessContentTypeFromName(blob.fileName);
        if (guessed != null) {
            return guessed;
        }
        return "video".equals(blob.fileType) ? "video/mp4" : "image/jpeg";
    }

    /**
     * The stored image scaled to the width, as JPEG; for a video a solid 4:3 placeholder of that
     * width; null when an image's bytes are no image.
     */
    private static byte[] scaled(Blob blob, int width) throws IOException {
        byte[] cached = blob.scaled(width);
        if (cached != null) {
            return cached;
        }
        BufferedImage source;
        if ("video".equals(blob.fileType)) {
            source = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = source.createGraphics();
            graphics.setColor(VIDEO_PLACEHOLDER);
            graphics.fillRect(0, 0, 4, 3);
            graphics.dispose();
        } else {
            try {
                source = ImageIO.read(new ByteArrayInputStream(blob.bytes()));
            } catch (IOException e) {
                source = null;
            }
        }
        if (source == null) {
            return null;
        }
        int height = Math.max(1, (int) Math.round((double) source.getHeight() * width / source.getWidth()));
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, "jpg", out);
        blob.putScaled(width, out.toByteArray());
        return out.toByteArray();
    }

    /**
     * Width and height read from the image header; 0, 0 when the bytes are no image.
     */
    private static int[] imageSize(byte[] bytes) {
        try {
            ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(stream);
                int[] size = {reader.getWidth(0), reader.getHeight(0)};
                reader.dispose();
                return size;
            }
        } catch (IOException e) {
            // not an image the JDK reads
        }
        return new int[]{0, 0};
    }
}
