/*
 * Pairs a device with the account. device_id goes in the query string, and the token is added
 * after it, giving pair?device_id=abc&access_token=tok. The reply's data object is skipped and
 * null is returned.
 */
package com.alrevik.common.serverapi;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class PairRequest extends BaseRequest {

    public PairRequest(final String deviceId, final String accessToken) {
        super("pair");
        method = 0;
        addParam("device_id", deviceId);
        this.accessToken = accessToken;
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
