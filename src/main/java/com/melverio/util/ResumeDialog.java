/*
 * An alert dialog whose two buttons call ResumeDialogListener: resume goes to onResumeMovie and
 * start over goes to onStartOver. The listener must be set before the dialog is created.
 */
package com.melverio.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melverio.R;

/**
 * Offers to resume where the video was left or to start it over.
 */
public class ResumeDialog extends DialogFragment {

    private ResumeDialogListener listener;

    public void setListener(ResumeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside touches can't close it, so the user must pick one of the two buttons.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.resume_message)
                .setPositiveButton(R.string.resume, (dialog, which) -> listener.onResumeMovie())
                .setNegativeButton(R.string.start_over, (dialog, which) -> listener.onStartOver())
                .create();
    }
}
