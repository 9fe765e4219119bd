package com.melverio.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What movies and series share, so the home screen and the adapters can hold both in one list.
 * The fields after categoryList are local state, stored on the device and not sent by the server.
 */
public abstract class Video {
    private int id;
    private String title;
    private String description;
    private String rating;
    private String contentRating;
    private String trailerUrl;
    private List<Category> categoryList = new ArrayList<>();
    private boolean isFavorite;
    private boolean recentlyViewed;
    private transient Date lastEvent;

    public int getId() { return id; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getRating() { return rating; }

    public String getContentRating() { return contentRating; }

    public String getTrailerUrl() { return trailerUrl; }

    public List<Category> getCategoryList() { return categoryList; }

    public boolean isFavorite() { return isFavorite; }

    public void setIsFavorite(boolean favorite) { isFavorite = favorite; }

    public boolean isRecentlyViewed() { return recentlyViewed; }

    public void setRecentlyViewed(boolean recentlyViewed) { this.recentlyViewed = recentlyViewed; }

    public Date getLastEvent() { return lastEvent; }

    public void setLastEvent(Date lastEvent) { this.lastEvent = lastEvent; }
}
