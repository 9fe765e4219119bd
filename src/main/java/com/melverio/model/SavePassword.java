/*
 * Declares no fields; it is both the request and the response of savePassword.
 */
package com.melverio.model;

public class SavePassword {
}
