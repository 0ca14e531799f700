/*
 * Declares a class constructed from a name and a list of objects.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.util.List;

public class ListHolder {
    public ListHolder(String name, List<Object> stream) {
    }
}
