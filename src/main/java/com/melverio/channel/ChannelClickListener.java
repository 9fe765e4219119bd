/*
 * Callbacks from ChannelAdapter rows: a click with its position, and a long press.
 */
package com.melverio.channel;

import com.melverio.model.Channel;

public interface ChannelClickListener {
    void handleChannelClick(Channel channel, int position);

    void handleChannelLongClick(Channel channel);
}
