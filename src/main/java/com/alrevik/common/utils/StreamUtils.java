/*
 * closeQuietly closes an input stream, ignoring null and printing any close failure.
 * stringToStream wraps a string's UTF-8 bytes in an in-memory stream, returning null only if UTF-8
 * is unsupported.
 */
package com.alrevik.common.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class StreamUtils {

    public static void closeQuietly(InputStream closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            //ignore all exceptions
            e.printStackTrace();
        }
    }

    public static InputStream stringToStream(String string) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(string.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AppLog.error(AppLog.LOG_LEVEL_ERROR, "unsupported encoding", e);
        }
        return is;
    }

}
