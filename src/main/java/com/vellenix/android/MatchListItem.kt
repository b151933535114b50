package com.vellenix.android

/**
 * A row of the favourites grid: a movie (with its stream url) or a series, and its poster.
 */
data class MatchListItem(val title: String, val logo: String, val url: String, val type: String) {
    val id: String get() = url

    val imageUrl: String get() = logo
}
