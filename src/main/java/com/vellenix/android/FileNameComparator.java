/*
 * Orders File objects by name, ignoring case, and is used to sort the installed-core list.
 */
package com.vellenix.android;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;


public final class FileNameComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        String name = ((File) first).getName();
        // Locale.ROOT keeps the lower-casing independent of the device language.
        Locale locale = Locale.ROOT;
        String lowerCase = name.toLowerCase(locale);
        String lowerCase2 = ((File) second).getName().toLowerCase(locale);
        return kotlin.comparisons.ComparisonsKt.compareValues(lowerCase, lowerCase2);
    }
}
