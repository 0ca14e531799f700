/*
 * Declares a class constructed from a single seed string.
 */
package com.zenvinix.mobile.podibusiness.data;

public class SeedHolder {
    public SeedHolder(String seed) {
    }
}
