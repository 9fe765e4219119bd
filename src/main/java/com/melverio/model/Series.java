/*
 * A Video whose only extra data is its tag list.
 */
package com.melverio.model;

import java.util.ArrayList;
import java.util.List;

public class Series extends Video {
    private List<Tag> tagList = new ArrayList<>();

    public List<Tag> getTagList() { return tagList; }
}
