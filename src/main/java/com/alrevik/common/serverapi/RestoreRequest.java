/*
 * Sends an email address as a form body to restore. No token is set, so none is added to the URL.
 * The reply's data object is skipped, and the result is null.
 */
package com.alrevik.common.serverapi;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public final class RestoreRequest extends BaseRequest {

    public RestoreRequest(final String email) {
        super("restore");
        method = 1;
        addParam("email", email);
    }

    @Override
    protected final Object parse(final JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endObject();
        return null;
    }
}
