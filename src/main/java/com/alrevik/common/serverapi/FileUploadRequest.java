/*
 * Uploads one file as the raw request body to the upload server's data/gero path. The access token
 * and device_id go in the query string that QueryStringRequest.call builds. The data object in the
 * reply is read through and dropped, so a successful execute yields null.
 */
package com.alrevik.common.serverapi;

import com.alrevik.common.AppEnvironment;
import com.alrevik.common.utils.AppException;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.entity.InputStreamEntity;

public final class FileUploadRequest extends QueryStringRequest {

    public FileUploadRequest(final String deviceId, final File file, final String accessToken) {
        super("data/gero");
        // Replaces the url the superclass built on the regular base URL with one on the upload
        // base URL.
        url = AppEnvironment.getUploadBaseUrl() + "data/gero";
        method = 1;

        addParam("device_id", deviceId);
        try {
            // The body streams from the file with length file.length(). A file that can't be
            // opened fails the request with a file system AppException.
            streamEntity = new InputStreamEntity(new FileInputStream(file), file.length());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new AppException(e).setDomain(AppException.ERROR_DOMAIN_FILE_SYSTEM);
        }
        this.accessToken = accessToken;
    }

    /**
     * data must be a JSON object, even an empty one. Any other value makes beginObject throw, and
     * BaseRequest turns that into a parser AppException.
     */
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
