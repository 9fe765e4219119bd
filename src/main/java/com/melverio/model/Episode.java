/*
 * Holds an episode's id, stream URL and watch state. It travels in a Parcel as a single JSON
 * string: writeToParcel writes Gson's text of the whole object and CREATOR parses it back. So
 * every non-transient field crosses, selected included. It is not a Video, so the repository
 * stores it with the favourite and viewed columns at 0.
 */
package com.melverio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * An episode with its local watch state; durations are in milliseconds. It crosses to the player
 * in an Intent as its JSON text.
 */
public class Episode implements Parcelable {
    private int id;
    private String url;
    private long durationViewed;
    /**
     * Boxed, with 0 as default, so a new Episode reads 0 rather than null.
     */
    private Long totalDuration = 0L;
    private boolean ended;
    private boolean selected;

    public int getId() { return id; }

    public String getUrl() { return url; }

    public long getDurationViewed() { return durationViewed; }

    public void setDurationViewed(long durationViewed) { this.durationViewed = durationViewed; }

    public Long getTotalDuration() { return totalDuration; }

    public void setTotalDuration(Long totalDuration) { this.totalDuration = totalDuration; }

    public boolean isEnded() { return ended; }

    public void setEnded(boolean ended) { this.ended = ended; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeString(new Gson().toJson(this)); }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) { return new Gson().fromJson(in.readString(), Episode.class); }

        @Override
        public Episode[] newArray(int size) { return new Episode[size]; }
    };
}
