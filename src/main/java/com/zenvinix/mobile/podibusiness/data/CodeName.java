/*
 * Holds a single name String set by the constructor and read back through getName.
 */
package com.zenvinix.mobile.podibusiness.data;

public class CodeName {
    private String name;

        public CodeName(String name, String code) {
            this.name = name;
        }


        public String getName() {
            return name;
        }

}
