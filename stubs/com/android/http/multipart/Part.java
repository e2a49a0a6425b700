/*
 * Stand-in for Android's internal multipart code, which no registry serves: one part of a
 * multipart/form-data body, as AppHttpClient hands it to MultipartEntity.
 */
package com.android.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Part {

    /**
     * Writes the part's headers, a blank line and its content.
     */
    abstract void send(OutputStream out) throws IOException;
}
