/*
 * Maps a File to its absolute path string, as a function object.
 */
package com.vellenix.android

import java.io.File

internal object AbsolutePathMapper : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence {
        return file.absolutePath
    }
}
