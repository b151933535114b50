package com.vellenix.android

/**
 * One live channel row. Positional order is the one CatalogRepository and PlaylistRepository use:
 * name, logo, url, the live table's epg column (LiveActivity names it qualityLabel), the category
 * (plan) and the Xtream stream id (0 when unknown).
 */
data class ChannelItem(
    val name: String,
    val logo: String,
    val url: String,
    val qualityLabel: String,
    val plan: String,
    val id: Int
)
