/*
 * Accepts only regular files longer than 16 bytes whose lowercased extension is in knownNames.
 */
package com.vellenix.android

import java.io.File
import java.util.Locale

internal class KnownFileFilter(
    private val knownNames: Set<String>
) : (File) -> Boolean {
    override fun invoke(f: File): Boolean {
        return f.isFile &&
            f.length() > 16 &&
            f.extension.lowercase(Locale.ROOT) in knownNames
    }
}
