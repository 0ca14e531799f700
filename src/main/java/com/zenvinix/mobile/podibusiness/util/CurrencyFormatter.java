/*
 * Formats money with grouping and exactly two decimals in English symbols, so the output does not
 * depend on the default locale.
 */
package com.zenvinix.mobile.podibusiness.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Money amounts with grouping and two decimals: 1234.5 gives "1,234.50".
 */
public class CurrencyFormatter {

    /**
     * DecimalFormat rounds half-even by default, so 0.125 gives "0.12".
     */
    private final DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    public String format(double amount) {
        return format.format(amount);
    }
}
