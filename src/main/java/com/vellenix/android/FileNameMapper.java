/*
 * Kotlin one-argument function object that maps a path string to its last name segment via
 * File.getName, used when joining candidate core paths into a message.
 */
package com.vellenix.android;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FileNameMapper extends Lambda<CharSequence> implements Function1<String, CharSequence> {
    public static final FileNameMapper INSTANCE = new FileNameMapper();

    FileNameMapper() {
        super(1);
    }

    @Override
    public final CharSequence invoke(String path) {
        return (CharSequence) (new File(path)).getName();
    }
}
