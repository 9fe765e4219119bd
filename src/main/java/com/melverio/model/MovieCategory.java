/*
 * A Category subtype with nothing added; getMovieCategoryList returns these.
 */
package com.melverio.model;

public class MovieCategory extends Category {
}
