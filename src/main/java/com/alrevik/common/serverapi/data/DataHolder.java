package com.alrevik.common.serverapi.data;

import java.io.Serializable;

/**
 * value is public and has no setter, so callers write the field directly.
 */
public final class DataHolder implements Serializable {

    public String value;

    public final String getValue() {
        return value;
    }


}
