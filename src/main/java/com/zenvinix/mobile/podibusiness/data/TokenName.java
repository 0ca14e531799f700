/*
 * Holds one name String, set by the constructor and returned by getName.
 */
package com.zenvinix.mobile.podibusiness.data;

public class TokenName {
    String name;
        public TokenName(String name) {
            this.name = name;
        }
    public String getName() {
            return name;
        }


}
