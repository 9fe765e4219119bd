/*
 * Callback for a chosen episode, given with its position.
 */
package com.melverio.series.adapter;

import com.melverio.model.Episode;

public interface EpisodeClickListener {
    void handleEpisodeClick(Episode episode, int position);
}
