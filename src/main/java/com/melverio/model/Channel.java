/*
 * A live channel's id, name, stream URL and logo link; the repository keys favourite channels by
 * their URL.
 */
package com.melverio.model;

public class Channel {
    private String id;
    private String name;
    private String url;
    private String logoLink;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public String getUrl() { return url; }

    public String getLogoLink() { return logoLink; }
}
