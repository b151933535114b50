/*
 * Shows series as poster cards in a RecyclerView, either as a plain list with title labels or,
 * when numbered, as a ranking of at most ten entries with position numbers and a different layout.
 * The constructor filters the incoming list once. It drops items that SportsFilter flags and names
 * that look like subtitled versions, then prefetches posters for the first twelve items kept,
 * using the same cache keys as binding. Binding loads the poster and title through
 * PosterImageLoader. A tap opens SeriesDetailsActivity and a long press opens the category's page,
 * both through GuestAccess. Recycling clears the poster's tag before RecyclerView reuses the
 * holder.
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
import java.util.List;
import java.util.Locale;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class SeriesAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    private final List<SeriesItem> items;
    /**
     * Chooses the layout, the card size, the ten-item cap and whether the number or the label is
     * shown.
     */
    private final boolean numbered;

    public SeriesAdapter(Activity activity, List list, boolean numbered) {
        this.activity = activity;
        this.numbered = numbered;
        // Skip filtered entries and subtitled versions
        ArrayList arrayList2 = new ArrayList();
        for (Object next : list) {
            String lowerCase = ((SeriesItem) next).getNome().toLowerCase(Locale.ROOT);
            // Names are lowercased with Locale.ROOT, so every check ignores case. \bleg\b and
            // \bsub\b match only whole words, so "legend" or "subway" pass while a separate "leg"
            // or "sub" is dropped. The contains checks catch "legendado" and "subtitled" anywhere
            // in the name, and (?s) lets the regexes span line breaks.
            if (!(SportsFilter.INSTANCE.isAdultEvent((SeriesItem) next) || lowerCase.matches("(?s).*\\bleg\\b.*") || StringsKt.contains(lowerCase, "legendado", false) || lowerCase.matches("(?s).*\\bsub\\b.*") || StringsKt.contains(lowerCase, "subtitled", false))) {
                arrayList2.add(next);
            }
        }
        // items is a new list, so later changes to the caller's list do not reach the adapter.
        this.items = arrayList2;
        // Prefetch the posters of the first 12 items
        PosterImageLoader loader = PosterImageLoader.INSTANCE;
        Activity activity2 = this.activity;
        Iterable iterableTake = CollectionsKt.take(this.items, 12);
        ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableTake, 10));
        for (Object next : iterableTake) {
            SeriesItem seriesItem = (SeriesItem) next;
            // Each pair holds the poster URL and the same cache key that bindItem later passes to
            // loadInto.
            arrayList3.add(TuplesKt.to(seriesItem.getLogo(), buildCacheKey(seriesItem)));
        }
        // The limit passed is prefetch's default of 12.
        loader.prefetch(activity2, arrayList3, 12);
    }

    // Default-argument constructor: bit 4 of the mask selects numbered = false.
    public SeriesAdapter(Activity activity, List list, boolean numbered, int mask, DefaultConstructorMarker marker) {
        // When bit 4 is clear, the caller's numbered is kept.
        this(activity, list, (mask & 4) != 0 ? false : numbered);
    }

    /**
     * name is the name captured when the item was bound, not re-read at click time.
     */
    private static final void onSeriesClick(SeriesAdapter seriesAdapter, SeriesItem seriesItem, String name, View view) {
        try {
            // Does nothing once the host activity is finishing or destroyed.
            if (seriesAdapter.activity.isFinishing() || seriesAdapter.activity.isDestroyed()) {
                return;
            }
            CatalogRepository catalogRepository = new CatalogRepository(seriesAdapter.activity);
            String seriesId = seriesItem.getSeriesId();
            // A blank stored id falls back to a lookup by name. If that is blank too, the intent
            // carries no series_id, only the name, poster and category.
            if (StringsKt.isBlank(seriesId)) {
                seriesId = catalogRepository.findSeriesId(name);
            }
            Intent intent = new Intent(seriesAdapter.activity, SeriesDetailsActivity.class);
            if (!StringsKt.isBlank(seriesId)) {
                intent.putExtra("series_id", seriesId);
            }
            intent.putExtra("serie", name);
            intent.putExtra("poster", seriesItem.getLogo());
            intent.putExtra("category", seriesItem.getCategory());
            // Any exception while building or starting the intent is swallowed, so a failed tap
            // does nothing.
            GuestAccess.startActivityGuarded(seriesAdapter.activity, intent);
        } catch (Exception e) {
            // Navigation failures are ignored
        }
    }

    private final String buildCacheKey(SeriesItem seriesItem) {
        // Builds the key from the fixed type "series" plus the id, name and category, so prefetch
        // and bind use the same cache entry.
        return PosterImageLoader.INSTANCE.buildKey("series", seriesItem.getSeriesId(), seriesItem.getNome(), seriesItem.getCategory());
    }

    public void bindItem(SeriesViewHolder seriesViewHolder, int position) {
        // An out-of-range position binds nothing instead of throwing.
        SeriesItem seriesItemOrNull = (SeriesItem) CollectionsKt.getOrNull(this.items, position);
        if (seriesItemOrNull == null) {
            return;
        }
        String name = seriesItemOrNull.getNome();
        // Exactly one of number and label shows. The number is
        // 1-based: position 0 shows "1".
        seriesViewHolder.getNumber().setVisibility(this.numbered ? View.VISIBLE : View.GONE);
        seriesViewHolder.getNumber().setText(String.valueOf(position + 1));
        seriesViewHolder.getLabel().setVisibility(this.numbered ? View.GONE : View.VISIBLE);
        PosterImageLoader posterImageLoader = PosterImageLoader.INSTANCE;
        posterImageLoader.bindTitle(seriesViewHolder.getLabel(), name);
        // The last three arguments are loadInto's defaults.
        posterImageLoader.loadInto(this.activity, seriesViewHolder.getPoster(), seriesItemOrNull.getLogo(), buildCacheKey(seriesItemOrNull), R.drawable.ic_poster_placeholder, null, null);
        // Resets any scale a recycled view still carries to its normal size.
        seriesViewHolder.itemView.setScaleX(1.0f);
        seriesViewHolder.itemView.setScaleY(1.0f);
        // The name is read at bind time, so the click sends the name that was bound.
        seriesViewHolder.itemView.setOnClickListener(view -> onSeriesClick(this, seriesItemOrNull, name, view));
        // A long press opens the page of the series' category, keyed by the category's name.
        seriesViewHolder.itemView.setOnLongClickListener(view -> {
            // The category string is sent three times: as the category, the category key and the
            // screen title.
            GuestAccess.startActivityGuarded(this.activity, new Intent(this.activity, CategoryContentsActivity.class).putExtra("content_type", "series").putExtra("category", seriesItemOrNull.getCategory()).putExtra("category_key", seriesItemOrNull.getCategory()).putExtra("screen_title", seriesItemOrNull.getCategory()));
            return true;
        });
    }

    @Override
    public SeriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Numbered mode inflates the ranked layout; otherwise the plain series layout is used.
        int layoutResId = this.numbered ? StringResIds.itemSeriesRanked : StringResIds.itemSeries;
        View viewInflate = LayoutInflater.from(this.activity).inflate(layoutResId, parent, false);
        View viewFindViewById = viewInflate.findViewById(ViewIds.posterCard);
        // A posterCard that is missing or is not a CardView becomes null, and the corner styling
        // is skipped.
        if (!(viewFindViewById instanceof CardView)) {
            viewFindViewById = null;
        }
        CardView cardView = (CardView) viewFindViewById;
        if (cardView != null) {
            cardView.setRadius(PosterImageLoader.INSTANCE.getSpacing(this.activity));
            cardView.setPreventCornerOverlap(false);
            cardView.setUseCompatPadding(false);
        }
        // Numbered cards take fixed ranked dimensions. Plain cards take their width from
        // PosterImageLoader and their height from a resource.
        int dimensionPixelSize = this.numbered ? this.activity.getResources().getDimensionPixelSize(ResourceIds.rankedPosterWidth) : PosterImageLoader.INSTANCE.getDefaultWidth(this.activity);
        int dimensionPixelSize2 = this.numbered ? this.activity.getResources().getDimensionPixelSize(ResourceIds.rankedPosterHeight) : this.activity.getResources().getDimensionPixelSize(ResourceIds.posterItemHeight);
        int dimensionPixelSize3 = this.activity.getResources().getDimensionPixelSize(ResourceIds.posterSpacing);
        ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(dimensionPixelSize, dimensionPixelSize2);
        // Only a right margin is set, which spaces each card from the next one.
        layoutParams.setMargins(0, 0, dimensionPixelSize3, 0);
        viewInflate.setLayoutParams(layoutParams);
        FocusDisabler.INSTANCE.disableViewFocus(viewInflate);
        return new SeriesViewHolder(viewInflate);
    }

    public void recycleHolder(SeriesViewHolder seriesViewHolder) {
        seriesViewHolder.getPoster().setTag(null);
        super.onViewRecycled(seriesViewHolder);
    }

    @Override
    public int getItemCount() {
        // Numbered mode caps the count at 10. With 25 items kept, 10 rows show; with 4 kept, 4
        // show.
        return this.numbered ? Math.min(10, this.items.size()) : this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SeriesViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((SeriesViewHolder) holder);
    }

    public static final class SeriesViewHolder extends RecyclerView.ViewHolder {
        private final ImageView poster;
        private final TextView number;
        private final TextView label;

        public SeriesViewHolder(View view) {
            super(view);
            this.poster = (ImageView) view.findViewById(ViewIds.posterImage);
            this.number = (TextView) view.findViewById(ViewIds.rankNumber);
            this.label = (TextView) view.findViewById(ViewIds.titleLabel);
        }

        public final ImageView getPoster() {
            return this.poster;
        }

        public final TextView getLabel() {
            return this.label;
        }

        public final TextView getNumber() {
            return this.number;
        }
    }
}
