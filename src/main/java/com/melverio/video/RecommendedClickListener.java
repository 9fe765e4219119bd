/*
 * Receives the Video of the row clicked in RecommendedAdapter.
 */
package com.melverio.video;

import com.melverio.model.Video;

public interface RecommendedClickListener {
    void handleRecommendedClick(Video video);
}
