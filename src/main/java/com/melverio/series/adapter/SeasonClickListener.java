/*
 * Callback for a chosen season, given with its position.
 */
package com.melverio.series.adapter;

import com.melverio.model.Season;

public interface SeasonClickListener {
    void handleSeasonClick(Season season, int position);
}
