/*
 * Passes movie requests through to AppRepository. Queries that return a Single, such as lists,
 * categories, searches, tags, subtitles and recommendations, get subscribeOn(Schedulers.io()) so
 * they run on the IO pool. Plain getters, inserts, deletes, favorites and progress updates run
 * synchronously on the caller's thread. updateMovieView is the exception among the Singles: it
 * adds no scheduler, so its work starts on the subscribing thread unless the repository chooses
 * one.
 */
package com.melverio.data.observable;

import android.content.Context;

import com.melverio.AppRepository;
import com.melverio.model.Movie;
import com.melverio.model.MovieCategory;
import com.melverio.model.Subtitle;
import com.melverio.model.Tag;
import com.melverio.model.UpdateEpisodeResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MovieViewModel {
    private AppRepository repo;
    private final String TAG = "showtv";

    public MovieViewModel(Context context){
        repo = AppRepository.getInstance(context);
    }

    public MovieViewModel(AppRepository repository){ repo = repository; }

    /**
     * This method and the other plain methods below block the calling thread for the duration of
     * the repository call.
     */
    public void insertMovie(Movie movie){ repo.insertMovie(movie); }

    public void deleteMovie(Movie movie){ repo.deleteMovie(movie); }

    public void favoriteMovie(Movie movie){ repo.favoriteMovie(movie); }

    public void unfavoriteMovie(Movie movie){ repo.unfavoriteMovie(movie); }

    /**
     * Passes the whole movie; the repository reads the stored progress from it.
     */
    public void setViewedDuration(Movie movie){ repo.setViewedDuration(movie); }

    public List<Movie> getAllMovies(){ return repo.getAllMovies(); }

    public List<Movie> getAllFavoriteMovies(){ return repo.getAllFavoriteMovies(); }

    public Movie getMovieFromDatabase(int movieId){ return repo.getMovieFromDatabase(movieId); }

    public List<Movie> getMoviesViewed(){ return repo.getMoviesViewed();}

    public void update(Movie movie){ repo.updateMovie(movie); }

    public Single<List<Movie>> getMovieList(){
        return repo.getMovieList()
                .subscribeOn(Schedulers.io());
    }

    public String getLanguage(){return repo.getLanguage();}

    /**
     * Takes the id as a String and reads through getMovieFromApi, unlike getMovieFromDatabase,
     * which takes an int and returns synchronously.
     */
    public Single<Movie> getMovie(String movieId){
        return repo.getMovieFromApi(movieId)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<MovieCategory>> getCategoryList(){
        return repo.getMovieCategoryList()
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> getCategoryMovieList(String categoryId){
        return repo.getCategoryMovieList(categoryId)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> searchMovieByTitle(String movieTitle){
        return repo.searchMovieByTitle(movieTitle)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> searchMovieByTag(String movieTag){
        return repo.searchMovieByTag(movieTag)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> searchMovieByDescription(String description){
        return repo.searchMovieByDescription(description)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Tag>> getTagList(){
        return repo.getTagList()
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Subtitle>> getSubtitleList(String movieUrl){
        return repo.getSubtitleList(movieUrl)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The category and three tag ids reach the repository unchanged and in this order.
     */
    public Single<List<Movie>> getRecommendedMovies(int category, int tag1, int tag2, int tag3){
        return repo.getRecommendedMovies(category, tag1, tag2, tag3)
                .subscribeOn(Schedulers.io());
    }

    public void setTheMovieEnded(Movie currentMovie){
        repo.setTheMovieEnded(currentMovie);
    }

    /**
     * Reads the auto-intro setting through the same repository getter that
     * SettingsViewModel.getAutoIntro uses.
     */
    public boolean isAutoIntro(){
        return repo.getAutoIntro();
    }

    /**
     * No subscribeOn is added, so unlike the other Singles here the subscriber decides where this
     * runs.
     */
    public Single<UpdateEpisodeResponse> updateMovieView(String movieId){
        return repo.updateMovieById(movieId);
    }
}
