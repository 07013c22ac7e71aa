/*
 * Exposes a narrow set of HttpRequest accessors, passing each call straight to the wrapped
 * request; stream methods such as readLine and read are not exposed.
 */
package com.brabevo.ubiquity.http;

import java.io.BufferedReader;

public class RequestWrapper {
    private HttpRequest request;

    public RequestWrapper(HttpRequest request) {
        this.request=request;
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    /**
     * Advances the shared request stream past the next boundary.
     */
    public HttpRequest.Part nextPart() {
        return request.nextPart();
    }

    public String getParameter(String param) {
        return request.getParameter(param);
    }

    public BufferedReader getReader() {
        return request.getReader();
    }

    public String getPath() {
        return request.getPath();
    }

    public HttpRequest.Part getBodyPart() {
        return request.getBodyPart();
    }
}
