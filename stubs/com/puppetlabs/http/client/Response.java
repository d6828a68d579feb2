// Replacement for the outside HTTP client library's class of this name, written from
// PEClient's calls alone: the status code and the body as an InputStream.
package com.puppetlabs.http.client;

import java.io.InputStream;

public class Response {
    private final int status;
    private final InputStream body;

    public Response(int status, InputStream body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public Object getBody() {
        return body;
    }
}
