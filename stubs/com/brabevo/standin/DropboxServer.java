package com.brabevo.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Dropbox's HTTP API v2 (api.dropboxapi.com, content.dropboxapi.com and the sign-in at
 * www.dropbox.com), a service that can't be had here: the endpoints the app calls, doing their work
 * on a local folder. Paths are matched without regard to case, as Dropbox does.
 */
public class DropboxServer extends CloudServer {
    private final Map<String, ByteArrayOutputStream> sessions = Collections.synchronizedMap(new HashMap<String, ByteArrayOutputStream>());

    public DropboxServer(File root) throws IOException {
        super(root, "/oauth2/authorize", "/oauth2/token");
    }

    @Override
    public String[] hosts() {
        return new String[]{"api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com"};
    }

    public String accountId() {
        return "dbid:" + Integer.toHexString(root.getName().hashCode());
    }

    /** The file at a Dropbox path; its last segment keeps the given case when no file has it yet. */
    private File file(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                File next = new File(file, name);
                for (String existing : file.isDirectory() ? file.list() : new String[0]) {
                    next = existing.equalsIgnoreCase(name) ? new File(file, existing) : next;
                }
                file = next;
            }
        }
        return file;
    }

    private JSONObject metadata(File file) throws Exception {
        String path = "/" + rel(file);
        JSONObject json = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("path_lower", path.toLowerCase()).put("path_display", path).put("id", "id:" + id(file));
        if (file.isFile()) {
            String modified = time(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            json.put("size", file.length()).put("client_modified", modified).put("server_modified", modified).put("rev", Long.toHexString(file.lastModified()));
        }
        return json;
    }

    @Override
    protected void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JSONObject arg = new JSONObject(header != null ? header : "application/json".equals(type) ? new String(body, "UTF-8") : "{}");
        File file = file(arg.optString("path", arg.optString("from_path")));
        if (!path.startsWith("/2/users") && !path.startsWith("/2/files/upload_session") && !path.equals("/2/files/create_folder")
                && !file.exists()) {
            send(ex, 409, new JSONObject().put("error_summary", "path/not_found/"));
            return;
        }
        switch (path) {
            case "/2/users/get_current_account":
                send(ex, 200, new JSONObject().put("account_id", accountId()).put("email", root.getName() + "@example.com")
                        .put("name", new JSONObject().put("display_name", "Dropbox " + root.getName())));
                break;
            case "/2/users/get_space_usage":
                send(ex, 200, new JSONObject().put("used", used(root))
                        .put("allocation", new JSONObject().put(".tag", "individual").put("allocated", root.getTotalSpace())));
                break;
            case "/2/files/list_folder":
                JSONArray entries = new JSONArray();
                for (File child : file.listFiles()) {
                    entries.put(metadata(child));
                }
                send(ex, 200, new JSONObject().put("entries", entries).put("cursor", "").put("has_more", false));
                break;
            case "/2/files/get_metadata":
                send(ex, 200, metadata(file));
                break;
            case "/2/files/create_folder":
                file.mkdir();
                send(ex, 200, metadata(file));
                break;
            case "/2/files/move":
                File target = file(arg.getString("to_path"));
                file.renameTo(target);
                send(ex, 200, metadata(target));
                break;
            case "/2/files/delete":
                JSONObject deleted = metadata(file);
                delete(file);
                send(ex, 200, deleted);
                break;
            case "/2/files/get_temporary_link":
                send(ex, 200, new JSONObject().put("metadata", metadata(file)).put("link", base() + "/link/" + rel(file)));
                break;
            case "/2/sharing/create_shared_link_with_settings":
                send(ex, 200, metadata(file).put("url", base() + "/link/" + rel(file)));
                break;
            case "/2/files/download":
                sendFile(ex, file, metadata(file).toString());
                break;
            case "/2/files/upload_session/start":
                String session = UUID.randomUUID().toString();
                sessions.put(session, new ByteArrayOutputStream());
                sessions.get(session).write(body);
                send(ex, 200, new JSONObject().put("session_id", session));
                break;
            case "/2/files/upload_session/append_v2":
                sessions.get(arg.getJSONObject("cursor").getString("session_id")).write(body);
                send(ex, 200, "application/json", "null".getBytes("UTF-8"));
                break;
            case "/2/files/upload_session/finish":
                ByteArrayOutputStream bytes = sessions.remove(arg.getJSONObject("cursor").getString("session_id"));
                bytes.write(body);
                File uploaded = file(arg.getJSONObject("commit").getString("path"));
                Files.write(uploaded.toPath(), bytes.toByteArray());
                send(ex, 200, metadata(uploaded));
                break;
            default:
                send(ex, 404, new JSONObject().put("error_summary", "not_found"));
        }
    }
}
