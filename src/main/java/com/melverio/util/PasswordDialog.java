/*
 * Shows a numeric PIN field in an alert dialog and, on OK, compares the entry with the password
 * stored in AppRepository. The result goes to the listener, which must be set through setListener
 * before the dialog is shown. The cancel button and cancelling the dialog both report a
 * cancellation.
 */
package com.melverio.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melverio.AppRepository;
import com.melverio.R;

/**
 * Asks for the parental PIN and tells the listener whether it matches the stored one.
 */
public class PasswordDialog extends DialogFragment {

    private PasswordDialogListener listener;

    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText pin = new EditText(getActivity());
        // Numeric keypad input with its digits masked.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enter_pin)
                .setView(pin)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The stored password is read at click time, so a PIN changed in settings
                    // applies at once.
                    if (pin.getText().toString().equals(AppRepository.getInstance(getActivity()).getPassword())) {
                        listener.onPasswordSuccess();
                    } else {
                        listener.onPasswordFailure();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onPasswordCancelled())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside cancels the dialog without a button, and this gives the listener
        // the same answer as the cancel button.
        listener.onPasswordCancelled();
    }
}
