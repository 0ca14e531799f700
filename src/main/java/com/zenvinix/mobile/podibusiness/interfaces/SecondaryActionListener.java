/*
 * Callback pair with the same methods as PrimaryActionListener, but declared as a separate type.
 */
package com.zenvinix.mobile.podibusiness.interfaces;

public interface SecondaryActionListener {
    void onPrimary();
    void onSecondary();
}
