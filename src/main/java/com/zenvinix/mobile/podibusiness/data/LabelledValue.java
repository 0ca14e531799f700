/*
 * Serializable label and value Strings fixed by the constructor; since there are no setters, an
 * instance never changes after it is built.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class LabelledValue  implements Serializable {

    private String label;
    private String value;


    public LabelledValue(String label, String value) {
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
