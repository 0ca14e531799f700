/*
 * Serializable label and value pair of Strings, each stored once by the constructor and returned
 * as is by its getter.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class TitleText  implements Serializable {

    private String label;
    private String value;


    public TitleText(String label, String value) {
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
