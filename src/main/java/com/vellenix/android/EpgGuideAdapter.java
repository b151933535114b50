/*
 * Shows EPG programme entries in a RecyclerView, one row per entry with a title, a time range, an
 * optional description and a status label. submit replaces the whole backing list and forces a
 * full rebind. onCreateViewHolder inflates a row, passes it to FocusDisabler and wraps it in
 * GuideItemViewHolder. onBindViewHolder gives bind the entry, whether it sits at position 0, and
 * the formatter shared by all rows. Status is worked out against the clock inside bind, so a label
 * only changes when its row is bound again.
 */
package com.vellenix.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class EpgGuideAdapter extends RecyclerView.Adapter {
    /**
     * The adapter owns this list, and submit copies entries into it, so later changes to the
     * caller's list do not reach the rows until submit runs again.
     */
    private final ArrayList<EpgGuideItem> items = new ArrayList<>();
    /**
     * One formatter is shared by every bind call and renders 24-hour hours and minutes in the
     * default time zone, so a start of 21:05 shows as "21:05".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("pt", "BR"));

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast cannot fail for holders made by onCreateViewHolder, because that is the only
        // place they are built.
        onBindViewHolder((GuideItemViewHolder) holder, position);
    }

    public void onBindViewHolder(GuideItemViewHolder holder, int position) {
        // position == 0 tells bind that the row is first, and bind uses that to label an upcoming
        // programme differently.
        holder.bind(this.items.get(position), position == 0, this.timeFormat);
    }

    @Override
    public GuideItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflaterView = LayoutInflater.from(parent.getContext());
        view = inflaterView.inflate(StringResIds.epgGuideItem, parent, false);
        FocusDisabler.INSTANCE.disableViewFocus(view);
        return new GuideItemViewHolder(view);
    }

    public final void submit(List<EpgGuideItem> list) {
        // The list is cleared before copying, and notifyDataSetChanged rebinds every row because
        // no item-level change is tracked.
        this.items.clear();
        this.items.addAll(list);
        this.notifyDataSetChanged();
    }

    public static final class GuideItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView timeView;
        private final TextView descriptionView;
        private final TextView statusView;

        public GuideItemViewHolder(View view) {
            super(view);
            view = view.findViewById(ViewIds.epgItemTitle);
            this.titleView = (TextView) view;
            view = this.itemView.findViewById(ViewIds.epgItemTime);
            this.timeView = (TextView) view;
            view = this.itemView.findViewById(ViewIds.epgItemDescription);
            this.descriptionView = (TextView) view;
            view = this.itemView.findViewById(ViewIds.epgItemStatus);
            this.statusView = (TextView) view;
        }

        public final void bind(EpgGuideItem item, boolean isFirst, SimpleDateFormat timeFormat) {
            long nowMs = System.currentTimeMillis();
            long startMs = item.getStartTimestamp();
            long endMs = item.getStopTimestamp();
            this.titleView.setText(item.getTitle());
            StringBuilder sb = new StringBuilder();
            String startText = timeFormat.format(new Date(startMs));
            String endText = timeFormat.format(new Date(endMs));
            this.timeView.setText(sb.append(startText).append(" - ").append(endText).toString());
            if (StringsKt.isBlank(item.getDescription())) {
                // 8 is GONE, so a blank description takes no space. The text is also cleared so a
                // recycled row shows no earlier entry's description.
                this.descriptionView.setVisibility(8);
                this.descriptionView.setText("");
            } else {
                this.descriptionView.setVisibility(0);
                this.descriptionView.setText(item.getDescription());
            }
            // With now at 10:30, a 10:00 to 11:00 entry gets "Agora". An 11:00 entry at position 0
            // gets "A seguir", a future entry further down gets "Programado", and one ending at or
            // before 10:30 gets "Encerrado", because the end bound is exclusive.
            String status = startMs <= nowMs && nowMs < endMs ? "Agora" : (startMs > nowMs && isFirst ? "A seguir" : (startMs > nowMs ? "Programado" : "Encerrado"));
            this.statusView.setText(status);
        }
    }
}
