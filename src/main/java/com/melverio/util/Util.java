package com.melverio.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.melverio.model.Category;

import java.util.Arrays;
import java.util.List;

public class Util {

    public static Dialog createDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static boolean isContentRatingHidden(String contentRating) {
        return Arrays.asList(Constants.HIDDEN_CONTENT).contains(contentRating);
    }

    /**
     * apiLink must end with a slash: id 42 gives apiLink + "series/id/42/image".
     */
    public static String formatSeriesImageUrl(String apiLink, int seriesId) {
        return apiLink + "series/id/" + seriesId + "/image";
    }

    /**
     * Joins the names with " | ", the Arabic ones when arabic is set: A, B gives "A | B".
     */
    public static String joinNames(List<? extends Category> items, boolean arabic) {
        StringBuilder builder = new StringBuilder();
        for (Category item : items) {
            if (builder.length() > 0) builder.append(" | ");
            builder.append(arabic ? item.getNameAr() : item.getName());
        }
        return builder.toString();
    }
}
