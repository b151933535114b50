/*
 * Resource ids as static ints: a block of fields named after, and set to, their own literal
 * values, followed by fields that take layout ids from the generated R.
 */
package com.vellenix.android;

public abstract class StringResIds {
   /**
    * Each literal field repeats its value in its name; code using one depends on that fixed
    * number, not on a lookup in R.
    */
   public static int id2131623964 = 2131623964;
   public static int id2131623965 = 2131623965;
   public static int id2131623966 = 2131623966;
   public static int id2131623967 = 2131623967;
   public static int id2131623968 = 2131623968;
   public static int id2131623969 = 2131623969;
   public static int id2131623970 = 2131623970;
   public static int id2131623971 = 2131623971;
   public static int id2131623972 = 2131623972;
   public static int id2131623973 = 2131623973;
   public static int id2131623974 = 2131623974;
   public static int id2131623975 = 2131623975;
   public static int id2131623976 = 2131623976;
   public static int id2131623977 = 2131623977;
   public static int id2131623978 = 2131623978;
   public static int id2131623979 = 2131623979;
   public static int id2131623981 = 2131623981;
   public static int id2131623991 = 2131623991;
   public static int id2131623992 = 2131623992;
   public static int id2131624005 = 2131624005;
   public static int id2131624006 = 2131624006;
   public static int id2131624007 = 2131624007;
   /**
    * Order is not numeric here: id2131624082 sits between ...007 and ...008, and ...083 between
    * ...010 and ...011; each field is independent, so the order carries no meaning.
    */
   public static int id2131624082 = 2131624082;
   public static int id2131624008 = 2131624008;
   public static int id2131624009 = 2131624009;
   public static int id2131624010 = 2131624010;
   public static int id2131624083 = 2131624083;
   public static int id2131624011 = 2131624011;
   public static int id2131624012 = 2131624012;
   public static int id2131624013 = 2131624013;
   public static int id2131624015 = 2131624015;
   public static int id2131624016 = 2131624016;
   public static int id2131624017 = 2131624017;
   public static int id2131624078 = 2131624078;
   public static int id2131624079 = 2131624079;
   public static int id2131624080 = 2131624080;
   public static int id2131624081 = 2131624081;
   /**
    * The fields the callers name are layouts (setContentView, inflate, ArrayAdapter rows).
    */
   public static int activityBlocked = R.layout.activity_blocked;
   /**
    * Every R-based field below keeps the value the generated R assigns, so these follow the
    * layouts when ids change between builds.
    */
   public static int activityCastConnect = R.layout.activity_cast_connect;
   public static int activity_movies = R.layout.activity_movies;
   public static int activity_player_tv = R.layout.activity_player_tv;
   public static int dialog_category_picker = R.layout.dialog_category_picker;
   /**
    * dialog_search points at dialog_search_movies, so the field name drops the layout's suffix;
    * search for the layout name when tracing where it is inflated.
    */
   public static int dialog_search = R.layout.dialog_search_movies;
   /**
    * Camel-case fields such as downloadDialog point at snake_case layouts (download_dialog here),
    * unlike activity_movies and the other snake_case fields, whose names match exactly.
    */
   public static int downloadDialog = R.layout.download_dialog;
   public static int epgGuideDialog = R.layout.epg_guide_dialog;
   public static int epgGuideItem = R.layout.epg_guide_item;
   public static int itemLogo = R.layout.item_logo;
   public static int itemSeries = R.layout.item_series;
   public static int itemSeriesRanked = R.layout.item_series_ranked;
   public static int item_category_option = R.layout.item_category_option;
   public static int item_movie_grid = R.layout.item_movie_grid;
   public static int spinner_dropdown_category = R.layout.spinner_dropdown_category;
   public static int spinner_item_category = R.layout.spinner_item_category;
   public static int streamingBrowse = R.layout.streaming_browse;
   public static int streamingItem = R.layout.streaming_item;
}
