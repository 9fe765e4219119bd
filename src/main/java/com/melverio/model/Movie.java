/*
 * Extends Video with a movie's links, images, tags and length, plus the player's progress fields
 * durationViewed, totalDuration and ended. None of these fields is transient, so the repository's
 * JSON row keeps the progress together with the movie.
 */
package com.melverio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie as the server sends it; duration and the viewed durations are in milliseconds.
 */
public class Movie extends Video {
    private String url;
    private String subtitleUrl;
    private String imagePath;
    private String posterImagePath;
    private long duration;
    /**
     * A new Movie starts with an empty tag list rather than null.
     */
    private List<Tag> tags = new ArrayList<>();
    private long durationViewed;
    private long totalDuration;
    private boolean ended;

    public String getUrl() { return url; }

    public String getSubtitleUrl() { return subtitleUrl; }

    public String getImagePath() { return imagePath; }

    public String getPosterImagePath() { return posterImagePath; }

    public long getDuration() { return duration; }

    public List<Tag> getTags() { return tags; }

    public long getDurationViewed() { return durationViewed; }

    public void setDurationViewed(long durationViewed) { this.durationViewed = durationViewed; }

    public long getTotalDuration() { return totalDuration; }

    public void setTotalDuration(long totalDuration) { this.totalDuration = totalDuration; }

    public boolean isEnded() { return ended; }

    public void setEnded(boolean ended) { this.ended = ended; }
}
