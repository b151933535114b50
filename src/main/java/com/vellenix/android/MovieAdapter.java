/*
 * Turns a list of movie items into poster cards for a RecyclerView. In plain mode it shows titled
 * posters; in rank mode it shows numbered cards, at most ten. The constructor filters the raw list
 * once and prefetches posters for the first twelve kept items, and every later call reads that
 * filtered list. Binding loads each poster through PosterImageLoader with the key from
 * buildMovieKey, the same key prefetching used. A tap opens MovieDetailsActivity and a long press
 * opens the category screen, both through GuestAccess.startActivityGuarded.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class MovieAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * Chooses the ranked layout and sizes, shows the rank number instead of the title, and caps
     * the item count at ten.
     */
    private final boolean rankMode;
    private final List<MovieItem> items;

    public MovieAdapter(Activity activity, List<MovieItem> rawItems, boolean rankMode) {
        this.activity = activity;
        this.rankMode = rankMode;
        ArrayList<MovieItem> filtered = new ArrayList<>();
        Iterator<MovieItem> iterator = rawItems.iterator();
        while (iterator.hasNext()) {
            MovieItem item = iterator.next();
            // The \b word boundaries mean "leg" and "sub" must stand alone: "film (leg)" and "film
            // sub" are dropped, while "legacy" and "submarine" stay; (?s) lets the dots also match
            // line breaks in a name.
            String name = item.getName().toLowerCase(Locale.ROOT);
            // blocked entries and subtitled releases are left out
            boolean shouldBlock = SportsFilter.INSTANCE.isAdultGame(item) || name.matches("(?s).*\\bleg\\b.*") || StringsKt.contains(name, "legendado", false) || name.matches("(?s).*\\bsub\\b.*") || StringsKt.contains(name, "subtitled", false);
            if (!shouldBlock) {
                filtered.add(item);
            }
        }
        this.items = filtered;
        Iterable<MovieItem> firstItems = CollectionsKt.take(this.items, 12);
        ArrayList<Pair<String, String>> prefetchList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(firstItems, 10));
        for (MovieItem item : firstItems) {
            prefetchList.add(TuplesKt.to(item.getLogo(), buildMovieKey(item)));
        }
        PosterImageLoader.INSTANCE.prefetch(this.activity, prefetchList, 12);
    }

    /**
     * When bit 4 of mask is set, rankMode is replaced by false; otherwise the passed value is
     * used. For example, mask 4 always gives plain mode. The marker argument is never read.
     */
    public MovieAdapter(Activity activity, List<MovieItem> rawItems, boolean rankMode, int mask, DefaultConstructorMarker marker) {
        this(activity, rawItems, (mask & 4) != 0 ? false : rankMode);
    }

    /**
     * Passes the title, stream URL, logo, category and guest_free flag as extras. Nothing happens
     * once the activity is finishing or destroyed, and any exception while building or starting
     * the intent is swallowed, so a failed tap stays silent.
     */
    private static void onItemClick(MovieAdapter adapter, String name, MovieItem item, View view) {
        try {
            if (!adapter.activity.isFinishing() && !adapter.activity.isDestroyed()) {
                Intent intent = new Intent(adapter.activity, MovieDetailsActivity.class);
                intent.putExtra("title", name);
                intent.putExtra("url", item.getUrl());
                intent.putExtra("logo", item.getLogo());
                intent.putExtra("category", item.getCategory());
                intent.putExtra("guest_free", GuestAccess.isFreeChannel(item));
                GuestAccess.startActivityGuarded(adapter.activity, intent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefetching and binding both build their key here from the same four arguments, so
     * PosterImageLoader gets identical input for an item in both places.
     */
    private String buildMovieKey(MovieItem item) {
        return PosterImageLoader.INSTANCE.buildKey("movie", item.getUrl(), item.getName(), item.getCategory());
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // getOrNull gives null for a position outside the filtered list, so such a position binds
        // nothing instead of throwing.
        MovieItem item = (MovieItem) CollectionsKt.getOrNull(this.items, position);
        if (item == null) {
            return;
        }
        String name = item.getName();
        // rank and title are never shown together; position 0 shows
        // "1"
        holder.getRank().setVisibility(this.rankMode ? View.VISIBLE : View.GONE);
        holder.getRank().setText(String.valueOf(position + 1));
        holder.getTitle().setVisibility(this.rankMode ? View.GONE : View.VISIBLE);
        PosterImageLoader.INSTANCE.bindTitle(holder.getTitle(), name);
        PosterImageLoader.INSTANCE.loadInto(this.activity, holder.getPoster(), item.getLogo(), this.buildMovieKey(item), R.drawable.ic_poster_placeholder, null, null);
        // Holders are reused across positions, so the scale is reset on every bind and none left
        // over from earlier use carries over.
        holder.itemView.setScaleX(1.0f);
        holder.itemView.setScaleY(1.0f);
        // The listener is replaced on every bind, so a reused holder always opens the item it
        // currently shows.
        holder.itemView.setOnClickListener(view -> onItemClick(this, name, item, view));
        // A long press opens the page of the movie's category, keyed by the category's name.
        holder.itemView.setOnLongClickListener(view -> {
            GuestAccess.startActivityGuarded(this.activity, new Intent(this.activity, CategoryContentsActivity.class).putExtra("content_type", "movie").putExtra("category", item.getCategory()).putExtra("category_key", item.getCategory()).putExtra("screen_title", item.getCategory()));
            return true;
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = this.rankMode ? LayoutIds.rankedMovieItem : LayoutIds.movieItem;
        View view = LayoutInflater.from(this.activity).inflate(layout, parent, false);
        View cardView = view.findViewById(ViewIds.card);
        CardView card = cardView instanceof CardView ? (CardView) cardView : null;
        if (card != null) {
            // The corner radius reuses PosterImageLoader's spacing value; turning off compat
            // padding and corner-overlap prevention stops CardView from adding padding of its own.
            card.setRadius(PosterImageLoader.INSTANCE.getSpacing(this.activity));
            card.setPreventCornerOverlap(false);
            card.setUseCompatPadding(false);
        }
        int width = this.rankMode ? this.activity.getResources().getDimensionPixelSize(ResourceIds.rankedItemWidth) : PosterImageLoader.INSTANCE.getDefaultWidth(this.activity);
        int height = this.rankMode ? this.activity.getResources().getDimensionPixelSize(ResourceIds.rankedItemHeight) : this.activity.getResources().getDimensionPixelSize(ResourceIds.posterItemHeight);
        int spacing = this.activity.getResources().getDimensionPixelSize(ResourceIds.itemSpacing);
        ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, spacing, 0);
        view.setLayoutParams(layoutParams);
        FocusDisabler.INSTANCE.disableViewFocus(view);
        return new ViewHolder(view);
    }

    /**
     * Removes any tag left on the poster view, so a recycled holder does not carry one from its
     * previous item.
     */
    public void onViewRecycled(ViewHolder holder) {
        holder.getPoster().setTag(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // In rank mode, 25 kept items give 10 and 4 give 4; in plain mode every kept item is
        // shown.
        return this.rankMode ? Math.min(10, this.items.size()) : this.items.size();
    }

    /**
     * The adapter is declared without a type argument, so the framework calls this overload. It
     * casts to the nested ViewHolder, which onCreateViewHolder always returns.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((ViewHolder) holder);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView poster;
        private final TextView rank;
        private final TextView title;

        public ViewHolder(View view) {
            super(view);
            this.poster = (ImageView) view.findViewById(ViewIds.poster);
            this.rank = (TextView) view.findViewById(ViewIds.rank);
            this.title = (TextView) view.findViewById(ViewIds.title);
        }

        public final ImageView getPoster() {
            return this.poster;
        }

        public final TextView getTitle() {
            return this.title;
        }

        public final TextView getRank() {
            return this.rank;
        }
    }
}
