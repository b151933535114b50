/*
 * Keeps each id in a public static field that is not final, read through the class without an
 * instance; the class is abstract, so it cannot be instantiated directly.
 */
package com.vellenix.android;

/**
 * Drawable resource ids used as placeholders, loaders and card backgrounds.
 */
public abstract class DrawableIds {
   public static int cardBackground = R.drawable.card_background;
   public static int channelPlaceholder = R.drawable.channel_placeholder;
   public static int loading = R.drawable.loading;
   public static int logoPlaceholder = R.drawable.logo_placeholder;
   public static int page_loader = R.drawable.page_loader;
   public static int placeholder = R.drawable.placeholder;
   public static int posterPlaceholder = R.drawable.poster_placeholder;
}
