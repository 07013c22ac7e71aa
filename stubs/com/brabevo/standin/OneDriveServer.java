package com.brabevo.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OneDrive API v1.0 (api.onedrive.com and the sign-in at login.live.com), a
 * service that can't be had here: the endpoints the app calls, doing their work on a local folder.
 * Items are addressed by id, "root" being the folder itself; content is fetched through a redirect.
 */
public class OneDriveServer extends CloudServer {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public OneDriveServer(File root) throws IOException {
        super(root, "/oauth20_authorize.srf", "/oauth20_token.srf");
    }

    @Override
    public String[] hosts() {
        return new String[]{"api.onedrive.com", "login.live.com"};
    }

    public String driveId() {
        return Integer.toHexString(root.getName().hashCode());
    }

    private JSONObject item(File file, boolean thumbnails) throws Exception {
        String created = time(created(file), FORMAT), modified = time(file.lastModified(), FORMAT);
        JSONObject json = new JSONObject().put("id", id(file)).put("name", file.equals(root) ? "root" : file.getName())
                .put("size", file.isDirectory() ? used(file) : file.length())
                .put("createdDateTime", created).put("lastModifiedDateTime", modified)
                .put("fileSystemInfo", new JSONObject().put("createdDateTime", created).put("lastModifiedDateTime", modified));
        if (!file.equals(root)) {
            json.put("parentReference", new JSONObject().put("driveId", driveId()).put("id", id(file.getParentFile())));
        }
        if (file.isDirectory()) {
            json.put("folder", new JSONObject().put("childCount", file.list().length));
        } else {
            json.put("file", new JSONObject().put("mimeType", mime(file)));
        }
        if (thumbnails && mime(file).startsWith("image/")) {
            // Only images get thumbnails here, with a fixed set id of 0 and only a small size,
            // whereas OneDrive also gives thumbnails for other file types, with medium and large
            // sizes as well.
            json.put("thumbnails", new JSONArray().put(new JSONObject().put("id", "0")
                    .put("small", new JSONObject().put("url", base() + "/thumb/" + rel(file)))));
        }
        return json;
    }

    @Override
    protected void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws Exception {
        byte[] body = body(ex);
        if (path.equals("/v1.0/drive")) {
            long total = root.getTotalSpace(), used = used(root);
            send(ex, 200, new JSONObject().put("id", driveId()).put("driveType", "personal")
                    .put("owner", new JSONObject().put("user", new JSONObject().put("id", driveId()).put("displayName", "OneDrive " + root.getName())))
                    .put("quota", new JSONObject().put("total", total).put("used", used).put("remaining", total - used).put("deleted", 0).put("state", "normal")));
            return;
        }
        // "/v1.0/drive/root<rest>" or "/v1.0/drive/items/<id><rest>"
        String[] parts = path.split("/", 6);
        File item = parts[3].equals("root") ? root : byId(root, parts[4]);
        String rest = path.substring(("/v1.0/drive/" + (parts[3].equals("root") ? "root" : "items/" + parts[4])).length());
        JSONObject json = new JSONObject(body.length > 0 && !method.equals("PUT") ? new String(body, "UTF-8") : "{}");
        if (item == null) {
            send(ex, 404, new JSONObject().put("error", new JSONObject().put("code", "itemNotFound")));
        } else if (rest.isEmpty() && method.equals("GET")) {
            send(ex, 200, item(item, false));
        } else if (rest.isEmpty() && method.equals("PATCH")) {
            // A PATCH here can only rename an item or set its modified time; a parentReference,
            // which OneDrive uses to move an item, is ignored.
            if (json.has("name")) {
                File renamed = new File(item.getParentFile(), json.getString("name"));
                item.renameTo(renamed);
                item = renamed;
            }
            if (json.has("fileSystemInfo")) {
                item.setLastModified(Instant.parse(json.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).toEpochMilli());
            }
            send(ex, 200, item(item, false));
        } else if (rest.isEmpty() && method.equals("DELETE")) {
            delete(item);
            send(ex, 204, null, new byte[0]);
        } else if (rest.equals("/children") && method.equals("GET")) {
            JSONArray value = new JSONArray();
            for (File child : item.listFiles()) {
                value.put(item(child, String.valueOf(query.get("expand")).startsWith("thumbnails")));
            }
            send(ex, 200, new JSONObject().put("value", value));
        } else if (rest.equals("/children") && method.equals("POST")) {
            File folder = new File(item, json.getString("name"));
            folder.mkdir();
            send(ex, 201, item(folder, false));
        } else if (rest.startsWith("/children/") && rest.endsWith("/content") && method.equals("PUT")) {
            File file = new File(item, rest.substring(10, rest.length() - 8));
            Files.write(file.toPath(), body);
            send(ex, 201, item(file, false));
        } else if (rest.equals("/content")) {
            ex.getResponseHeaders().set("Location", base() + "/link/" + rel(item));
            ex.sendResponseHeaders(302, -1);
        } else if (rest.equals("/action.createLink")) {
            send(ex, 201, new JSONObject().put("id", id(item)).put("link", new JSONObject()
                    .put("type", json.optString("type")).put("webUrl", base() + "/link/" + rel(item))));
        } else {
            send(ex, 404, new JSONObject().put("error", new JSONObject().put("code", "invalidRequest")));
        }
    }
}
