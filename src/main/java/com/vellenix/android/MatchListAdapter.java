/*
 * ListView adapter that shows MatchListItem rows. Each row shows a title, a rating made up from
 * the title, and a poster loaded through PosterImageLoader. Clicking a row passes its item to the
 * onItemClick callback. buildDetail builds the poster key, and both getView and the prefetch in
 * notifyDataSetChanged use it, so both use the same key for the same item. The item list is held
 * by reference, so callers change it and then call notifyDataSetChanged.
 */
package com.vellenix.android;

import kotlin.random.RandomKt;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;


public final class MatchListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List items;
    private final Function1 onItemClick;
    /**
     * Title to formatted rating string. It is never cleared, so it holds one entry for each
     * distinct title shown.
     */
    private final HashMap ratingCache;
  public MatchListAdapter(Activity activity, List items, Function1 onItemClick){
    this.activity = activity;
    this.items = items;
    this.onItemClick = onItemClick;
    ratingCache = new HashMap<>();
  }
  /**
   * Passes the bound item to the callback. The clicked view is not used.
   */
  private static final void onItemClicked(MatchListAdapter adapter,MatchListItem item,View view){
    adapter.onItemClick.invoke(item);
  }
  private final String buildDetail(MatchListItem item){
    // A type equal to "series" in any letter case gives "series". Any other type, including null,
    // gives "movie".
    String kind = !kotlin.text.StringsKt.equals(item.getType(), "series", true) ? "movie" : "series";
    return PosterImageLoader.INSTANCE.buildKey(kind, item.getId(), item.getTitle(), item.getType());
  }
  // Display rating derived from the title's hash, cached per title.
  private final String ratingText(String title){
    Map ratingCache = this.ratingCache;
    Object text = ratingCache.get(title);
    if(text == null){
      // The title's hashCode seeds the generator, so the same title always gets the same value in
      // [6.0, 9.5), such as "⭐ 7.3". String.format uses the default locale, so the decimal mark
      // can be a comma.
      text = String.format("⭐ %.1f",Arrays.copyOf(new Object[]{Double.valueOf(RandomKt.Random(title.hashCode()).nextDouble(6.0,9.5))},1));
      ratingCache.put(title,text);
    }
    return (String) text;
  }
  @Override
  public MatchListItem getItem(int index){
    return (MatchListItem) items.get(index);
  }
  @Override
  public int getCount(){
    return items.size();
  }
  @Override
  public long getItemId(int index2){
    return index2;
  }
  @Override
  public View getView(int index3,View view,ViewGroup viewGroup){
    View inflatedView = view;
    // Reuses a recycled row when ListView passes one and inflates only when it is null.
    if(inflatedView == null){
      inflatedView = LayoutInflater.from(activity).inflate(R.layout.item_event,viewGroup,false);
    }
    // Applied on every bind, to recycled rows as well as new ones.
    FocusDisabler.INSTANCE.disableViewFocus(inflatedView);
    ImageView logoView = (ImageView) inflatedView.findViewById(ViewIds.logo);
    TextView titleView = (TextView) inflatedView.findViewById(ViewIds.title);
    TextView ratingView = (TextView) inflatedView.findViewById(ViewIds.rating);
    MatchListItem item = (MatchListItem) items.get(index3);
    PosterImageLoader loader = PosterImageLoader.INSTANCE;
    loader.bindTitle(titleView,item.getTitle());
    ratingView.setText(ratingText(item.getTitle()));
    String detail = buildDetail(item);
    loader.loadInto(activity,logoView,item.getImageUrl(),detail,R.drawable.ic_poster_placeholder,null,null);
    MatchListAdapter adapter = this;
    // The listener is replaced on each bind, so a recycled row always reports the item it
    // currently shows.
    inflatedView.setOnClickListener(clicked -> onItemClicked(adapter,item,clicked));
    return inflatedView;
  }
  // Prefetches posters for the first items before refreshing.
  @Override
  public void notifyDataSetChanged(){
    try {
      PosterImageLoader loader = PosterImageLoader.INSTANCE;
      Activity activity = this.activity;
      // Prefetches posters for at most the first 12 items, with each image URL paired with its
      // poster key.
      Iterable firstItems = CollectionsKt.take(items, 12);
      ArrayList rows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(firstItems, 10));
      for(MatchListItem item : (Iterable<MatchListItem>) firstItems) {
        rows.add(TuplesKt.to(item.getImageUrl(),buildDetail(item)));
      }
      // Any failure in the prefetch is swallowed, so the list refresh below still runs.
      loader.prefetch(activity,rows,12);
    } catch(Exception ignored) {
    }
    super.notifyDataSetChanged();
  }
}
