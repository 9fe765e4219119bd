package com.melverio.util;

public class Constants {
    /**
     * Content ratings that parental control hides and that ask for the PIN before playing.
     */
    public static final String[] HIDDEN_CONTENT = {"R", "NC-17", "TV-MA"};
}
