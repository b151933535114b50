/*
 * Shows StreamingEntry objects as rows in a RecyclerView and passes the tapped entry to a
 * caller-supplied function. onCreateViewHolder inflates the row layout, hands it to FocusDisabler
 * and wraps it in a StreamingEntryHolder. The raw onBindViewHolder casts the holder and forwards
 * to the typed overload, which binds the entry at that position. The list is held by reference, so
 * the caller must notify the adapter after changing it.
 */
package com.vellenix.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class StreamingEntryAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * Elements are cast to StreamingEntry only when bound, so a wrong element type fails at bind
     * time with ClassCastException.
     */
    private final List items;
    private final Function1 listener;

    public final class StreamingEntryHolder extends RecyclerView.ViewHolder {
        private final ImageView poster;
        private final TextView title;

        public StreamingEntryHolder(View view) {
            super(view);
            this.poster = (ImageView) view.findViewById(ViewIds.entryIcon);
            this.title = (TextView) view.findViewById(ViewIds.entryTitle);
        }

        private static final void onItemClick(StreamingEntryAdapter streamingEntryAdapter, StreamingEntry streamingEntry, View view) {
            streamingEntryAdapter.listener.invoke(streamingEntry);
        }

        public final void bind(StreamingEntry streamingEntry) {
            this.poster.setImageResource(streamingEntry.getIconRes());
            this.title.setText(streamingEntry.getProvider());
            // Background and alpha are set on every bind, so a recycled row always shows the same
            // card look.
            this.itemView.setBackground(StreamingEntryAdapter.this.activity.getDrawable(DrawableIds.cardBackground));
            this.itemView.setAlpha(0.96f);
            final StreamingEntryAdapter streamingEntryAdapter = StreamingEntryAdapter.this;
            // A fresh listener replaces the previous one on each bind, so a tap on a recycled row
            // reports the entry it now shows.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    StreamingEntryAdapter.StreamingEntryHolder.onItemClick(streamingEntryAdapter, streamingEntry, view);
                }
            });
        }
    }

    public StreamingEntryAdapter(Activity activity, List list, Function1 function1) {
        this.activity = activity;
        this.items = list;
        this.listener = function1;
    }

    public void onBindViewHolder(StreamingEntryHolder streamingEntryHolder, int i) {
        streamingEntryHolder.bind((StreamingEntry) this.items.get(i));
    }

    @Override
    public StreamingEntryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.streamingEntryItem, viewGroup, false);
        // FocusDisabler is applied once per row when it is created, not again on each bind.
        FocusDisabler.INSTANCE.disableViewFocus(inflate);
        return new StreamingEntryHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // RecyclerView calls this raw overload; the cast holds because onCreateViewHolder creates
        // only StreamingEntryHolder.
        onBindViewHolder((StreamingEntryHolder) viewHolder, i);
    }
}
