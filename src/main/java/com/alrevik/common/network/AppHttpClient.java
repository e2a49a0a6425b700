/*
 * Builds a pooled Apache HTTP client and the request objects it sends. createClient sets the
 * timeouts, buffer size and user agent, registers http on port 80 and https on port 443 through
 * TrustAllSocketFactory, and wraps them in a thread-safe connection manager that is shared by
 * every request the client executes. The static create methods each build one request type, pass
 * the caller's header map through addHeaders, and attach a body only when one is given. They never
 * send anything themselves. String bodies are turned into bytes with the platform default charset.
 */
package com.alrevik.common.network;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import com.alrevik.common.utils.AppException;
import com.alrevik.common.utils.AppLog;

public class AppHttpClient extends DefaultHttpClient {

	public static AppHttpClient createClient(final int timeout, final int maxConnections, final String userAgent) {
		final HttpParams params = new BasicHttpParams();
		// Stale checking is off, so a pooled connection that the server has already closed is only
		// found out when a request on it fails.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// The connect timeout is fixed at 10 seconds whatever is passed in. The timeout argument
		// only sets the socket read timeout, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setUserAgent(params, userAgent);
        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If the https factory can't be built, the error is only logged and the client is still
        // returned with only the http scheme registered.
        try {
            registry.register(new Scheme("https", new TrustAllSocketFactory(), 443));
        } catch (Exception e) {
            AppLog.exception(AppLog.LOG_DOMAIN_HTTP, e);
        }

        // maxConnections caps the pool across all hosts, while each route is held to 3. With
        // maxConnections 10 and a single server, at most 3 connections to that server are open at
        // once.
        ConnManagerParams.setMaxTotalConnections(params, maxConnections);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(3));
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

		return new AppHttpClient(manager, params);
	}

    /**
     * Being private, the client can only be made through createClient, which supplies the pooled
     * manager and the parameters.
     */
    private AppHttpClient(final ClientConnectionManager connectionManager, final HttpParams params) {
        super(connectionManager, params);
    }

    /**
     * Создает запрос GET
     * @param url адрес сервера
     * @param headers хедеры
     * @return HttpGet
     */
    public static HttpGet createGet(final String url, final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpGet request = new HttpGet(url);
        addHeaders(request, headers);
        return request;
    }

    /**
     * Создает post запрос с присоединенным файлом
     * @param url адрес сервера
     * @param fileName путь к файлу
     * @param partName имя части запроса (по умолчанию "file")
     * @param headers хедеры
     * @return HttpPost
     */
    public static HttpPost createMultipartPost(final String url, final String fileName,
                                               final String partName, final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final File file = new File(fileName);
        try {
            // A null partName falls back to "file". A missing file raises FileNotFoundException
            // here, and it is rethrown as an AppException in the file system domain.
            com.android.http.multipart.FilePart part = new com.android.http.multipart.FilePart(partName != null ?
                    partName : "file", file);
            // The entity holds this single part and is attached through createPostWithParts, which
            // also applies the headers.
            return createPostWithParts(url, new com.android.http.multipart.MultipartEntity(new com.android.http.multipart.Part[] { part }), headers);
        } catch (FileNotFoundException e) {
            throw new AppException(e).setDomain(AppException.ERROR_DOMAIN_FILE_SYSTEM);
        }

    }

    /**
     * Создает post запрос с присоединенными данными
     * @param url адрес сервера
     * @param multipartEntity entity
     * @return HttpPost
     */
    public static HttpPost createPostWithParts(final String url, final com.android.http.multipart.MultipartEntity multipartEntity,
                                               final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpPost request = new HttpPost(url);
        addHeaders(request, headers);
        // With no entity the POST goes out without a body.
        if (multipartEntity != null) {
            request.setEntity(multipartEntity);
        }
        return request;
    }

    /**
     * Создает post запрос с присоединенным телом
     * @param url адрес сервера
     * @param body текст тела запроса
     * @param headers хедеры
     * @return HttpPost
     */
    public static HttpPost createPostWithBody(final String url, final String body,
                                            final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpPost request = new HttpPost(url);
        addHeaders(request, headers);
        if (body != null) {
            // An empty string gives a zero-length body, while null leaves no entity at all.
            request.setEntity(new ByteArrayEntity(body.getBytes()));
        }
        return request;
    }

    /**
     * Создает post запрос с присоединенным телом с байтами данных
     * @param url адрес сервера
     * @param entity массив байтов для отправки на сервер
     * @param headers хедеры
     * @return HttpPost
     */
    public static HttpPost createPostWithBytes(final String url, final ByteArrayEntity entity,
                                               final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpPost request = new HttpPost(url);
        addHeaders(request, headers);
        if (entity != null) {
            request.setEntity(entity);
        }
        return request;
    }

    /**
     * Создает post запрос с присоединенным телом с байтами данных
     * @param url адрес сервера
     * @param entity поток для отправки на сервер
     * @param headers хедеры
     * @return HttpPost
     */
    public static HttpPost createPostWithStream(final String url, final InputStreamEntity entity,
                                                final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpPost request = new HttpPost(url);
        addHeaders(request, headers);
        // A stream entity is read as the request is sent, so the same request can't be replayed
        // from it.
        if (entity != null) {
            request.setEntity(entity);
        }
        return request;
    }

    /**
     * Создает put запрос с присоединенным телом
     * @param url адрес сервера
     * @param body текст тела запроса
     * @param headers хедеры
     * @return HttpPut
     */
    public static HttpPut createPut(final String url, final String body, final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpPut request = new HttpPut(url);
        addHeaders(request, headers);
        if (body != null) {
            request.setEntity(new ByteArrayEntity(body.getBytes()));
        }
        return request;
    }

    /**
     * Builds a request with headers only and no body.
     */
    public static HttpDelete createDelete(final String url, final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpDelete request = new HttpDelete(url);
        addHeaders(request, headers);
        return request;
    }

    /**
     * The body is encoded the same way as in createPut.
     */
    public static HttpPatch createPatch(final String url, final String body,
                                              final HashMap<String, String> headers) {
        AppLog.verbose(AppLog.LOG_DOMAIN_HTTP);
        final HttpPatch request = new HttpPatch(url);
        addHeaders(request, headers);
        if (body != null) {
            request.setEntity(new ByteArrayEntity(body.getBytes()));
        }
        return request;
    }

	/**
	 * Copies each map entry into a request header and skips any entry whose name or value is null
	 * or empty. A null map or request adds nothing. addHeader appends rather than replaces, and a
	 * HashMap gives no fixed header order.
	 */
	private static void addHeaders(final AbstractHttpMessage request, final HashMap<String, String> headersMap) {
		if (headersMap != null && request != null) {
            final Set<String> keys = headersMap.keySet();
            if (keys == null) {
                return;
            }
            for (final String name: keys) {
				final String value;
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value = headersMap.get(name))) {
					request.addHeader(name, value);
				}
			}
		}
	}
}
