package com.melverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melverio.model.Channel;
import com.melverio.model.Movie;
import com.melverio.model.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The rules of AppRepository's database and settings that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStateTest extends AppTestCase {

    private AppRepository repo;

    @Before
    public void setUp() {
        repo = AppRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    private static <T> T item(Class<T> type, String json) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void favoritesAreStoredWithTheirFlagAndRemoved() {
        Movie movie = item(Movie.class, "{id: 1, title: 'A'}");
        repo.favoriteMovie(movie);
        assertTrue(movie.isFavorite());
        assertTrue(repo.getMovieFromDatabase(1).isFavorite());
        repo.unfavoriteMovie(movie);
        assertFalse(movie.isFavorite());
        assertTrue(repo.getAllFavoriteMovies().isEmpty());
        assertEquals(1, repo.getAllMovies().size());

        Series series = item(Series.class, "{id: 7, title: 'S'}");
        repo.insertSeries(item(Series.class, "{id: 8, title: 'T'}"));
        repo.favoriteSeries(series);
        assertEquals("S", repo.getAllFavoriteSeries().get(0).getTitle());
        assertEquals(1, repo.getAllFavoriteSeries().size());
        repo.unfavoriteSeries(series);
        assertFalse(repo.getSeries(7).isFavorite());

        Channel one = item(Channel.class, "{name: 'One', url: 'http://h/live/1.m3u8'}");
        Channel two = item(Channel.class, "{name: 'Two', url: 'http://h/live/2.m3u8'}");
        repo.insertChannelFavorite(one);
        repo.insertChannelFavorite(two);
        repo.insertChannelFavorite(one);
        repo.unfavoriteChannel(two);
        List<Channel> channels = repo.getChannelFavoriteList();
        assertEquals(1, channels.size());
        assertEquals("One", channels.get(0).getName());
    }

    @Test
    public void progressSurvivesUpdatesAndViewedListsAreNewestFirst() {
        Movie first = item(Movie.class, "{id: 1}");
        first.setDurationViewed(60_000);
        first.setTotalDuration(120_000);
        repo.setViewedDuration(first);
        Movie second = item(Movie.class, "{id: 2}");
        second.setEnded(true);
        repo.setTheMovieEnded(second);
        repo.setViewedDuration(second);
        repo.insertMovie(item(Movie.class, "{id: 3}"));

        Movie stored = repo.getMovieFromDatabase(1);
        stored.setLastEvent(new Date(System.currentTimeMillis() + 60_000));
        repo.updateMovie(stored);
        assertEquals(60_000, repo.getMovieFromDatabase(1).getDurationViewed());
        assertEquals(120_000, repo.getMovieFromDatabase(1).getTotalDuration());
        assertTrue(repo.getMovieFromDatabase(2).isEnded());
        assertNull(repo.getMovieFromDatabase(4));

        List<Movie> viewed = repo.getMoviesViewed();
        assertEquals(2, viewed.size());
        assertEquals(1, viewed.get(0).getId());

        Series older = item(Series.class, "{id: 1}");
        older.setRecentlyViewed(true);
        older.setLastEvent(new Date(1000));
        Series newer = item(Series.class, "{id: 2}");
        newer.setRecentlyViewed(true);
        newer.setLastEvent(new Date(2000));
        repo.updateSeries(older);
        repo.updateSeries(newer);
        repo.insertSeries(item(Series.class, "{id: 3}"));
        List<Series> seriesViewed = repo.getSeriesViewed();
        assertEquals(2, seriesViewed.size());
        assertEquals(2, seriesViewed.get(0).getId());
    }

    @Test
    public void settingsReadBackAsStored() throws Exception {
        assertEquals("en", repo.getLanguage());
        assertEquals(AppRepository.DEFAULT_PASSWORD, repo.getPassword());
        assertNull(repo.getActiveCode());
        repo.setLanguage("ar");
        repo.setPassword("4321");
        repo.setHideContent(true);
        repo.setAutoIntro(false);
        assertEquals("ar", repo.getLanguage());
        assertEquals("4321", repo.getPassword());
        assertTrue(repo.getHideContent());
        assertFalse(repo.getAutoIntro());
        assertEquals("http://media.example:7575/api", repo.getBaseUrl());

        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/poster.png");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        repo.clearCache();
        assertFalse(cached.exists());
    }
}
