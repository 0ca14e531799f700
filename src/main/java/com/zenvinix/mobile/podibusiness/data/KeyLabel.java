/*
 * Serializable label and value pair of Strings with no setters, so both stay as they were passed
 * to the constructor.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class KeyLabel  implements Serializable {

    private String label;
    private String value;


    public KeyLabel(String label, String value) {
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
