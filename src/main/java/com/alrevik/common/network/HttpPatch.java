package com.alrevik.common.network;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * PATCH request with a body; the HTTP client has none of its own.
 */
public class HttpPatch extends HttpEntityEnclosingRequestBase {

    public HttpPatch(final String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }
}
