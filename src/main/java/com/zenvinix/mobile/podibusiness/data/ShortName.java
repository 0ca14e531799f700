/*
 * Wraps a single package-private name String, which getName returns unchanged.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ShortName {
    String name;

        public ShortName(String name) {
            this.name = name;
        }

    public String getName() {
            return name;
        }


}
