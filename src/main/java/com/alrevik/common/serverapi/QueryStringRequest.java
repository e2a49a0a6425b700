/*
 * Base for requests that carry every parameter in the URL and send a binary body. call sets the
 * headers and builds the URL with access_token first, then each param in sorted key order, for
 * example ?access_token=tok&device_id=d1. It never fills formBody.
 */
package com.alrevik.common.serverapi;

import android.net.Uri;

import com.alrevik.common.AppEnvironment;

import java.util.HashMap;
import java.util.Set;

/**
 * request with access token and parameters passed in the url query string
 */
public abstract class QueryStringRequest extends BaseRequest {

    public QueryStringRequest(final String urlRequest) {
        super(urlRequest);
    }

    @Override
    public Object call() {

        final StringBuilder urlBuilder = new StringBuilder(url);
        final HashMap<String, String> request = new HashMap<>();
        request.put("Accept-Encoding", "gzip,deflate");
        request.put("User-Agent", AppEnvironment.getUserAgent());
        request.put("Accept", "application/json");
        request.put("Content-Type", "application/octet-stream");
        request.put("Content-Transfer-Encoding", "binary");
        request.put("Accept-Language", AppEnvironment.getLanguage());

        urlBuilder.append('?');
        urlBuilder.append("access_token=").append(Uri.encode(accessToken));

        final Set<String> keys = params.keySet();
        for (String key: keys) {
            urlBuilder.append('&');
            urlBuilder.append(key).append('=').append(Uri.encode(params.get(key)));
        }

        headers = request;
        fullUrl = urlBuilder.toString();
        // execute goes straight to NetworkRequest.call and skips BaseRequest.call, which would
        // otherwise rebuild the URL and headers.
        return super.execute();
    }
}
