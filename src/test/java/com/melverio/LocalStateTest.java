/*
 * Checks AppRepository's stored movie and series rows directly, using items parsed from JSON by
 * Gson. It pins down that the favorite flag, saved progress, total duration and ended state do not
 * overwrite one another when rows are written in different orders. It also checks that the viewed
 * lists leave out rows that were only inserted and put the newest lastEvent first.
 */
package com.melverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melverio.model.Movie;
import com.melverio.model.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The rules of AppRepository's database that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStateTest extends AppTestCase {

    private AppRepository repo;

    @Before
    public void setUp() {
        repo = AppRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Gson's fromJson on a string parses leniently, so unquoted keys and single-quoted values are
     * accepted.
     */
    private static <T> T item(Class<T> type, String json) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void favoriteToggledAfterProgressWasSavedKeepsTheProgress() {
        // the details screen's copy, older than the progress the player saved
        Movie shown = item(Movie.class, "{id: 1, title: 'A'}");
        Movie played = item(Movie.class, "{id: 1, title: 'A'}");
        // Both objects share id 1, but only this one carries 60 000 ms of progress.
        played.setDurationViewed(60_000);
        repo.setViewedDuration(played);
        // Favoriting the older copy must set the flag without wiping the progress saved just
        // before.
        repo.favoriteMovie(shown);
        assertTrue(shown.isFavorite());
        assertTrue(repo.getMovieFromDatabase(1).isFavorite());
        repo.unfavoriteMovie(shown);
        assertFalse(shown.isFavorite());
        assertFalse(repo.getMovieFromDatabase(1).isFavorite());
        assertEquals(60_000, repo.getMovieFromDatabase(1).getDurationViewed());
        // Unfavoriting keeps the row, so the movie stays in the viewed list.
        assertEquals(1, repo.getMoviesViewed().size());

        // a series not stored yet is stored with the flag
        repo.favoriteSeries(item(Series.class, "{id: 7, title: 'S'}"));
        assertEquals("S", repo.getAllFavoriteSeries().get(0).getTitle());
    }

    @Test
    public void progressSurvivesUpdatesAndViewedListsAreNewestFirst() {
        Movie first = item(Movie.class, "{id: 1}");
        first.setDurationViewed(60_000);
        first.setTotalDuration(120_000);
        repo.setViewedDuration(first);
        Movie second = item(Movie.class, "{id: 2}");
        second.setEnded(true);
        // The ended flag is set first and progress is saved afterwards; both must hold on the same
        // row.
        repo.setTheMovieEnded(second);
        repo.setViewedDuration(second);
        repo.insertMovie(item(Movie.class, "{id: 3}"));

        Movie stored = repo.getMovieFromDatabase(1);
        // Saving a lastEvent one minute ahead through updateMovie must not reset the progress or
        // the total.
        stored.setLastEvent(new Date(System.currentTimeMillis() + 60_000));
        repo.updateMovie(stored);
        assertEquals(60_000, repo.getMovieFromDatabase(1).getDurationViewed());
        assertEquals(120_000, repo.getMovieFromDatabase(1).getTotalDuration());
        assertTrue(repo.getMovieFromDatabase(2).isEnded());
        // No row exists for an id that was never written.
        assertNull(repo.getMovieFromDatabase(4));

        List<Movie> viewed = repo.getMoviesViewed();
        assertEquals(2, viewed.size());
        // Movie 3 was only inserted, so two movies are viewed, and movie 1 comes first because its
        // lastEvent was moved ahead.
        assertEquals(1, viewed.get(0).getId());

        Series older = item(Series.class, "{id: 1}");
        older.setRecentlyViewed(true);
        older.setLastEvent(new Date(1000));
        Series newer = item(Series.class, "{id: 2}");
        newer.setRecentlyViewed(true);
        newer.setLastEvent(new Date(2000));
        repo.updateSeries(older);
        // Series are ordered by lastEvent, and 2000 comes before 1000, so id 2 leads.
        repo.updateSeries(newer);
        repo.insertSeries(item(Series.class, "{id: 3}"));
        List<Series> seriesViewed = repo.getSeriesViewed();
        assertEquals(2, seriesViewed.size());
        assertEquals(2, seriesViewed.get(0).getId());
    }
}
