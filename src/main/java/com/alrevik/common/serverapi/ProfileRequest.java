/*
 * Fetches the user's profile and copies the fields of the reply's data object into a ProfileInfo.
 * With no params, BaseRequest.call builds profile?access_token=tok. Known keys are read through
 * readNullableString or readNullableInt, so a JSON null becomes null or 0. Unknown keys are
 * skipped, so extra fields from the server don't break parsing.
 */
package com.alrevik.common.serverapi;

import android.text.TextUtils;

import com.alrevik.common.serverapi.data.ProfileInfo;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public final class ProfileRequest extends BaseRequest {

    public ProfileRequest(final String accessToken) {
        super("profile");
        method = 0;
        this.accessToken = accessToken;
    }

    @Override
    protected final Object parse(final JsonReader reader) throws IOException {
        // Fields missing from the reply keep ProfileInfo's defaults.
        final ProfileInfo profile = new ProfileInfo();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name;
            if (TextUtils.equals(name = reader.nextName(), "email")) {
                profile.setEmail(readNullableString(reader));
            } else if (TextUtils.equals(name, "first_name")) {
                profile.setFirstName(readNullableString(reader));
            } else if (TextUtils.equals(name, "second_name")) {
                // The server's second_name is stored as the last name.
                profile.setLastName(readNullableString(reader));
            } else if (TextUtils.equals(name, "date_of_birth")) {
                profile.setBirthDate(readNullableString(reader));
            } else if (TextUtils.equals(name, "gender")) {
                profile.setGender(readNullableString(reader));
            } else if (TextUtils.equals(name, "weight")) {
                // nextInt fails on a fractional value such as 70.5, which aborts the whole parse
                // with a parser-domain AppException.
                profile.setWeight(readNullableInt(reader));
            } else if (TextUtils.equals(name, "height")) {
                profile.setHeight(readNullableInt(reader));
            } else if (TextUtils.equals(name, "extended_attrs")) {
                profile.setExtendedData(readNullableString(reader));
            } else if (TextUtils.equals(name, "blood")) {
                profile.setBlood(readNullableString(reader));
            } else if (TextUtils.equals(name, "photo")) {
                profile.setPhoto(readNullableString(reader));
            } else if (TextUtils.equals(name, "timezone")) {
                // The timezone is read as a double and narrowed to float, so 5.5 stays 5.5 and a
                // null becomes 0.
                float timezone;
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    timezone = 0;
                } else {
                    timezone = (float) reader.nextDouble();
                }
                profile.setTimezone(timezone);
            } else if (TextUtils.equals(name, "height_unit")) {
                profile.setHeightUnit(readNullableString(reader));
            } else if (TextUtils.equals(name, "weight_unit")) {
                profile.setWeightUnit(readNullableString(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return profile;
    }
}
