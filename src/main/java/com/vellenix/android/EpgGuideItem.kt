/*
 * Holds one guide entry: a title, a description, and the start and stop timestamps of the entry.
 */
package com.vellenix.android

data class EpgGuideItem(
    val title: String,
    val description: String,
    val startTimestamp: Long,
    val stopTimestamp: Long
)
