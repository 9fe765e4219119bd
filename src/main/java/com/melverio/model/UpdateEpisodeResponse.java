/*
 * Declares no fields; both updateMovieById and updateEpisodeById return it.
 */
package com.melverio.model;

public class UpdateEpisodeResponse {
}
