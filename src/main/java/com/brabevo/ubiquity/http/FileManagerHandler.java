/*
 * Implements a JSON file manager over the device's external storage directory. GET serves only
 * downloads. POST either stores multipart uploads or reads a JSON body whose params.mode picks the
 * action. Every client path goes through resolvePath or resolveFile, which throw when the
 * canonical path falls outside root. Action results are wrapped as {"result": ...}. A failure
 * inside an action becomes a success-false object instead of an HTTP error. onInit must run before
 * any request, because it sets root.
 */
package com.brabevo.ubiquity.http;

import android.os.Environment;

import com.brabevo.ubiquity.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerHandler
    extends BaseHandler
{

    /**
     * Base directory for all operations; it is null until onInit assigns the external storage
     * directory.
     */
    private File root;

    /**
     * Joins filePath onto the directory named by relativePath and checks the combined path again.
     * This way a name such as "../x" cannot leave root, even when the directory itself is inside
     * root.
     */
    private File resolveFile(String relativePath, String filePath)
    {
        return requireUnderRoot(new File(resolvePath(relativePath), filePath));
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. It returns the file
     * unchanged when the file is root itself or lies below it. Otherwise it throws
     * IllegalArgumentException, which the callers' catch blocks turn into an error reply.
     */
    private File requireUnderRoot(File file)
    {
        try {
            String basePath = root.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            // The separator is appended so that a sibling sharing the prefix is rejected. With
            // root "/storage/emulated/0", the target "/storage/emulated/01/x" fails against
            // "/storage/emulated/0/".
            String prefix = basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator;
            if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
                throw new IllegalArgumentException("Path outside of root: " + file.getPath());
            }
        } catch (IOException e) {
            // A failure to canonicalise is reported the same way as an out-of-root path.
            throw new IllegalArgumentException(e.getMessage());
        }
        return file;
    }

    /**
     * Builds {"result": {"success": false, "error": message}}, the shape the client receives for
     * every failed action.
     */
    private JSONObject errorResponse(String errorMessage)
            throws HttpException
    {
        try {
            JSONObject result = new JSONObject();
            result.put("success", Boolean.valueOf(false));
            result.put("error", errorMessage);

            JSONObject responseJsonObject = new JSONObject();
            responseJsonObject.put("result", result);
            return responseJsonObject;
        } catch (JSONException e) {
            // Only a failure to build the JSON itself escapes as HttpException; all other action
            // errors are returned as JSON.
            throw new HttpException(e);
        }
    }

    private JSONObject copyEntry(JSONObject params)
            throws HttpException
    {
        try {
            File source = resolvePath(params.getString("path"));
            File newPath = resolvePath(params.getString("newPath"));
            FileUtils.copyFile(source, newPath);
            return successResponse();
        } catch (Exception e) {
            return errorResponse(e.getMessage());
        }
    }

    private File resolvePath(String path)
    {
        // The literal "/" maps straight to root. Anything else is joined to root and checked, so
        // "/a" and "a" name the same file.
        return path.equals("/") ? root : requireUnderRoot(new File(root, path));
    }

    private JSONObject successResponse()
            throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("success", Boolean.valueOf(true));
        result.put("error", null);

        JSONObject responseJsonObject = new JSONObject();
        responseJsonObject.put("result", result);
        return responseJsonObject;
    }

    /**
     * Creates one directory named params.name inside params.path. File.mkdir makes no missing
     * parents and fails if the entry already exists; both cases come back as an error reply.
     */
    private JSONObject addFolder(JSONObject params)
            throws HttpException
    {
        try {
            File folder = resolveFile(
                    params.getString("path"),
                    params.getString("name"));
            if (!folder.mkdir()) {
                throw new Exception(
                        (new StringBuilder()).
                        append("Unable to create folder: ").
                        append(folder.getAbsolutePath()).
                                toString());
            }
            return successResponse();
        } catch (Exception e) {
            return errorResponse(e.getMessage());
        }
    }

    private JSONObject deleteEntry(JSONObject params)
            throws HttpException
    {
        try {
            // File.delete removes only a file or an empty directory, so deleting a non-empty
            // folder yields "Operation failed".
            if (!resolvePath(params.getString("path")).delete()) {
                throw new IOException("Operation failed");
            }
            return successResponse();
        } catch (Exception ex) {
            return errorResponse(ex.getMessage());
        }
    }

    /**
     * Expects the first multipart part to be a field named destination that holds a root-relative
     * folder. Each later part is saved under that folder by its file name until no part remains.
     * Files saved before a failure stay on disk even though the reply reports an error.
     */
    private JSONObject upload(RequestWrapper request, HttpResponse response)
            throws HttpException
    {
        try {
            HttpRequest.Part part = request.nextPart();
            if (!"destination".equals(part.getName())) {
                // This exception is caught below like any other, so the client gets a JSON error
                // with this text rather than a 400 status.
                throw new HttpException("400 Bad Request");
            }
            String destination = part.getString();
            do {
                part = request.getBodyPart();
                if (part == null) {
                    break;
                }
                File target = resolveFile(
                        destination,
                        part.getFileName());
                part.saveTo(target);
            } while (true);
            return successResponse();
        } catch (Exception e) {
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Only reads: the whole file is returned as one string in result.
     */
    private JSONObject editFile(JSONObject params)
            throws HttpException
    {
        try {
            File file = resolvePath(params.getString("path"));
            String result = FileUtils.readText(file);
            JSONObject responseJsonObject = (new JSONObject()).put("result", result);
            return responseJsonObject;
        } catch (Exception ex) {
            return errorResponse(ex.getMessage());
        }
    }

    /**
     * Lists a root-relative folder as objects with name, rights, date, size and type. When
     * onlyFolders is true, only directories are kept.
     */
    private JSONObject listFiles2(JSONObject params)
            throws HttpException
    {
        try {
            JSONArray jsonarray = new JSONArray();
            String path      = params.getString("path");
            boolean onlyFolders  = params.getBoolean("onlyFolders");
            File dir = resolvePath(path);

            File[] files = dir.listFiles();
            // listFiles returns null when the path is not a readable directory; the reply is then
            // an empty array rather than an error.
            if (files != null)
            {
                SimpleDateFormat df =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                File[] array = files;
                int i = 0; for (int j = array.length; i < j; i++)
                {
                    File file = array[i];
                    // The condition reduces to: exists and (not onlyFolders or isDirectory).
                    if (file.exists()
                            && ((!onlyFolders) ||
                                    ((onlyFolders)
                                            && (file.isDirectory()))))
                    {
                        JSONObject fileJsonObject = new JSONObject();
                        fileJsonObject.put("name", file.getName());
                        fileJsonObject.put("rights", FileUtils.permissionString(file));
                        fileJsonObject.put("date", df.format(new Date(file.lastModified())));
                        fileJsonObject.put("size", file.length());
                        // Anything that is not a regular file is reported as "dir".
                        fileJsonObject.put("type", file.isFile() ? "file" : "dir");
                        jsonarray.put(fileJsonObject);
                    }
                }
            }
            JSONObject responseJsonObject = new JSONObject();
            responseJsonObject.put("result", jsonarray);
            return responseJsonObject;
        }
        catch (Exception e)
        {
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Streams the root-relative file named by the path query parameter; directories and missing
     * files get 404. With preview=true the file is marked inline; otherwise it is sent as an
     * attachment named after the file.
     */
    private void download(RequestWrapper request, HttpResponse response)
            throws IOException
    {
        File file = resolvePath(request.getParameter("path"));
        if (!file.isFile()) {
            response.sendText(404, "Resource Not Found");
        } else
        {
            response.setHeader("Content-Type", FileUtils.mimeTypeOf(file.getName()));
            response.setHeader("Content-Length", String.valueOf(file.length()));
            String disp = "true".equals(request.getParameter("preview")) ? "inline" : "attachment";
            response.setHeader("Content-Disposition", (new StringBuilder()).
                    append(disp).append("; filename=\"")
                    .append(file.getName())
                    .append("\"")
                    .toString());
            FileUtils.copyToStream(file, response);
        }
    }

    private JSONObject handleAction(RequestWrapper request,
                                    HttpResponse response)
            throws HttpException
    {
        JSONObject responseJsonObject = null;

        try
        {
            // The body is read to the end and its lines are joined without separators. This is
            // harmless for JSON, where newlines are only whitespace.
            BufferedReader reader = request.getReader();
            StringBuilder innerResult = new StringBuilder();
            String text;
            while ((text = reader.readLine()) != null)
            {
                innerResult.append(text);
            }
            JSONObject allObject = new JSONObject(innerResult.toString());
            // The body must look like {"params": {"mode": ...}}. A missing key, bad JSON or an
            // unknown mode throws and ends as a JSON error reply.
            JSONObject params  = allObject.getJSONObject("params");
            //retreive the mode
            String modeString = params.getString("mode");
            // valueOf needs the exact lowercase constant name, such as "addfolder"; any other
            // string throws IllegalArgumentException.
            Mode mode = Mode.valueOf(modeString);
            switch (mode)
            {
                case list:
                    responseJsonObject = listFiles2(params);
                    break;
                case editfile:
                    responseJsonObject = editFile(params);
                    break;
                case delete:
                    responseJsonObject = deleteEntry(params);
                    break;
                case rename:
                    responseJsonObject = renameEntry(params);
                    break;
                case copy:
                    responseJsonObject = copyEntry(params);
                    break;
                case addfolder:
                    responseJsonObject = addFolder(params);
                    break;
                case savefile:
                    responseJsonObject = saveFile(params);
                    break;
                case changepermissions:
                    responseJsonObject = changePermissions(params);
                    break;
                case compress:
                case extract:
                    responseJsonObject = null;
                    throw new HttpException("not implemented");
            }
        }
        catch (Exception e)
        {
            responseJsonObject = errorResponse(e.getMessage());
        }

        if (responseJsonObject == null)
            responseJsonObject = errorResponse("generic error : responseJsonObject is null");

        return  responseJsonObject;
    }

    /**
     * Moves or renames within root. File.renameTo reports failure only by returning false, which
     * is turned here into an error naming the source.
     */
    private JSONObject renameEntry(JSONObject params)
            throws HttpException
    {
        try {
            File original = resolvePath(params.getString("path"));
            File target = resolvePath(params.getString("newPath"));
            if (!original.renameTo(target)) {
                throw new IOException(
                        (new StringBuilder())
                                .append("Unable to rename ")
                                .append(original.getAbsolutePath())
                                .toString());
            }
            return successResponse();
        } catch (Exception e) {
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Replaces the file's whole text with params.content through FileUtils.writeText.
     */
    private JSONObject saveFile(JSONObject params)
            throws HttpException
    {
        try {
            File file  = resolvePath (params.getString("path"));
            String content = params.getString("content");
            FileUtils.writeText(file, content);
            return successResponse();
        } catch (Exception e) {
            return errorResponse(e.getMessage());
        }
    }

    private JSONObject changePermissions(JSONObject params)
            throws HttpException
    {
        try {
            String filePath  = params.getString("path");
            // "perms" must be present but only "permsCode" is applied
            params.getString("perms");
            String permsCode  = params.getString("permsCode");
            boolean recursive = params.getBoolean("recursive");
            FileUtils.applyPermissions(
                    resolvePath(filePath),
                    permsCode,
                    recursive);
            return successResponse();
        } catch (Exception e) {
            return errorResponse(e.getMessage());
        }
    }

    @Override
    public void onInit()
    {
        super.onInit();
        // Every path resolution depends on this root, so requests served before onInit fail.
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Only mode=download is served and any other mode gives 400. A missing mode parameter throws
     * and is answered with 500.
     */
    @Override
    protected void handleGet(RequestWrapper request, HttpResponse response)
    {
        try {
            String mode = request.getParameter("mode");
            if (mode.equals("download")) {
                download(request, response);
            } else {
                response.sendText(400, "400 Bad Request");
            }
        } catch (Exception e) {
            response.sendText(500, e.getMessage());
        }
    }

    @Override
    protected void handlePost(RequestWrapper request, HttpResponse response)
    {
        try
        {
            // A missing content-type header throws and yields 500. Multipart bodies are uploads;
            // all other bodies are parsed as a JSON action.
            String contentType = request.getHeader("content-type");
            if (contentType.startsWith("multipart/form-data"))
            {
                JSONObject result = upload(request, response);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(result);
                writer.flush();
            }
            else
            {
                JSONObject responseObject = null;
                responseObject = handleAction(request, response) ;
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObject);
                writer.flush();
            }
        }
        catch (Exception e)
            {
                response.sendText(500, e.getMessage());
            }
    }


    /**
     * Constant names are matched literally against params.mode, so renaming one changes the
     * strings clients must send.
     */
    private static enum Mode
        {
            list,
            rename,
            copy,
            delete,
            savefile,
            editfile,
            addfolder,
            changepermissions, // perms
            compress,
            extract,
    };
}
