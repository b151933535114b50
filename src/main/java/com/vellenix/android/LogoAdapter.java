/*
 * Shows channel logos in a RecyclerView from a list the caller supplies, and passes the tapped
 * item back to the caller's callback. RecyclerView calls onCreateViewHolder to inflate a row and
 * turn off its focus, then onBindViewHolder, which goes through bindItem to load the logo with
 * Glide and attach the click listener. The adapter keeps the caller's list reference rather than
 * copying it, so getItemCount and binding read whatever that list holds at the time.
 */
package com.vellenix.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LogoAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    private final List<ChannelItem> items;
    /**
     * Receives the tapped item; the Unit it returns is ignored.
     */
    private final Function1<ChannelItem, Unit> onClick;

    public LogoAdapter(Activity activity, List list, Function1 function1) {
        this.activity = activity;
        this.items = list;
        this.onClick = function1;
    }

    private static final void onItemClick(LogoAdapter logoAdapter, ChannelItem channelItem, View view) {
        logoAdapter.onClick.invoke(channelItem);
    }

    public void bindItem(LogoViewHolder logoViewHolder, int i) {
        ChannelItem channelItem = this.items.get(i);
        // Glide decodes at 80×80 with no transition animation, and a failed load shows the
        // placeholder drawable instead of the logo.
        Glide.with(this.activity).load(channelItem.getLogo()).override(80, 80).dontAnimate().error(DrawableIds.logoPlaceholder).into(logoViewHolder.getLogo());
        // The listener is replaced on every bind, so a recycled row always reports the item it
        // currently shows.
        logoViewHolder.itemView.setOnClickListener(view -> onItemClick(this, channelItem, view));
    }

    @Override
    public LogoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewInflate = LayoutInflater.from(this.activity).inflate(StringResIds.itemLogo, viewGroup, false);
        FocusDisabler.INSTANCE.disableViewFocus(viewInflate);
        return new LogoViewHolder(viewInflate);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LogoViewHolder) holder, position);
    }

    public static final class LogoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logo;

        public LogoViewHolder(View view) {
            super(view);
            this.logo = (ImageView) view.findViewById(ViewIds.logoImage);
        }

        public final ImageView getLogo() {
            return this.logo;
        }
    }
}
