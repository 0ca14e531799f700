/*
 * Stores the first constructor argument as its name, which getName exposes.
 */
package com.zenvinix.mobile.podibusiness.data;

public class TagName {
    String name;

        public TagName(String name, String first) {
            this.name = name;
        }


    public String getName() {
            return name;
        }


}
