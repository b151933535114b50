/*
 * Binds MovieItem entries to RecyclerView cards showing a poster, a title and a watch-progress
 * bar. Movie progress comes from position and duration keys in "PlayerPrefs"; series progress
 * averages per-episode progress from "series_cache" over the episode list from CatalogRepository.
 * The bar's width is set in a posted callback once the container has a laid-out width. Card taps
 * call onCardClick with the item, and the action button calls onActionClick with the item and its
 * position. The constructor prefetches posters for up to the first 12 items.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import kotlin.ranges.RangesKt;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Adapter for media cards showing poster, title and watch progress.
 */
public final class MediaCardAdapter extends RecyclerView.Adapter<MediaCardAdapter.MediaCardViewHolder> {
    private final Activity activity;
    /**
     * Held by reference; getItemCount and binding read it directly.
     */
    private final List<MovieItem> items;
    private final Function1 onCardClick;
    /**
     * Invoked with the item and the adapter position captured at bind time.
     */
    private final Function2 onActionClick;

    public MediaCardAdapter(Activity activity, List<MovieItem> items, Function1 onCardClick, Function2 onActionClick) {
        this.activity = activity;
        this.items = items;
        this.onCardClick = onCardClick;
        this.onActionClick = onActionClick;
        PosterImageLoader loader = PosterImageLoader.INSTANCE;
        // Preload posters of the first cards
        Iterable iterable = CollectionsKt.take(items, 12);
        // collectionSizeOrDefault uses the collection's size, or 10 when it has none; each pair is
        // the logo and the media link key built by buildMediaLink.
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (MovieItem item : (Iterable<MovieItem>) iterable) {
            list.add(TuplesKt.to(item.getLogo(), buildMediaLink(item)));
        }
        loader.prefetch(activity, list, 12);
    }

    /**
     * Done episodes count 1, partly watched ones position/duration clamped to 0..1, others 0; e.g.
     * one done, one at 30 of 60 and one unstarted give (1 + 0.5 + 0) / 3 = 0.5. An empty list or
     * any Exception gives 0.
     */
    private final float seriesProgress(String seriesName, SharedPreferences prefs) {
        float progress = 0.0F;
        try {
            // A new CatalogRepository is created on each call, which happens on every bind of a
            // series card.
            List episodes = new CatalogRepository(activity).getEpisodes(seriesName);
            if (episodes.isEmpty()) {
                return 0.0F;
            }
            int count = 0;
            float watched = 0.0F;
            for (Object episode : episodes) {
                String episodeId = ((EpisodeItem) episode).getUrl();
                if (prefs.getBoolean("series_done_" + episodeId, false)) {
                    watched += 1.0F;
                } else {
                    long position = prefs.getLong("series_pos_" + episodeId, 0L);
                    long duration = prefs.getLong("series_dur_" + episodeId, 0L);
                    // Both values must be positive; a missing duration leaves the episode at 0.
                    if (duration > 0L && position > 0L) {
                        watched += RangesKt.coerceIn((float) position / duration, 0.0F, 1.0F);
                    }
                }
                count++;
            }
            if (count != 0) {
                progress = RangesKt.coerceIn(watched / count, 0.0F, 1.0F);
            }
        } catch (Exception e) {
        }
        return progress;
    }

    /**
     * Apply progress bar width proportional to watch fraction, using current container width.
     * Called via post{} so the container has been laid out and has a real width.
     */
    private static final void applyProgressWidth(MediaCardViewHolder holder, float fraction) {
        // The width is at least 3 px so tiny progress stays visible; e.g. a 300 px container at
        // 0.25 gives 75, at 0.005 gives 1, raised to 3.
        int width = RangesKt.coerceAtLeast((int) (holder.getProgressContainer().getWidth() * fraction), 3);
        ViewGroup.LayoutParams layoutParams = holder.getProgressTrack().getLayoutParams();
        layoutParams.width = width;
        holder.getProgressTrack().setLayoutParams(layoutParams);
    }

    @Override
    public void onBindViewHolder(MediaCardViewHolder holder, int position) {
        MovieItem item = items.get(position);
        try {
            // Styling sits in its own try, so a theme failure still lets the poster, title and
            // progress bind.
            int accentColor = AccentTheme.INSTANCE.accentColor(activity);
            View progressTrack = holder.getProgressTrack();
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            // A very large radius gives rounded ends at any bar height.
            drawable.setCornerRadius(999.0F);
            drawable.setColor(accentColor);
            progressTrack.setBackground(drawable);
            // A white track at alpha 52 of 255 sits behind the accent-coloured bar.
            holder.getProgressContainer().setBackgroundColor(Color.argb(52, 255, 255, 255));
        } catch (Throwable e) {
        }
        PosterImageLoader loader = PosterImageLoader.INSTANCE;
        // Shows the placeholder while loading and uses the same width and height values as the
        // card size set in onCreateViewHolder.
        loader.loadInto(activity, holder.getPosterImage(), item.getLogo(), buildMediaLink(item), R.drawable.ic_poster_placeholder,
                loader.getDefaultWidth(activity), loader.getMinPosterWidth(activity));
        loader.bindTitle(holder.getTitleView(), item.getName());
        SharedPreferences playerPrefs = activity.getSharedPreferences("PlayerPrefs", 0);
        SharedPreferences seriesPrefs = activity.getSharedPreferences("series_cache", 0);
        float progress = 0.0F;
        long moviePosition = playerPrefs.getLong("movie_pos_" + item.getUrl(), 0L);
        long movieDuration = playerPrefs.getLong("movie_dur_" + item.getUrl(), 0L);
        // A saved movie position wins even for a series category; only without one does the series
        // path run.
        if (movieDuration > 0L && moviePosition > 0L) {
            progress = RangesKt.coerceIn((float) moviePosition / movieDuration, 0.0F, 1.0F);
        } else if (StringsKt.isBlank(item.getUrl()) || StringsKt.contains(item.getCategory(), "serie", true)) {
            progress = seriesProgress(item.getName(), seriesPrefs);
        }
        ViewGroup.LayoutParams layoutParams = holder.getProgressTrack().getLayoutParams();
        // Recycled holders keep the previous card's width, so it is zeroed before the posted
        // update runs.
        layoutParams.width = 0;
        holder.getProgressTrack().setLayoutParams(layoutParams);
        if (progress > 0.0F) {
            float fraction = progress;
            holder.getProgressContainer().setVisibility(View.VISIBLE);
            // post defers the update until the container has a real width; fraction is copied into
            // an effectively final local for the lambda.
            holder.getProgressContainer().post(() -> applyProgressWidth(holder, fraction));
        } else {
            holder.getProgressContainer().setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(view -> onCardClick.invoke(item));
        holder.getActionButton().setOnClickListener(view -> onActionClick.invoke(item, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MediaCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_media_card, parent, false);
        PosterImageLoader loader = PosterImageLoader.INSTANCE;
        int width = loader.getDefaultWidth(activity);
        // The card height is taken from getMinPosterWidth, its width from getDefaultWidth.
        int height = loader.getMinPosterWidth(activity);
        // Half the spacing on each side gives a full card_spacing gap between neighbouring cards.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.card_spacing) / 2;
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(width, height);
        params.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(params);
        AccentTheme.INSTANCE.setFocusStyle(view, activity);
        return new MediaCardViewHolder(view);
    }

    private final String buildMediaLink(MovieItem item) {
        // "movie" only when the category lacks "serie" and the URL is non-blank, the same test
        // onBindViewHolder uses to pick movie or series progress; the URL is passed twice.
        String type = !StringsKt.contains(item.getCategory(), "serie", true) && !StringsKt.isBlank(item.getUrl()) ? "movie" : "series";
        return PosterImageLoader.INSTANCE.buildKey(type, item.getUrl(), item.getUrl(), item.getCategory());
    }

    @Override
    public void onViewRecycled(MediaCardViewHolder holder) {
        // Clears the poster's tag before the holder is reused for another item.
        holder.getPosterImage().setTag(null);
        super.onViewRecycled(holder);
    }

    /**
     * Looks up the card's child views once per inflated view.
     */
    public static final class MediaCardViewHolder extends RecyclerView.ViewHolder {
        private final ImageView posterImage;
        private final ImageView actionButton;
        private final TextView titleView;
        private final View progressTrack;
        private final FrameLayout progressContainer;

        public MediaCardViewHolder(View view) {
            super(view);
            posterImage = (ImageView) view.findViewById(R.id.poster_image);
            actionButton = (ImageView) view.findViewById(R.id.action_button);
            progressTrack = view.findViewById(R.id.progress_track);
            progressContainer = (FrameLayout) view.findViewById(R.id.progress_container);
            titleView = (TextView) view.findViewById(R.id.card_title);
        }

        public final ImageView getPosterImage() {
            return posterImage;
        }

        public final ImageView getActionButton() {
            return actionButton;
        }

        public final TextView getTitleView() {
            return titleView;
        }

        public final View getProgressTrack() {
            return progressTrack;
        }

        public final FrameLayout getProgressContainer() {
            return progressContainer;
        }
    }
}
