// Replacement for the outside HTTP client library's class of this name, written from
// PEClient's calls alone; SyncHttpClient sends it over the JDK's HTTP client.
package com.puppetlabs.http.client;

import java.net.URI;
import java.util.Map;

public class RequestOptions {
    private final URI uri;
    private Map<String, String> headers = Map.of();
    private String body;

    public RequestOptions(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestOptions setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getBody() {
        return body;
    }

    public RequestOptions setBody(String body) {
        this.body = body;
        return this;
    }
}
