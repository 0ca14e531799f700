/*
 * Keeps just the first constructor argument as its name and returns it from getName.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ReferenceName {
    private String name;


        public ReferenceName(String name, String namespace) {

            this.name = name;
        }



        public String getName() {
            return name;
        }
}
