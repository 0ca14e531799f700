/*
 * Declares a class constructed from an action string and a SimpleOption.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.SimpleOption;

public class ContextHolder {
    public ContextHolder(String action, SimpleOption option) {
    }
}
