/*
 * Base for HTTP request handlers. serve dispatches GET and POST to overridable hooks, and onInit
 * and onDestroy are lifecycle hooks that do nothing here.
 */
package com.brabevo.ubiquity.http;

import java.io.IOException;

public class BaseHandler
{

    public void onInit()
    {
    }

    protected void handleGet(RequestWrapper request,
                             HttpResponse response)
            throws IOException
    {
    }

    /**
     * Unless overridden, POST is refused with 405, while GET writes nothing at all.
     */
    protected void handlePost(RequestWrapper request,
                              HttpResponse response)
    {
        response.sendText(405, "METHOD NOT ALLOWED");
    }

    public void onDestroy()
    {
    }

    public void serve(RequestWrapper request,
                      HttpResponse response)
            throws IOException
    {
        final String method = request.getMethod();
        switch (method) {
            case "GET":
                handleGet(request, response);
                break;
            case "POST":
                handlePost(request, response);
                break;
            // Any other HTTP method leaves the response untouched.
            default:
                break;
        }
    }
}
