/*
 * Shows a list of `GameItem` as clickable, focus-animated match cards in a `RecyclerView`.
 * `onCreateViewHolder` inflates one card layout, passes it to `FocusDisabler` and wraps it in a
 * `MatchViewHolder` that looks up its seven child views once. `onBindViewHolder` routes through
 * `bindItem` to `MatchViewHolder.bind`. That method fills the texts with fallbacks for blank
 * values, styles three labels as badges in the activity's accent colour, loads both team logos
 * through Glide, and rewires click and focus listeners. The adapter keeps the caller's list
 * reference and the click callback. The holder reads the activity through the outer instance for
 * density and colour.
 */
package com.vellenix.android;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;



public final class MatchAdapter extends RecyclerView.Adapter<com.vellenix.android.MatchAdapter.MatchViewHolder> {
    private final Activity activity;

    /**
     * Indexed directly by adapter position, so it must match what `getItemCount` reported when the
     * bind happens.
     */
    private final List<com.vellenix.android.GameItem> items;

    /**
     * Invoked with the bound `GameItem` when a card is clicked. Its return value is ignored.
     */
    private final Function1 onItemClick;

    public MatchAdapter(Activity activity, List<com.vellenix.android.GameItem> items, Function1 onItemClick) {
        this.activity = activity;
        this.items = items;
        this.onItemClick = onItemClick;
    }

    /**
     * `position` must be within `items`, otherwise `List.get` throws `IndexOutOfBoundsException`.
     */
    public void bindItem(com.vellenix.android.MatchAdapter.MatchViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public com.vellenix.android.MatchAdapter.MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // `attachToRoot` is false because `RecyclerView` adds the holder's view itself. Attaching
        // here would give the view a parent twice.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemMatch, parent, false);
        // Runs once per inflated view, not on every rebind.
        FocusDisabler.INSTANCE.disableViewFocus(inflate);
        return new com.vellenix.android.MatchAdapter.MatchViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(com.vellenix.android.MatchAdapter.MatchViewHolder holder, int position) {
        bindItem((com.vellenix.android.MatchAdapter.MatchViewHolder) holder, position);
    }

    public final class MatchViewHolder extends RecyclerView.ViewHolder {

        private final ImageView awayLogoView;

        private final TextView awayTeamView;

        private final TextView channelView;

        private final TextView dateView;

        private final ImageView homeLogoView;

        private final TextView homeTeamView;

        private final TextView leagueView;

        /**
         * Caches the child views so each `bind` avoids repeated `findViewById` lookups.
         */
        public MatchViewHolder(View view) {
            super(view);
            this.leagueView = (TextView) view.findViewById(ViewIds.matchLeague);
            this.dateView = (TextView) view.findViewById(ViewIds.matchDate);
            this.homeTeamView = (TextView) view.findViewById(ViewIds.matchHomeTeam);
            this.awayTeamView = (TextView) view.findViewById(ViewIds.matchAwayTeam);
            this.channelView = (TextView) view.findViewById(ViewIds.matchChannel);
            this.homeLogoView = (ImageView) view.findViewById(ViewIds.matchHomeLogo);
            this.awayLogoView = (ImageView) view.findViewById(ViewIds.matchAwayLogo);
        }

        // Slightly enlarges the focused card and brings it above its neighbours.
        private static final void onFocusChanged(View view, boolean hasFocus) {
            // Cancels first so a fast focus-in then focus-out does not leave two animations
            // fighting. The new one starts from whatever scale the view is at. 1.035 grows the
            // card by 3.5% over 110 ms, and 1 restores it.
            view.animate().cancel();
            view.animate().scaleX(hasFocus ? 1.035f : 1f).scaleY(hasFocus ? 1.035f : 1f).setDuration(110L).start();
            if (hasFocus) {
                view.bringToFront();
            }
        }

        // Returns the first channel name in the list that is neither blank nor "desconhecido".
        private final String firstValidName(String value) {
            Object next;
            // Splits on any of `,` `•` `|` `/` and trims each piece lazily, so scanning stops at
            // the first good piece. For example, "desconhecido / ESPN, TNT" gives "desconhecido",
            // then "ESPN", and "ESPN" is returned.
            Iterator it = kotlin.sequences.SequencesKt.map(CollectionsKt.asSequence(StringsKt.split(value, new String[]{",", "•", "|", "/"}, false, 0)),
                    (Function1) part -> StringsKt.trim((String) part).toString()).iterator();
            while (true) {
                if (it.hasNext()) {
                    next = it.next();
                    String text = (String) next;
                    // The comparison ignores case, so "Desconhecido" is skipped as well.
                    if (!StringsKt.isBlank(text) && !StringsKt.equals(text, "desconhecido", true)) {
                        break;
                    }
                } else {
                    next = null;
                    break;
                }
            }
            String str = (String) next;
            // Returns "" when no piece qualifies, including for blank input. `bind` turns that
            // into its fallback text.
            return str == null ? "" : str;
        }

        /**
         * Builds a new drawable on each call, so each view owns its background rather than sharing
         * mutable state. Shape 0 is `GradientDrawable.RECTANGLE`. Corners are 11 dp and the stroke
         * is 1 dp in the accent colour, with the fill parsed from an ARGB hex string.
         */
        private final void applyBadgeBackground(TextView view) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(0);
            AccentTheme accentTheme = AccentTheme.INSTANCE;
            gradientDrawable.setCornerRadius(accentTheme.dp(MatchAdapter.this.activity, 11));
            gradientDrawable.setColor(Color.parseColor("#70101010"));
            gradientDrawable.setStroke(accentTheme.dp(MatchAdapter.this.activity, 1),
                    accentTheme.accentColor(MatchAdapter.this.activity));
            view.setBackground(gradientDrawable);
        }

        /**
         * Every bind overwrites every field, so a recycled holder shows none of its previous item.
         * Each Glide request is resized to 72x72 with no animation, and it shows the placeholder
         * drawable both while loading and on failure. Because each request targets the same
         * `ImageView`, the new load replaces any earlier one still pending for that view.
         */
        public final void bind(final GameItem item) {
            this.leagueView.setText(StringsKt.isBlank(item.getLeague()) ? "Futebol" : item.getLeague());
            TextView textView = this.dateView;
            // Drops blank parts before joining. Date D with time T gives "D • T", only one
            // non-blank part gives just that part, and both blank gives "", which becomes "Em
            // breve".
            Iterable dateParts = CollectionsKt.listOf(new String[]{item.getDate(), item.getTime()});
            Collection nonBlankParts = new ArrayList<>();
            for (Object part : dateParts) {
                if (!StringsKt.isBlank((String) part)) {
                    nonBlankParts.add(part);
                }
            }
            // A limit of -1 means no truncation, so the "..." marker is never used.
            String dateAndTime = CollectionsKt.joinToString(nonBlankParts, " • ", "", "", -1, "...", null);
            textView.setText(StringsKt.isBlank(dateAndTime) ? "Em breve" : dateAndTime);
            TextView textView2 = this.homeTeamView;
            boolean homeTeamBlank = StringsKt.isBlank(item.getHomeTeam());
            // One variable serves both teams. The home line reads it before the away check may
            // overwrite it, so the away team shows "A definir" only when its own name is blank.
            String undefinedText = "A definir";
            textView2.setText(homeTeamBlank ? undefinedText : item.getHomeTeam());
            TextView textView3 = this.awayTeamView;
            if (!StringsKt.isBlank(item.getAwayTeam())) {
                undefinedText = item.getAwayTeam();
            }
            textView3.setText(undefinedText);
            TextView textView4 = this.channelView;
            String channelName = firstValidName(item.getChannel());
            textView4.setText(StringsKt.isBlank(channelName) ? "Canal a confirmar" : channelName);
            applyBadgeBackground(this.leagueView);
            applyBadgeBackground(this.dateView);
            applyBadgeBackground(this.channelView);
            ((RequestBuilder) Glide.with(this.itemView).load(item.getHomeLogo()).override(72, 72).dontAnimate()
                    .placeholder(DrawableIds.logoPlaceholder).error(DrawableIds.logoPlaceholder)).into(this.homeLogoView);
            ((RequestBuilder) Glide.with(this.itemView).load(item.getAwayLogo()).override(72, 72).dontAnimate()
                    .placeholder(DrawableIds.logoPlaceholder).error(DrawableIds.logoPlaceholder)).into(this.awayLogoView);
            // Reassigned on each bind so the lambda captures the current item. A recycled card
            // therefore reports its new match, not the one it showed before.
            this.itemView.setOnClickListener(view -> {
                MatchAdapter.this.onItemClick.invoke(item);
            });
            this.itemView.setOnFocusChangeListener((view, focusChange) -> {
                MatchViewHolder.onFocusChanged(view, focusChange);
            });
        }
    }
}
