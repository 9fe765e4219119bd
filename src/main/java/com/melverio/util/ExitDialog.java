package com.melverio.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melverio.R;

/**
 * Asks whether to leave the app; each answer closes the dialog and goes to the listener.
 */
public class ExitDialog extends DialogFragment {

    private ExitDialogListener listener;

    public void setListener(ExitDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> listener.onYesClick())
                .setNegativeButton(R.string.no, (dialog, which) -> listener.onNoClick())
                .create();
    }
}
