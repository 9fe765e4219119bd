/*
 * A Category subtype with nothing added, used for the tags of movies and series.
 */
package com.melverio.model;

public class Tag extends Category {
}
