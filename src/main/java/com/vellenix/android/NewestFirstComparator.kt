/*
 * Orders files by lastModified, newest first; missing files report 0 and sort last.
 */
package com.vellenix.android

import java.io.File
import java.util.Comparator

class NewestFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File) = o2.lastModified().compareTo(o1.lastModified())
}
