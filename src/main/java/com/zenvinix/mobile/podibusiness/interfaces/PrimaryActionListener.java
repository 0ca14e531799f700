/*
 * Callback pair for a primary and a secondary user action.
 */
package com.zenvinix.mobile.podibusiness.interfaces;

public interface PrimaryActionListener {
    void onPrimary();
    void onSecondary();
}
