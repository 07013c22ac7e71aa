/*
 * An HTTP server on loopback that serves a local folder to cloud-service clients and issues its
 * own sign-in tokens.
 */
package com.brabevo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stand-in base for the cloud services (Dropbox, OneDrive, Google Drive), which can't be had here:
 * one HTTP server on loopback over a local folder that the run names. The service's sign-in is not
 * rebuilt: its authorize endpoint grants any request a code, its token endpoint turns any code into
 * an access token and a refresh token and refuses an unknown refresh token. Other requests need a
 * token it issued. "/link/" serves a file's bytes and "/thumb/" an image's thumbnail without a token,
 * as the services' links do.
 */
public abstract class CloudServer implements HttpHandler {
    public final File root;
    /** The tokens that are valid now; a run clears them to make the service refuse them. */
    public final Set<String> accessTokens = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> refreshTokens = Collections.synchronizedSet(new HashSet<String>());
    private final String authorizePath, tokenPath;
    private final HttpServer server;

    protected CloudServer(File root, String authorizePath, String tokenPath) throws IOException {
        this.root = root;
        this.authorizePath = authorizePath;
        this.tokenPath = tokenPath;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The real hosts this server stands for. */
    public abstract String[] hosts();

    protected abstract void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws Exception;

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            if (path.equals(authorizePath)) {
                ex.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + UUID.randomUUID());
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals(tokenPath)) {
                token(ex, form(new String(body(ex), "UTF-8")));
            } else if (path.startsWith("/link/")) {
                sendFile(ex, new File(root, path.substring(6)), null);
            } else if (path.startsWith("/thumb/")) {
                BufferedImage image = ImageIO.read(new File(root, path.substring(7)));
                BufferedImage thumb = new BufferedImage(96, Math.max(1, 96 * image.getHeight() / image.getWidth()), BufferedImage.TYPE_INT_RGB);
                thumb.getGraphics().drawImage(image.getScaledInstance(thumb.getWidth(), thumb.getHeight(), Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, "png", out);
                send(ex, 200, "image/png", out.toByteArray());
            } else if (!accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                send(ex, 401, new JSONObject().put("error", "invalid_token"));
            } else {
                serve(ex, method, path, query);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        // The reply says tokens expire after 3600 seconds, but no access token is ever dropped
        // here unless a run clears the set. The real services reject an access token once it has
        // expired.
        JSONObject reply = new JSONObject().put("token_type", "bearer").put("expires_in", 3600);
        if ("refresh_token".equals(form.get("grant_type"))) {
            if (!refreshTokens.contains(form.get("refresh_token"))) {
                send(ex, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
        } else {
            String refresh = "r" + UUID.randomUUID();
            refreshTokens.add(refresh);
            reply.put("refresh_token", refresh);
        }
        String access = "t" + UUID.randomUUID();
        accessTokens.add(access);
        send(ex, 200, reply.put("access_token", access));
    }

    protected static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    protected static byte[] body(HttpExchange ex) throws IOException {
        return read(ex.getRequestBody());
    }

    protected static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    protected static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json", json.toString().getBytes("UTF-8"));
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Sends the file, or the part that a "bytes=first-[last]" Range header asks for. */
    protected static void sendFile(HttpExchange ex, File file, String header) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int first = 0, end = bytes.length;
        if (range != null) {
            String[] bounds = range.substring(6).split("-", -1);
            first = Integer.parseInt(bounds[0]);
            end = bounds[1].isEmpty() ? end : Math.min(end, Integer.parseInt(bounds[1]) + 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + (end - 1) + "/" + bytes.length);
        }
        if (header != null) {
            ex.getResponseHeaders().set("Dropbox-API-Result", header);
        }
        byte[] part = new byte[end - first];
        System.arraycopy(bytes, first, part, 0, part.length);
        send(ex, range != null ? 206 : 200, mime(file), part);
    }

    protected String rel(File file) {
        return root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    protected static String mime(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    protected static String time(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    protected static long created(File file) throws IOException {
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
    }

    /** The bytes the folder's files take. */
    protected long used(File dir) {
        long sum = 0;
        for (File f : dir.listFiles()) {
            sum += f.isDirectory() ? used(f) : f.length();
        }
        return sum;
    }

    /** A stable id for the file: its file key (device and inode), kept through renames and moves. */
    protected String id(File file) throws IOException {
        return String.valueOf(Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey()).replaceAll("\\D", "");
    }

    /** The file of an id, "root" being the folder itself; null when none has it. */
    protected File byId(File dir, String id) throws IOException {
        if (id.equals("root") || id.equals(id(dir))) {
            return dir;
        }
        for (File f : dir.listFiles()) {
            File found = f.isDirectory() ? byId(f, id) : id.equals(id(f)) ? f : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static boolean delete(File file) {
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        return file.delete();
    }
}
