/*
 * Binds channels to row_channel_item rows and passes clicks and long presses to a
 * ChannelClickListener. The list is kept by reference and read on every bind and count, so it must
 * be set before the RecyclerView asks for rows. focusable is fixed at construction and applied to
 * each new row view.
 */
package com.melverio.channel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melverio.R;
import com.melverio.model.Channel;

import java.util.ArrayList;

/**
 * One row a channel: its 1-based number, name and logo. Rows are focusable for the remote when
 * focusable is set.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * Looks up the three child views once per row, so binding does not search again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView number;
        TextView name;
        ImageView logo;

        ViewHolder(View v) {
            super(v);
            number = v.findViewById(R.id.channel_number);
            name = v.findViewById(R.id.channel_name);
            logo = v.findViewById(R.id.channel_logo);
        }
    }

    private final ChannelClickListener listener;
    private ArrayList<Channel> channelList;
    private final boolean focusable;

    public ChannelAdapter(ChannelClickListener listener, ArrayList<Channel> channelList, boolean focusable) {
        this.listener = listener;
        this.channelList = channelList;
        this.focusable = focusable;
    }

    /**
     * Only swaps the reference; rows change once the adapter is notified.
     */
    public void setChannelList(ArrayList<Channel> channelList) {
        this.channelList = channelList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_channel_item, parent, false);
        v.setFocusable(focusable);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channelList.get(position);
        // The shown number is 1-based: position 0 reads "1".
        holder.number.setText(String.valueOf(position + 1));
        holder.name.setText(channel.getName());
        // Glide shows app_icon when the logo fails to load.
        Glide.with(holder.itemView.getContext()).load(channel.getLogoLink())
                .apply(new RequestOptions().error(R.drawable.app_icon)).into(holder.logo);
        // The channel is fixed at bind time, but the position is read when the click happens.
        holder.itemView.setOnClickListener(v -> listener.handleChannelClick(channel, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.handleChannelLongClick(channel);
            // Returning true consumes the press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return channelList.size();
    }
}
