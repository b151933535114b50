/*
 * Accepts only regular files longer than 16 bytes; directories and missing files fail.
 */
package com.vellenix.android

import java.io.File

internal object ValidFileFunction : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile && file.length() > 16L
}
