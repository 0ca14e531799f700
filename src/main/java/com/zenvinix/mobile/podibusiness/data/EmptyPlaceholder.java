/*
 * Empty class body; only the implicit no-argument constructor exists for it.
 */
package com.zenvinix.mobile.podibusiness.data;

public class EmptyPlaceholder {
}
