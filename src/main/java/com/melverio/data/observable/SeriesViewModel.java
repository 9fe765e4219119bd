/*
 * Passes series, season, episode and subtitle requests through to AppRepository. Remote-style
 * queries return Singles with subscribeOn(Schedulers.io()), while int-keyed lookups, stored lists
 * and writes run synchronously on the caller's thread. getSubtitleList also rewrites each
 * subtitle's url against the repository base url before emitting. updateEpisodeView adds no
 * scheduler.
 */
package com.melverio.data.observable;

import android.content.Context;

import com.melverio.AppRepository;
import com.melverio.model.Category;
import com.melverio.model.Episode;
import com.melverio.model.Season;
import com.melverio.model.Series;
import com.melverio.model.Subtitle;
import com.melverio.model.Tag;
import com.melverio.model.UpdateEpisodeResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SeriesViewModel {
    private AppRepository repo;
    private final String TAG = "showtv";

    public SeriesViewModel(Context context) {
        repo = AppRepository.getInstance(context);
    }

    public SeriesViewModel(AppRepository repository) {
        repo = repository;
    }

    public Single<List<Series>> getSeriesList() {
        return repo.getSeriesList()
                .subscribeOn(Schedulers.io());
    }

    /**
     * The String overload returns a Single on IO; the int overload further down returns a Series
     * directly on the calling thread.
     */
    public Single<Series> getSeries(String seriesId) {
        return repo.getSeries(seriesId)
                .subscribeOn(Schedulers.io());
    }

    public Episode getEpisode(int episodeId) {
        return repo.getEpisode(episodeId);
    }

    public String getLanguage() {
        return repo.getLanguage();
    }

    public void update(Episode episode) {
    }

    public void updateEpisode(Episode episode) {
        repo.updateEpisode(episode);
    }

    public void insertEpisode(Episode episode) {
        repo.insertEpisode(episode);
    }

    public void deleteEpisode(Episode episode) {
        repo.deleteEpisode(episode);
    }

    public Single<List<Category>> getSeriesCategoryList() {
        return repo.getSeriesCategoryList()
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> getCategorySeriesList(String categoryId) {
        return repo.getCategorySeriesList(categoryId)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Season>> getSeriesSeasonList(String seriesId) {
        return repo.getSeriesSeasonList(seriesId)
                .subscribeOn(Schedulers.io());
    }

    public Single<Season> getSeriesSeason(String seriesId, String seasonId) {
        return repo.getSeriesSeason(seriesId, seasonId)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Episode>> getSeasonEpisodeList(String seriesId, String seasonId) {
        return repo.getSeasonEpisodeList(seriesId, seasonId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Converts the ids with String.valueOf, so 3 and 12 become "3" and "12", then takes the same
     * repository call as the String overload.
     */
    public Single<List<Episode>> getSeasonEpisodeList(int seriesId, int seasonId) {
        return repo.getSeasonEpisodeList(String.valueOf(seriesId), String.valueOf(seasonId))
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> searchSeriesByTitle(String seriesName) {
        return repo.searchSeriesByTitle(seriesName)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> searchSeriesByTag(String seriesTag) {
        return repo.searchSeriesByTag(seriesTag)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Tag>> getTagList() {
        return repo.getTagList()
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> searchSeriesByDescription(String description) {
        return repo.searchSeriesByDescription(description)
                .subscribeOn(Schedulers.io());
    }

    public List<Series> getAllSeries() {
        return repo.getAllSeries();
    }

    public List<Series> getAllFavoriteSeries() {
        return repo.getAllFavoriteSeries();
    }

    public Series getSeries(int seriesId) {
        return repo.getSeries(seriesId);
    }

    public void insert(Series series) {
        repo.insertSeries(series);
    }

    public void update(Series series) {
        repo.updateSeries(series);
    }

    public void favorite(Series series) {
        repo.favoriteSeries(series);
    }

    public void unfavorite(Series series) {
        repo.unfavoriteSeries(series);
    }

    /**
     * subscribeOn at the end of the chain moves the fetch and the url rewrite onto IO. Each
     * subtitle is mutated in place, and flatMap re-emits the same list object; an empty list
     * passes through unchanged.
     */
    public Single<List<Subtitle>> getSubtitleList(String seriesUrl) {
        return repo.getSubtitleList(seriesUrl).flatMap(subtitles -> {
            for(int i = 0; i< subtitles.size(); i++){
                Subtitle subtitle = subtitles.get(i);
                // The subtitle receives the base url together with its current url, so each
                // subtitle builds its final url itself.
                subtitle.setUrl(repo.getBaseUrl(), subtitle.getUrl());
            }
            return Single.just(subtitles);
        }).subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> getRecommendedSeries(int category, int tag1, int tag2, int tag3){
        return repo.getRecommendedSeries(category, tag1, tag2, tag3)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Synchronous read, like getAllSeries and getAllFavoriteSeries.
     */
    public List<Series> getSeriesViewed(){ return repo.getSeriesViewed();}

    /**
     * The id is sent as its decimal string, so 57 becomes "57"; no scheduler is added.
     */
    public Single<UpdateEpisodeResponse> updateEpisodeView(int episodeId){
        return repo.updateEpisodeById(String.valueOf(episodeId));
    }

    /**
     * The same repository getter backs MovieViewModel.isAutoIntro and
     * SettingsViewModel.getAutoIntro.
     */
    public boolean isAutoIntro(){
        return repo.getAutoIntro();
    }
}
