/*
 * A model type with no fields or methods of its own.
 */
package com.melverio.model;

public class AppUpdateModel {
}
