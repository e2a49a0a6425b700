/*
 * A subclass sets method, fullUrl, headers and at most one body, then runs the object as a
 * Callable. call picks the matching AppHttpClient builder and executes the request on the client
 * AppEnvironment holds. It unpacks a gzip body and returns whatever parseStream builds from it.
 */
package com.alrevik.common.network;

import com.alrevik.common.AppEnvironment;
import com.alrevik.common.utils.AppException;
import com.alrevik.common.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * Sends one request through the shared client and hands the answer to parseStream, whatever its
 * status: the server reports its errors inside the body.
 */
public abstract class NetworkRequest implements Callable<Object> {

    /**
     * 0 GET, 1 POST, 2 PUT, 3 DELETE.
     */
    protected int method;
    protected ByteArrayEntity entity;
    protected InputStreamEntity streamEntity;
    protected HashMap<String, String> headers;
    protected String formBody;
    protected String fullUrl;

    /**
     * An IOException becomes an AppException of ERROR_DOMAIN_NETWORK.
     */
    @Override
    public Object call() {
        final HttpUriRequest request;
        // Any value other than 1, 2 or 3 sends a GET, including the field's default 0.
        switch (method) {
            case 1:
                // The stream entity wins over the byte entity, which wins over the form body.
                if (streamEntity != null) {
                    request = AppHttpClient.createPostWithStream(fullUrl, streamEntity, headers);
                } else if (entity != null) {
                    request = AppHttpClient.createPostWithBytes(fullUrl, entity, headers);
                } else {
                    request = AppHttpClient.createPostWithBody(fullUrl, formBody, headers);
                }
                break;
            // PUT carries only formBody; the byte and stream entities are used only by POST.
            case 2:
                request = AppHttpClient.createPut(fullUrl, formBody, headers);
                break;
            case 3:
                request = AppHttpClient.createDelete(fullUrl, headers);
                break;
            default:
                request = AppHttpClient.createGet(fullUrl, headers);
                break;
        }
        // Declared outside the try so the finally block can close whichever stream was last
        // assigned, or nothing when execute fails.
        InputStream stream = null;
        try {
            final HttpResponse response = AppEnvironment.getHttpClient().execute(request);
            stream = response.getEntity().getContent();
            final Header encoding = response.getFirstHeader("Content-Encoding");
            if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                // The wrapper replaces the raw stream, so closing it in finally also closes the
                // response content. A bad gzip header throws an IOException here, which the catch
                // below turns into a network error.
                stream = new GZIPInputStream(stream);
            }
            return parseStream(stream);
        } catch (IOException e) {
            throw new AppException(e).setDomain(AppException.ERROR_DOMAIN_NETWORK);
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    /**
     * Receives the body already decompressed and must read it before returning, since call closes
     * it right after.
     */
    protected abstract Object parseStream(InputStream stream);
}
