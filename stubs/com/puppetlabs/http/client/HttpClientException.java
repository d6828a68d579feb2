// Replacement for the outside HTTP client library's class of this name: a failed request,
// with the I/O failure as its cause.
package com.puppetlabs.http.client;

public class HttpClientException extends RuntimeException {
    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
