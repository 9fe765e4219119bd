/*
 * Declares the Retrofit endpoints of the main API: channels, movies, series with their seasons and
 * episodes, searches, tags, categories, subtitles, recommendations and a few writes. Each method
 * maps to one HTTP request, and Gson turns the JSON reply into the declared return type. The
 * result arrives as a Single that fails on a non-2xx status. Every path starts with '/', so it is
 * resolved from the host root and any path part of the base URL is dropped.
 */
package com.melverio.data.service;

import com.melverio.model.AppUpdateModel;
import com.melverio.model.Category;
import com.melverio.model.Channel;
import com.melverio.model.Episode;
import com.melverio.model.Movie;
import com.melverio.model.MovieCategory;
import com.melverio.model.RegisterModel;
import com.melverio.model.SavePassword;
import com.melverio.model.Season;
import com.melverio.model.Series;
import com.melverio.model.Subtitle;
import com.melverio.model.Tag;
import com.melverio.model.UpdateEpisodeResponse;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    @GET("/api/channel/category/all")
    Single<List<String>> getChannelCategoryList();

    @GET("/api/channel/id/{id}")
    Single<Channel> getChannel(@Path("id") String id);

    @GET("/api/channel/all")
    Single<ArrayList<Channel>> getChannelList();

    @GET("/api/channel/category/id/{categoryId}")
    Single<ArrayList<Channel>> getCategoryChannels(@Path("categoryId") String categoryId);

    @GET("/api/movie/category/all")
    Single<List<MovieCategory>> getMovieCategoryList();

    @GET("/api/movie/category/id/{categoryId}")
    Single<List<Movie>> getCategoryMovieList(@Path("categoryId") String categoryId);

    @GET("/api/movie/all")
    Single<List<Movie>> getMovieList();

    @GET("/api/movie/id/{id}")
    Single<Movie> getMovie(@Path("id") String id);

    @GET("/api/series/all")
    Single<List<Series>> getSeriesList();

    @GET("/api/series/id/{seriesId}")
    Single<Series> getSeries(@Path("seriesId") String seriesId);

    @GET("/api/series/category/all")
    Single<List<Category>> getSeriesCategoryList();

    @GET("/api/series/category/id/{categoryId}")
    Single<List<Series>> getCategorySeriesList(@Path("categoryId") String categoryId);

    @GET("/api/series/id/{seriesId}/season/all")
    Single<List<Season>> getSeriesSeasonList(@Path("seriesId") String seriesId);

    /**
     * Both path values are required, and Retrofit throws if either one is null.
     */
    @GET("/api/series/id/{seriesId}/season/id/{seasonId}")
    Single<Season> getSeriesSeason(@Path("seriesId") String seriesId, @Path("seasonId") String seasonId);

    @GET("/api/series/id/{seriesId}/season/id/{seasonId}/episode/all")
    Single<List<Episode>> getSeasonEpisodeList(@Path("seriesId") String seriesId, @Path("seasonId") String seasonId);

    /**
     * The search text fills a path segment and is percent-encoded. So 'dark night' becomes
     * dark%20night, and a '/' becomes %2F instead of splitting the path.
     */
    @GET("/api/series/search/title/{title}")
    Single<List<Series>> searchSeriesByTitle(@Path("title") String title);

    @GET("/api/series/search/description/{description}")
    Single<List<Series>> searchSeriesByDescription(@Path("description") String description);

    @GET("/api/series/search/tag/{tag}")
    Single<List<Series>> searchSeriesByTag(@Path("tag") String tag);

    @PUT("/api/series/episode/{id}/update")
    Single<UpdateEpisodeResponse> updateEpisodeById(@Path("id") String episodeId);

    @PUT("/api/movie/{id}/update")
    Single<UpdateEpisodeResponse> updateMovieById(@Path("id") String movieId);


    @POST("/password")
    Single<SavePassword> savePassword(@Body SavePassword savePassword);

    @POST("/register")
    Single<RegisterModel> saveRegisterInfo(@Body RegisterModel registerModel);

    @GET("/api/movie/search/title/{title}")
    Single<List<Movie>> searchMovieByTitle(@Path("title") String title);

    @GET("/api/movie/search/description/{description}")
    Single<List<Movie>> searchMovieByDescription(@Path("description") String description);

    @GET("/api/movie/search/tag/{tag}")
    Single<List<Movie>> searchMovieByTag(@Path("tag") String tag);

    @GET("/api/list/tag")
    Single<List<Tag>> getTagList();

    @GET("/api/list/category")
    Single<List<Category>> getCategoryList();

    /**
     * The trailing slash stays in the request URL, and the video URL travels as an encoded query
     * value.
     */
    @GET("/api/subtitle/all/")
    Single<List<Subtitle>> getSubtitleList(@Query("videoUrl") String videoUrl);

    @GET("/update")
    Single<AppUpdateModel> getAppUpdate();

    /**
     * Primitive ints are always sent, so no parameter can be left out. For example, (3, 7, 0, 12)
     * gives ?category1=3&tag1=7&tag2=0&tag3=12.
     */
    @GET("/api/series/recommended/")
    Single<List<Series>> getRecommendedSeries(@Query("category1") int category1, @Query("tag1") int tag1, @Query("tag2") int tag2, @Query("tag3") int tag3);

    @GET("/api/movie/recommended/")
    Single<List<Movie>> getRecommendedMovies(@Query("category1") int category1, @Query("tag1") int tag1, @Query("tag2") int tag2, @Query("tag3") int tag3);
}
