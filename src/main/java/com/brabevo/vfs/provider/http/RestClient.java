/*
 * Sends authenticated HTTP requests with HttpURLConnection and turns the replies into strings,
 * bytes or JSON objects. Every request URL first passes through redirect(), which swaps the host
 * for a base address from the shared hosts map. postText(), getText(), getBytes() and patchText()
 * build on openAuthorized(). It adds a bearer header from getToken() and writes any body through
 * writeString(), writeStream() and copyStream(). On a 401 it retries once after onUnauthorized(),
 * and subclasses supply those two hooks. The two OrNull methods send no Authorization header and
 * return null instead of throwing for failures inside their try. Callers that receive an open
 * connection must disconnect it themselves.
 */
package com.brabevo.vfs.provider.http;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    private static final String TAG = RestClient.class.getSimpleName();
    private String baseUrl;

    /**
     * The base address that stands in for a service host, e.g. "api.dropboxapi.com" to
     * "http://127.0.0.1:8080". Hosts not listed are reached at their real address.
     */
    public static final Map<String, String> hosts = new HashMap<>();

    public static URL redirect(URL url) throws MalformedURLException {
        String base = hosts.get(url.getHost());
        return base == null ? url : new URL(base + url.getFile());
    }


    /**
     * Copies in 8 KB reads. A contentLength of -1 means unknown, so it copies until end of stream;
     * otherwise it counts down the remaining bytes and stops at zero. For 10000 bytes the reads
     * are 8192 then 1808, leaving 0.
     */
    private void copyStream(InputStream in, OutputStream out, long contentLength) throws IOException {
        byte[] buffer = new byte[8192];
        for (;;) {
            if (contentLength != -1 && contentLength <= 0) {
                break;
            }
            int bytesRead = in.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            out.write(buffer, 0, bytesRead);
            if (contentLength != -1) {
                contentLength -= bytesRead;
            }
        }
        // Only a known length can still be positive here, meaning the stream ended before the
        // promised byte count.
        if (contentLength > 0) {
            throw new EOFException();
        }
    }

    /**
     * The streaming mode must be chosen before getOutputStream(). Chunked is used when the length
     * is unknown, with 0 asking for the default chunk size. Fixed-length is used otherwise, so the
     * body is streamed rather than buffered.
     */
    private void writeStream(HttpURLConnection connection, InputStream data, long contentLength) throws IOException {
        connection.setDoOutput(true);
        if (contentLength == -1) {
            connection.setChunkedStreamingMode(0);
        } else {
            connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            // The long overload of setFixedLengthStreamingMode exists only from API 19; older
            // releases take an int, so the length is cast.
            if (Build.VERSION.SDK_INT >= 19) {
                connection.setFixedLengthStreamingMode(contentLength);
            } else {
                connection.setFixedLengthStreamingMode((int) contentLength);
            }
        }
        OutputStream out = connection.getOutputStream();
        try {
            copyStream(data, out, contentLength);
        } finally {
            // Closing completes the request body, and in chunked mode it writes the final chunk.
            out.close();
        }
    }

    /**
     * Used by delete() for a JSON body. The content type must be added before writeString() opens
     * the output stream, because headers cannot be added once the connection is connected.
     */
    private void writeJson(HttpURLConnection connection, JSONObject data) throws IOException {
        connection.addRequestProperty("Content-Type", "application/json");
        writeString(connection, data.toString());
    }

    /**
     * Builds the same "Bearer <token>" value that openAuthorized() inlines; delete(), postJson()
     * and patchJson() use it.
     */
    private String getAuthorizationHeader() throws IOException {
        return "Bearer " + getToken();
    }

    /**
     * Prints each request header value to standard output, skipping null keys.
     */
    private void logRequestHeaders(HttpURLConnection connection) {
        for (String k : connection.getRequestProperties().keySet()) {
            // the bearer token is not written to the log
            if (k != null && !"Authorization".equalsIgnoreCase(k)) {
                for (String v : connection.getRequestProperties().get(k)) {
                    System.out.println(k + ": " + v + "\"");
                }
            }
        }
    }

    /**
     * Hook for subclasses. The base returns null, and whatever it returns is appended after
     * "Bearer " by each authorized request.
     */
    protected String getToken() throws IOException {
        return null;
    }

    /**
     * Decodes with the platform default charset and rebuilds the text line by line, so \r\n and \r
     * become \n and every line, the last included, ends with \n: "a\r\nb" comes back as "a\nb\n".
     * Closing the reader also closes the response stream.
     */
    public String readString(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            StringBuilder builder = new StringBuilder();
            for(;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line).append('\n');
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Posts through openAuthorized(), so a 401 gets one retry. Any status other than 200 logs the
     * headers and error body and throws with the status message. The finally block disconnects on
     * both paths.
     */
    public String postText(URL url, Map<String, String> headers, String data) throws IOException {
        HttpURLConnection connection = openAuthorized(url, "POST", headers, data);
        try {
            if (connection.getResponseCode() != 200) {
                logHeaders(connection);
                logErrorStream(connection);
                throw new IOException(connection.getResponseMessage());
            }
            return readString(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Same setup as openAuthorized(), but with a single attempt and logging of the request
     * headers. The status is never read here, so the caller gets the open connection and must
     * check and disconnect it.
     */
    public HttpURLConnection openConnection2(String method, URL url, Map<String,String> headers, String data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) redirect(url).openConnection();
        connection.setRequestMethod(method);
        connection.addRequestProperty("Authorization", "Bearer " + getToken());
        if (headers != null) {
            for(String k: headers.keySet()) {
                connection.addRequestProperty(k, headers.get(k));
            }
        }
        logRequestHeaders(connection);
        if (data != null) {
            writeString(connection, data);
        }
        return connection;
    }

    /**
     * Headers are copied onto each new connection, and data is written again on the retry, since a
     * String body can be resent.
     */
    public HttpURLConnection openAuthorized(URL url, String method, Map<String,String> headers, String data) throws IOException {
        // a 401 response is retried once, after onUnauthorized()
        boolean firstAttempt = true;
        while (true) {
            boolean retry = false;
            HttpURLConnection connection = (HttpURLConnection) redirect(url).openConnection();
            connection.setRequestMethod(method);
            connection.addRequestProperty("Authorization", "Bearer " + getToken());
            if (headers != null) {
                for (String k : headers.keySet()) {
                    connection.addRequestProperty(k, headers.get(k));
                }
            }
            if (data != null) {
                writeString(connection, data);
            }
            // Any status other than 401 is returned as is for the caller to check. On the first
            // 401, retry becomes true and firstAttempt false, so the connection is dropped and
            // rebuilt with a fresh getToken(). On a second 401, retry stays false and that 401
            // connection is returned.
            switch (connection.getResponseCode()) {
                case 200:
                    break;
                case 401:
                    onUnauthorized();
                    retry = firstAttempt;
                    firstAttempt = false;
                    break;
            }
            if (retry) {
                connection.disconnect();
            } else {
                return connection;
            }
        }
    }

    /**
     * Sends a GET through getText() with no extra headers or body, then parses the reply; a parse
     * failure becomes an IOException with the JSONException as its cause.
     */
    public JSONObject getJson(URL url) throws IOException {
        try {
            return new JSONObject(getText(url, null, null));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Accepts 200 and 204 as success, since a DELETE may reply with no content; any other status
     * throws with the status message. This path makes no 401 retry.
     */
    public void delete(String encodedUrl, JSONObject body) throws IOException {
        URL url = new URL(encodedUrl);
        HttpURLConnection connection = (HttpURLConnection) redirect(url).openConnection();
        try {
            connection.setRequestMethod("DELETE");
            connection.addRequestProperty("User-Agent", "com.brabevo.files");
            connection.addRequestProperty("Authorization", getAuthorizationHeader());
            if (body != null) {
                writeJson(connection, body);
            }
            switch (connection.getResponseCode()) {
                case 200:
                case 204:
                    return;
                default:
                    throw new IOException(connection.getResponseMessage());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts the whole 2xx range, because integer division maps 200 through 299 to 2.
     */
    public void checkResponseCode(HttpURLConnection connection, String info) throws IOException {
        int responseCode = connection.getResponseCode();
        // -1 means no valid HTTP status line was received; it fails like any non-2xx status.
        if (responseCode / 100 == 2) {
            return;
        }
        throw new IOException(connection.getResponseMessage());
    }

    /**
     * Sends a GET through openAuthorized(). Only 200 returns the body; anything else logs the
     * error body and headers and throws.
     */
    public String getText(URL url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = openAuthorized(url, "GET", headers, body);
        try {
            if (connection.getResponseCode() == 200) {
                return readString(connection);
            }
            logErrorStream(connection);
            logHeaders(connection);
            throw new IOException(connection.getResponseMessage());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts a JSON string and parses a 200 reply. A parse failure keeps only the JSONException
     * message. This path does not retry on 401.
     */
    public JSONObject postJson(String encodedUrl, String data) throws IOException {
        URL url = new URL(encodedUrl);
        HttpURLConnection connection = (HttpURLConnection) redirect(url).openConnection();
        try {
            connection.addRequestProperty("User-Agent", "com.brabevo.files");
            connection.addRequestProperty("Authorization", getAuthorizationHeader());
            connection.addRequestProperty("Content-Type", "application/json");
            writeString(connection, data);
            switch (connection.getResponseCode()) {
                case 200:
                    String text = readString(connection);
                    try {
                        return new JSONObject(text);
                    } catch (JSONException e) {
                        throw new IOException(e.getMessage());
                    }
                default:
                    logHeaders(connection);
                    logErrorStream(connection);
                    throw new IOException(connection.getResponseMessage());
            }
        } finally {
            connection.disconnect();
        }
    }

    protected void onUnauthorized() {
    }

    /**
     * Sends the UTF-8 bytes as a fixed-length body, so Content-Length counts bytes, not chars: "é"
     * is one char but 2 bytes.
     */
    protected void writeString(HttpURLConnection connection, String data) throws IOException {
        byte[] bytes = data.getBytes("UTF-8");
        InputStream in = new ByteArrayInputStream(bytes);
        try {
            writeStream(connection, in, bytes.length);
        } finally {
            in.close();
        }
    }

    /**
     * Buffers the whole response in memory, reading 4 KB at a time until end of stream.
     */
    public byte[] readBytes(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (;;) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sends no Authorization header and sets no method. Only redirect() and openConnection() sit
     * outside the try. Any failure inside, including the IOException thrown for a non-200 reply,
     * is printed and turned into null.
     */
    public String getTextOrNull(URL url, Map<String, String> headers, String data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) redirect(url).openConnection();
        try {
            if (headers != null) {
                for (String k : headers.keySet()) {
                    connection.addRequestProperty(k, headers.get(k));
                }
            }
            logRequestHeaders(connection);
            if (data != null) {
                writeString(connection, data);
            }
            if (connection.getResponseCode() == 200) {
                return readString(connection);
            }
            logHeaders(connection);
            logErrorStream(connection);
            throw new IOException(connection.getResponseMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends PATCH as a POST carrying the X-HTTP-Method-Override header, with no 401 retry.
     */
    public JSONObject patchJson(String encodedUrl, String data) throws IOException {
        URL url = new URL(encodedUrl);
        HttpURLConnection connection = (HttpURLConnection) redirect(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.addRequestProperty("X-HTTP-Method-Override", "PATCH");
            connection.addRequestProperty("User-Agent", "com.brabevo.files");
            connection.addRequestProperty("Authorization", getAuthorizationHeader());
            connection.addRequestProperty("Content-Type", "application/json");
            writeString(connection, data);
            switch (connection.getResponseCode()) {
                case 200:
                    String text = readString(connection);
                    try {
                        return new JSONObject(text);
                    } catch (JSONException e) {
                        throw new IOException(e.getMessage());
                    }
                default:
                    throw new IOException(connection.getResponseMessage());
            }
        } finally {
            // Logging sits in finally, so headers and any error body are printed after a success
            // as well as after a failure.
            logHeaders(connection);
            logErrorStream(connection);
            connection.disconnect();
        }
    }

    /**
     * Prints every response header field; the status line appears under a null key.
     */
    public void logHeaders(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
    }

    /**
     * getErrorStream() is null when there is no error body, in which case nothing is printed. Read
     * and close failures are printed and swallowed, so logging never replaces the exception the
     * caller is about to throw.
     */
    public void logErrorStream(HttpURLConnection connection) {
        InputStream in = connection.getErrorStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (true) {
                    int count = in.read(buffer);
                    if (count != -1) {
                        out.write(buffer, 0, count);
                    } else {
                        System.out.println(out.toString("UTF-8"));
                        return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binary counterpart of getText(), with the same retry and error handling, returning the body
     * as bytes.
     */
    public byte[] getBytes(URL url, Map<String, String> headers, String data) throws IOException {
        HttpURLConnection connection = openAuthorized(url, "GET", headers, data);
        try {
            if (connection.getResponseCode() == 200) {
                return readBytes(connection);
            }
            logErrorStream(connection);
            logHeaders(connection);
            throw new IOException(connection.getResponseMessage());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Like getTextOrNull() but sent as POST. Failures inside the try become null after a stack
     * trace.
     */
    public String postTextOrNull(URL url, Map<String, String> headers, String data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) redirect(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            if (headers != null) {
                for (String k : headers.keySet()) {
                    connection.addRequestProperty(k, headers.get(k));
                }
            }
            logRequestHeaders(connection);
            if (data != null) {
                writeString(connection, data);
            }
            if (connection.getResponseCode() == 200) {
                return readString(connection);
            }
            logHeaders(connection);
            logErrorStream(connection);
            throw new IOException(connection.getResponseMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Adds the override header to the caller's map, so headers must be non-null and mutable, and
     * the map keeps the entry afterwards. The request itself goes out as POST through
     * openAuthorized().
     */
    public String patchText(URL url, Map<String, String> headers, String data) throws IOException {
        headers.put("X-HTTP-Method-Override", "PATCH");
        HttpURLConnection connection = openAuthorized(url, "POST", headers, data);
        try {
            if (connection.getResponseCode() == 200) {
                return readString(connection);
            }
            logHeaders(connection);
            logErrorStream(connection);
            throw new IOException(connection.getResponseMessage());
        } finally {
            connection.disconnect();
        }
    }
}
