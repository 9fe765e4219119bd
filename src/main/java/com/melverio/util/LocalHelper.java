package com.melverio.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocalHelper {
    /**
     * Makes the given language ("en", "ar") the default and the one the context's resources use.
     */
    public static void setLocal(String language, Context context) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
