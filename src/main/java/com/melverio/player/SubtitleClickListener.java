/*
 * Callback for a chosen subtitle, given with its index in the shown list.
 */
package com.melverio.player;

import com.melverio.model.Subtitle;

public interface SubtitleClickListener {
    void handleSubtitleClick(Subtitle subtitle, int position);
}
