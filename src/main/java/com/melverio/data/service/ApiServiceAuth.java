/*
 * Retrofit call GET /api/auth with a mac query parameter; the leading slash resolves the path
 * against the host root.
 */
package com.melverio.data.service;

import com.melverio.model.AuthResponse;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Bound to the api_auth_link host.
 */
public interface ApiServiceAuth {
    @GET("/api/auth")
    Single<AuthResponse> getAuthData(@Query("mac") String mac);
}
