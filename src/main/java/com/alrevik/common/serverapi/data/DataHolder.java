/*
 * Generic serializable box holding one value of type T, set directly through the public field.
 */
package com.alrevik.common.serverapi.data;

import java.io.Serializable;

public final class DataHolder<T> implements Serializable {

    public T value;

    public final T getValue() {
        return value;
    }


}
