/*
 * Declares the Retrofit endpoints served from the code-auth base URL: channel categories, channel
 * lists, the access-code check and the version lookup, each returned as a Single.
 */
package com.melverio.data.service;

import com.melverio.model.AppUpdateModel;
import com.melverio.model.Channel;
import com.melverio.model.CheckCodeResponse;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiCodeAuth {
    @GET("/api/category")
    Single<List<String>> getChannelCategoryList();

    @GET("/api/live")
    Single<ArrayList<Channel>> getChannelList();

    @GET("/api/category/id/{categoryId}")
    Single<ArrayList<Channel>> getCategoryChannels(@Path("categoryId") String categoryId);

    /**
     * Query values are percent-encoded and appended in declaration order, as in
     * /api/check?code=1234&uuid=u1&tv_version=2.
     */
    @GET("/api/check")
    Single<CheckCodeResponse> checkCode(@Query("code") String code,@Query("uuid")  String uuid,@Query("tv_version")  String version);

    @GET("/api/version")
    Single<AppUpdateModel> getVersion();
}
