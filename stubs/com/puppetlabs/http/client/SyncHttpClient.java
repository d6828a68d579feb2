// Replacement for the outside HTTP client library's class of this name, written from
// PEClient's calls alone over the JDK's java.net.http.HttpClient.
package com.puppetlabs.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class SyncHttpClient {
    /**
     * The JDK client made by newHttpClient never follows redirects, so a redirect comes back as a
     * 3xx Response, whereas the library's own client follows them by default.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    public Response get(RequestOptions options) {
        return send(options, request(options).GET());
    }

    public Response post(RequestOptions options) {
        var body = options.getBody() == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(options.getBody());
        return send(options, request(options).POST(body));
    }

    private HttpRequest.Builder request(RequestOptions options) {
        var builder = HttpRequest.newBuilder(options.getUri());
        options.getHeaders().forEach(builder::header);
        return builder;
    }

    private Response send(RequestOptions options, HttpRequest.Builder builder) {
        try {
            HttpResponse<InputStream> response =
                    client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            return new Response(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new HttpClientException("Request to " + options.getUri() + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HttpClientException("Request to " + options.getUri() + " was interrupted", e);
        }
    }
}
