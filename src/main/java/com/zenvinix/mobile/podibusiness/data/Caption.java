/*
 * Serializable pair of a label String and a value String, both fixed by the constructor because
 * there are no setters; either may be null.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class Caption  implements Serializable {

    private String label;
    private String value;


    public Caption(String label, String value) {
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
