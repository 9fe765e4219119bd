/*
 * A season's id and number, plus a selected flag that is transient, so serialization leaves it
 * out.
 */
package com.melverio.model;

public class Season {
    private int id;
    private int number;
    private transient boolean selected;

    public int getId() { return id; }

    public int getNumber() { return number; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
