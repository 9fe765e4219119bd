/*
 * The result type of the /api/auth call; it declares no fields.
 */
package com.melverio.model;

public class AuthResponse {
}
