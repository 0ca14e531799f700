/*
 * Declares an interface with no methods, usable only as a type tag.
 */
package com.zenvinix.mobile.podibusiness.interfaces;

public interface Marker {
}
