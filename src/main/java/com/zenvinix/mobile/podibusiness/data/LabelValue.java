/*
 * Serializable holder for a label String and a value String, each set once at construction and
 * returned by its getter.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class LabelValue  implements Serializable {

    private String label;
    private String value;


    public LabelValue(String label, String value) {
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
