/*
 * Signs in with the email and password sent as a form body. It returns a DataHolder whose value is
 * the access_token read from the reply's data object.
 */
package com.alrevik.common.serverapi;

import android.text.TextUtils;

import com.alrevik.common.serverapi.data.DataHolder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class LoginRequest extends BaseRequest {

    public LoginRequest(final String email, final String password) {
        super("login");
        method = 1;
        addParam("email", email);
        addParam("password", password);
    }

    /**
     * Lets a subclass choose another path. It sets neither method nor params, so the subclass has
     * to set both.
     */
    protected LoginRequest(final String urlRequest) {
        super(urlRequest);
    }

    @Override
    protected final Object parse(final JsonReader reader) throws IOException {
        final DataHolder holder = new DataHolder();
        reader.beginObject();
        while (reader.hasNext()) {
            // A missing access_token leaves holder.value unset, and a JSON null stores null.
            if (TextUtils.equals(reader.nextName(), "access_token")) {
                holder.value = readNullableString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return holder;
    }
}
