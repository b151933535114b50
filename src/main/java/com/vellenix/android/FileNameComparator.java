package com.vellenix.android;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import z1.k_2;

public final class FileNameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        String name = ((File) obj).getName();
        Locale locale = Locale.ROOT;
        String lowerCase = name.toLowerCase(locale);
        k_2.d(lowerCase, "toLowerCase(...)");
        String lowerCase2 = ((File) obj2).getName().toLowerCase(locale);
        k_2.d(lowerCase2, "toLowerCase(...)");
        return n1.a_2.a(lowerCase, lowerCase2);
    }
}
