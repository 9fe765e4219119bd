package com.melverio.model;

/**
 * A named entry with an English and an Arabic name.
 */
public class Category {
    private int id;
    private String name;
    private String nameAr;

    public int getId() { return id; }

    public String getName() { return name; }

    public String getNameAr() { return nameAr; }
}
