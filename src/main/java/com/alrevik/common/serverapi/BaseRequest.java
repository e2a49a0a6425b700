package com.alrevik.common.serverapi;

import android.net.Uri;
import android.text.TextUtils;

import com.alrevik.common.AppEnvironment;
import com.alrevik.common.network.NetworkRequest;
import com.alrevik.common.utils.AppException;
import com.alrevik.common.utils.AppLog;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Класс для создания запросов к REST серверу. Ответы читаются в кодировке UTF-8.
 */
public abstract class BaseRequest extends NetworkRequest {

    /**
     * TreeMap keeps params sorted by name, so the query or form string has a stable order.
     * {password, email} gives "email=...&password=...".
     */
    protected TreeMap<String, String> params = new TreeMap<>();

    String accessToken;

    protected String url;

    /**
     * constructor
     * @param urlRequest adress of request
     */
    public BaseRequest(final String urlRequest) {
        super();

        // Relative path joined to the base url. A subclass may overwrite url after this, before
        // call().
        url = AppEnvironment.getBaseUrl() + urlRequest;
    }

    /**
     * method for execute request
     * @return result of execution
     */
    public final Object execute() {
        return super.call();
    }

    /**
     * method for make query
     * @return result of query
     */
    @Override
    public Object call() {
        final StringBuilder urlBuilder = new StringBuilder(url);
        final StringBuilder bodyBuilder = new StringBuilder();
        switch (method) {
            case 0:
            case 3: {
                int i = 0;
                // '?' is added only when params exist, so an empty map leaves the url bare.
                if (params.size() > 0) {
                    urlBuilder.append('?');
                }
                final Set<String> keys = params.keySet();
                for (String key: keys) {
                    if (i > 0) {
                        urlBuilder.append('&');
                    }
                    urlBuilder.append(key).append('=').append(Uri.encode(params.get(key)));
                    i++;
                }
                break;
            }
            case 1:
            case 2: {
                int i = 0;
                final Set<String> keys = params.keySet();
                for (String key: keys) {
                    if (i > 0) {
                        bodyBuilder.append('&');
                    }
                    bodyBuilder.append(key).append('=').append(Uri.encode(params.get(key)));
                    i++;
                }
            }
        }

        final HashMap<String, String> headersRequest = new HashMap<>();
        headersRequest.put("Accept-Encoding", "gzip,deflate");
        headersRequest.put("User-Agent", AppEnvironment.getUserAgent());
        headersRequest.put("Accept", "application/json");
        // The form content type is set only when no entity is attached.
        if (entity == null) {
            headersRequest.put("Content-Type", "application/x-www-form-urlencoded");
        }

        headersRequest.put("Accept-Language", AppEnvironment.getLanguage());
        // The token is appended last. For query methods it joins the params with '&', otherwise it
        // starts the query. Params {a=1} with method 0 give base?a=1&access_token=T; with method 1
        // they give base?access_token=T and body "a=1".
        if (!TextUtils.isEmpty(accessToken)) {
            if (method == 0 || method == 3) {
                if (params.size() > 0) {
                    urlBuilder.append('&');
                } else {
                    urlBuilder.append('?');
                }
            } else {
                urlBuilder.append('?');
            }
            urlBuilder.append("access_token=").append(Uri.encode(accessToken));
        }

        headers = headersRequest;
        // An empty string, never null, when there are no body params.
        formBody = bodyBuilder.toString();
        fullUrl = urlBuilder.toString();
        return super.call();
    }

    /**
     * This is helper method for parsing JSON stream which is specified for our REST service. Try to
     * parse particular data with {@link #parse(com.google.gson.stream.JsonReader)}.
     * @param stream The stream to parse
     * @return Object to put to a {@link java.util.concurrent.Future}.
     * @see #parse(com.google.gson.stream.JsonReader)
     * @see com.alrevik.common.serverapi.data
     */
    @Override
    protected final Object parseStream(InputStream stream) {
        // The response is read as UTF-8. An AppException passes through unchanged, and any other
        // failure is logged and replaced by a bare AppException.
        try {
            final JsonReader reader = new JsonReader(
                    new InputStreamReader(stream, "UTF-8"));
            return parseResponse(reader);
        } catch (AppException e) {
            throw e;
        } catch (final Exception e) {
            AppLog.exception(AppLog.LOG_DOMAIN_CONTROLLER, e);
            throw new AppException();
        }
    }

    /**
     * General parsing method described in {@link #parseStream(java.io.InputStream)}
     * @param reader The source to parse
     * @return An object to a {@link java.util.concurrent.Future}
     * @see com.alrevik.common.serverapi.data
     */
    protected abstract Object parse(final JsonReader reader) throws IOException;

    /**
     * Parsing method
     * @param reader The source to parse
     * @return An object to a {@link java.util.concurrent.Future}
     * @see com.alrevik.common.serverapi.data
     */
    private Object parseResponse(final JsonReader reader) {
        Object result = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                final String name;
                if (TextUtils.equals(name = reader.nextName(), "error")) {
                    reader.beginObject();
                    final AppException e = new AppException();
                    e.setDomain(AppException.ERROR_DOMAIN_SERVER_PROTOCOL);
                    while (reader.hasNext()) {
                        final String field;
                        if (TextUtils.equals(field = reader.nextName(), "error_code")) {
                            // A null error_code becomes 0, and a missing one leaves the code
                            // unset.
                            e.setCode(readNullableInt(reader));
                        } else if (TextUtils.equals(field, "error_message")) {
                            e.setDescription(readNullableString(reader));
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    throw e;
                } else if (TextUtils.equals(name, "data")) {
                    result = parse(reader);
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            return result;
        }catch (AppException e){
            AppLog.exception(AppLog.LOG_DOMAIN_PARSER, e);
            throw e;
        } catch (Exception e) {
            AppLog.exception(AppLog.LOG_DOMAIN_PARSER, e);
            // Malformed JSON or a read failure becomes an AppException of domain 5 that wraps the
            // cause.
            throw new AppException(e).setDomain(AppException.ERROR_DOMAIN_PARSER);
        }
    }

    /**
     * set parameters to request
     * @param paramName parameter name
     * @param paramValue value of parameter
     */
    public final void addParam(final String paramName, final String paramValue) {
        // A later call with the same name replaces the earlier value.
        params.put(paramName, paramValue);
    }

    /**
     * This helper method is a workaround for JsonReader, which fails on a null (not absent!)
     * String value. This method should be used to parse possibly
     * null "string" or "string and url" data unit.
     * @param reader The reader to parse
     * @return Parsed value - a {@link String} or null, if value is null
     * @throws java.io.IOException If any IO errors occurs.
     */
    protected static String readNullableString(final JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    /**
     * Another workaround same as {@link #readNullableString} for integer primitives.
     * @param reader The reader to parse
     * @return Parsed value - an int or 0 as default, if value is null
     * @throws java.io.IOException If any IO errors occurs.
     */
    protected static int readNullableInt(final JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return 0;
        }
        // nextInt throws on a number that is not an int, e.g. 1.5.
        return reader.nextInt();
    }
}
