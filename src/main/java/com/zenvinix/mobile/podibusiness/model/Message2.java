/*
 * Serializable type whose only member is a constructor taking a string.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Message2 implements Serializable {
    public Message2(String Message) {
    }
}
