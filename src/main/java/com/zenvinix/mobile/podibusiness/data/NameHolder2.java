/*
 * Wraps one name String set at construction; the field is package-private.
 */
package com.zenvinix.mobile.podibusiness.data;

public class NameHolder2 {
    String name;

        public NameHolder2(String name) {
            this.name = name;
        }

    public String getName() {
            return name;
        }


}
