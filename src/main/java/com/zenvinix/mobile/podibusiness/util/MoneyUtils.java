/*
 * Sends card payment values through ValidationUtils' self-inverse character mapping, unchanged in
 * any other way.
 */
package com.zenvinix.mobile.podibusiness.util;

/**
 * Card payment values in the wire encoding of ValidationUtils.encode.
 */
public final class MoneyUtils {

    private MoneyUtils() {
    }

    public static String encode(String value) {
        return ValidationUtils.encode(value);
    }
}
