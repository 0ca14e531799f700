/*
 * Plain constants with no behaviour: an intent extra key, a list flag, a location request code and
 * two custom activity result codes, used by the screens that import this class.
 */
package com.zenvinix.mobile.podibusiness.util;

/**
 * Constants only the screens using this class name; shared names live in PaymasterConstants.
 */
public final class Constants {

    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
    public static final int INT_CONST_LOCATION = 1011;
    public static final String OPEN_LOANS_LIST = "OPEN_LOANS_LIST";
    public static final int RESULT_CLOSED = 5;
    public static final int RESULT_OPEN_SETTINGS = 7;

    private Constants() {
    }
}
