/*
 * Serializable pair in which label and value are both Strings; the constructor stores them as
 * passed, and nothing changes them afterwards.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class NameValue  implements Serializable {

    private String label;
    private String value;


    public NameValue(String label, String value) {
         this.label = label;
         this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }


}
