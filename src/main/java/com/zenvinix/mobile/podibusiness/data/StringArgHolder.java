/*
 * Carries no state and no methods beyond those inherited from Object.
 */
package com.zenvinix.mobile.podibusiness.data;

public class StringArgHolder {
        public StringArgHolder(String name) {
        }

}
