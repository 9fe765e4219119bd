/*
 * Receives PasswordDialog's outcome: matching PIN, wrong PIN, or cancelled.
 */
package com.melverio.util;

public interface PasswordDialogListener {
    void onPasswordSuccess();

    void onPasswordFailure();

    void onPasswordCancelled();
}
