package com.melverio.model;

public class Subtitle {
    private String name;
    private String url;
    private boolean selected;

    public Subtitle(String name, String url, boolean selected) {
        this.name = name;
        this.url = url;
        this.selected = selected;
    }

    public String getName() { return name; }

    public String getUrl() { return url; }

    /**
     * Joins the base and the path that the server gives, e.g. "http://h/api" and "/subtitle/1.vtt".
     */
    public void setUrl(String baseUrl, String url) { this.url = baseUrl + url; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
