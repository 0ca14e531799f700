/*
 * Holds one name String, set by the constructor and read through getName.
 */
package com.zenvinix.mobile.podibusiness.data;

public class IdName  {

    private String name;

    public IdName(String name) {
        this.name = name;
    }



    public String getName() {
        return name;
    }
}
