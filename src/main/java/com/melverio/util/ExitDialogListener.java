/*
 * Receives the answer from ExitDialog's yes or no button.
 */
package com.melverio.util;

public interface ExitDialogListener {
    void onYesClick();

    void onNoClick();
}
