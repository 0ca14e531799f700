/*
 * Holds a single private name String, fixed by the constructor, with no setter.
 */
package com.zenvinix.mobile.podibusiness.data;

public class NameOnly {
   private String name;


        public NameOnly(String name) {

            this.name = name;
        }



        public String getName() {
            return name;
        }


}
