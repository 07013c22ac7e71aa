/*
 * Serves files packaged in the app's assets over HTTP GET. The request path is mapped under a
 * configured asset prefix and opened through the AssetManager. The asset is then streamed to the
 * response through a wrapper that logs every read call. POST keeps BaseHandler's behaviour.
 */
package com.brabevo.ubiquity.http;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.brabevo.ubiquity.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetHandler
    extends BaseHandler
{

    private static final String TAG = AssetHandler.class.getSimpleName();

    private Context context;
    private String assetPrefix;

	public AssetHandler(Context context, String prefix)
    {
        this.context = context;
        assetPrefix = prefix;
    }

    @Override
    protected void handleGet(RequestWrapper request,
                             HttpResponse response)
            throws IOException
    {
        final String path = request.getPath();
        try {
            // A leading slash is replaced by the prefix, so with prefix "www/" the path
            // "/css/a.css" becomes "www/css/a.css". A path without a leading slash is opened as
            // given.
            String fixedPath = path.startsWith("/") ?
                assetPrefix + path.substring(1) : path;
            // Directory requests get a default page: with the same prefix, "/" becomes
            // "www/index.html".
            if (fixedPath.endsWith("/")) {
                fixedPath += "index.html";
            }
            AssetManager assets = context.getAssets();
            InputStream in = assets.open(fixedPath);
            LoggingInputStream in2 = new LoggingInputStream(in);
            // The asset's length is not looked up, so the header is set to -1 before streaming.
            response.setHeader("Content-Length", "-1");
            FileUtils.copyToSink(in2, response);
        } catch (FileNotFoundException ex) {
            response.sendText(404, "404 Not Found");
        }
    }

    private static class LoggingInputStream extends FilterInputStream {

        protected LoggingInputStream(InputStream arg0) {
            super(arg0);
        }

        @Override
        public int read() throws IOException {
            Log.d(TAG, "read()");
            int i = super.read();
            return i;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            Log.d(TAG, "read(" + buffer + ")");
            int i = super.read(buffer);
            return i;
        }

        @Override
        public int read(byte[] buffer, int offset, int count)
                throws IOException {
            Log.d(TAG, "read(" + buffer + "," + offset + "," + count + ")");
            int i = super.read(buffer, offset, count);
            return i;
        }

    }
}
