package com.melverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melverio.channel.ChannelHomeActivity;
import com.melverio.movie.MovieDetailActivity;
import com.melverio.movie.MovieGridActivity;
import com.melverio.series.SeriesDetailActivity;
import com.melverio.series.SeriesGridActivity;
import com.melverio.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import server.StubServer;

/**
 * Jobs 2 to 8: the home screen's tabs, back, and its click handlers, fed from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestCase {

    private AppRepository repo;

    @Before
    public void setUp() {
        repo = AppRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private MainActivity startHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void moviesTabFeaturesVisibleMoviesInTurn() {
        repo.setHideContent(true);
        MainActivity home = startHome();
        // "Night Shift", first in the list, is rated R and hidden
        waitFor(() -> shows(home, "The Long Road"));
        assertFalse(shows(home, "Night Shift"));
        // Each featured movie, once loaded, hands over to the next one 10 s later
        waitFor(() -> {
            if (shows(home, "Summer House")) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return false;
        });
    }

    @Test
    public void seriesTabFeaturesTheNewestSeriesAndOpensIt() {
        MainActivity home = startHome();
        home.findViewById(R.id.series).requestFocus();
        waitFor(() -> shows(home, "Laugh Track"));
        clickText(home.getWindow().getDecorView(), home.getString(R.string.play));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("series_id"));
    }

    @Test
    public void favoritesTabListsFavoriteMoviesAndSeriesButHiddenOnes() {
        repo.favoriteMovie(repo.getMovieFromApi("1").blockingGet());
        repo.favoriteMovie(repo.getMovieFromApi("2").blockingGet());
        repo.favoriteSeries(repo.getSeries("1").blockingGet());
        repo.setHideContent(true);
        MainActivity home = startHome();
        home.findViewById(R.id.favorite).performClick();
        waitFor(() -> shows(home, "The Long Road") && shows(home, "Harbour Lights"));
        assertFalse(shows(home, "Night Shift"));

        clickText(home.getWindow().getDecorView(), "The Long Road");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("movie_id"));
    }

    @Test
    public void liveTabOpensTheChosenCategory() {
        MainActivity home = startHome();
        home.findViewById(R.id.live).performClick();
        waitFor(() -> shows(home, "Sport"));
        assertTrue(shows(home, home.getString(R.string.channel_category_favorites)));
        clickText(home.getWindow().getDecorView(), "Sport");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelHomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sport", intent.getStringExtra("category_id"));
    }

    @Test
    public void liveTabShowsItsErrorWhenCategoriesFail() throws Exception {
        MainActivity home = startHome();
        waitFor(() -> shows(home, "Night Shift"));
        StubServer.stop();
        RxJavaPlugins.setErrorHandler(error -> { });
        try {
            home.findViewById(R.id.live).performClick();
            String error = home.getString(R.string.message_category_failure);
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            RxJavaPlugins.reset();
            StubServer.start();
        }
    }

    @Test
    public void settingsTabSavesEachSettingAndRestartsOnLanguage() {
        MainActivity home = startHome();
        home.findViewById(R.id.settings).performClick();
        waitFor(() -> home.findViewById(R.id.edit_pin) != null);
        ((EditText) home.findViewById(R.id.edit_pin)).setText("1234");
        home.findViewById(R.id.button_save_pin).performClick();
        home.findViewById(R.id.check_parental).performClick();
        home.findViewById(R.id.check_auto_intro).performClick();
        assertEquals("1234", repo.getPassword());
        assertTrue(repo.getHideContent());
        assertFalse(repo.getAutoIntro());

        home.findViewById(R.id.button_arabic).performClick();
        assertEquals("ar", repo.getLanguage());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity home = startHome();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void clickHandlersOpenTheGridsAndSettings() {
        MainActivity home = startHome();
        clickText(home.getWindow().getDecorView(), home.getString(R.string.all_movies));
        assertEquals(MovieGridActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        clickText(home.getWindow().getDecorView(), home.getString(R.string.all_series));
        assertEquals(SeriesGridActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        clickText(home.getWindow().getDecorView(), "\u2699");
        SettingsActivity settings = next(home, SettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(settings, settings.getString(R.string.save_pin)));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
