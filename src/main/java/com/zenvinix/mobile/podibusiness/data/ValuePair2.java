/*
 * Holds a name String and a value String; of the three constructor arguments, the first becomes
 * the name and the third becomes the value.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ValuePair2 {
    String name;
    String value;

        public ValuePair2(String name, String namespace, String value) {
            this.name = name;
                this.value = value;

        }


    public String getValue() {
            return value;
        }



        public String getName() {
            return name;
        }

}
