/*
 * Single-method callback asking an implementer to refresh itself.
 */
package com.zenvinix.mobile.podibusiness.interfaces;

public interface Refreshable {
    public void refresh();
}
