/*
 * Declares two no-argument callbacks: resume the movie, or start over.
 */
package com.melverio.util;

public interface ResumeDialogListener {
    void onResumeMovie();

    void onStartOver();
}
