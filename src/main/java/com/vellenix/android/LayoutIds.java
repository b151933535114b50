package com.vellenix.android;

/**
 * Layout resource ids of the adapters' item views.
 */
public abstract class LayoutIds {
   public static int itemMatch = R.layout.item_match;
   public static int movieItem = R.layout.item_movie;
   public static int rankedMovieItem = R.layout.item_movie_ranked;
   public static int streamingEntryItem = R.layout.item_streaming_entry;
}
