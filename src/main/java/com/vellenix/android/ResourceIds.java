/*
 * Holds Android resource ids as mutable static int fields, so layout code can look up dimensions
 * by field name. The first groups are literal integers. The last group copies the generated
 * R.dimen constants when the class is initialized. No field is final, so any code can reassign
 * one.
 */
package com.vellenix.android;

public abstract class ResourceIds {
    public static int dimen7f070080 = 2131165312;
    public static int dimen7f070081 = 2131165313;

    public static int dimen7f0701cd = 2131165645;
    public static int dimen7f0701ce = 2131165646;
    public static int dimen7f0701cf = 2131165647;
    /**
     * RoundedPosterImageView reads this id for its corner radius.
     */
    public static int cornerRadiusDimen = 2131165648;
    public static int dimen7f0701d1 = 2131165649;
    public static int dimen7f0701d2 = 2131165650;
    public static int dimen7f0701d3 = 2131165651;
    public static int dimen7f0701d4 = 2131165652;

    public static int dimen7f0701e5 = 2131165669;
    public static int dimen7f0701e6 = 2131165670;

    /**
     * These follow the generated resource table after a rebuild; the literal integers above stay
     * fixed.
     */
    public static int itemSpacing = R.dimen.itemSpacing;
    public static int posterItemHeight = R.dimen.posterItemHeight;
    public static int posterSpacing = R.dimen.posterSpacing;
    public static int rankedItemWidth = R.dimen.rankedItemWidth;
    public static int rankedItemHeight = R.dimen.rankedItemHeight;
    public static int rankedPosterWidth = R.dimen.rankedPosterWidth;
    public static int rankedPosterHeight = R.dimen.rankedPosterHeight;
}
