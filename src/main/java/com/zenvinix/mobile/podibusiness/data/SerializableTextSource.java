/*
 * Serializable class declaring one String accessor, getText, and no fields.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class SerializableTextSource implements Serializable {
    public String getText() {
        throw null;
    }
}
