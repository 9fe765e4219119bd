/*
 * Drives MainActivity, the home screen, through its tabs, the back dialog and its click targets,
 * with StubServer behind AppRepository. A tab is switched by focusing or clicking its view. Before
 * asserting, the flows wait for loaded text or for pending handler work. A launch is checked by
 * reading the next started intent without running the target; only SettingsActivity is brought up,
 * through next().
 */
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/**
 * The home screen's tabs, back, and its click handlers, fed from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestCase {

    private AppRepository repo;

    @Before
    public void setUp() {
        repo = AppRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private MainActivity startHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The movies featured in turn, from the one shown now: each, once loaded, hands over to the
     * next one 10 s later.
     */
    private static List<String> featured(MainActivity home, int count) {
        List<String> featured = new ArrayList<>();
        // A title equal to the last one recorded is skipped, but a title seen earlier is added
        // again, so a wrap-around of the rotation shows in the list.
        while (true) {
            // a featured movie is shown once its next step is pending
            waitFor(() -> home.handlerMovies.hasMessagesOrCallbacks());
            String title = ((TextView) home.findViewById(R.id.title)).getText().toString();
            if (featured.isEmpty() || !featured.get(featured.size() - 1).equals(title)) featured.add(title);
            if (featured.size() == count) return featured;
            // Moves the main looper's clock forward by the 10 s hand-over so that the next
            // featured movie loads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
    }

    @Test
    public void moviesTabFeaturesVisibleMoviesInTurn() {
        // On a TV the movies tab takes focus at start, so its list loads twice
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity home = startHome();
        assertEquals(Arrays.asList("Night Shift", "The Long Road", "Summer House"), featured(home, 3));
        home.findViewById(R.id.settings).requestFocus();
        // The parental checkbox exists only once the settings tab is shown, so the code waits for
        // it before clicking.
        waitFor(() -> home.findViewById(R.id.check_parental) != null);
        // Ticking parental control removes restricted ratings from the featured rotation.
        home.findViewById(R.id.check_parental).performClick();
        home.findViewById(R.id.movies_tab).requestFocus();
        // "Night Shift", rated R, is hidden now, and the three left wrap around
        assertEquals(Arrays.asList("The Long Road", "Summer House", "The Old Kingdom", "The Long Road"), featured(home, 4));
    }

    @Test
    public void seriesTabFeaturesTheNewestSeriesAndOpensIt() {
        MainActivity home = startHome();
        // Focus alone switches tabs, as a remote does.
        home.findViewById(R.id.series).requestFocus();
        waitFor(() -> shows(home, "Laugh Track"));
        // Play on the featured series is expected to start SeriesDetailActivity for series 3.
        clickText(home.getWindow().getDecorView(), home.getString(R.string.play));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("series_id"));
    }

    @Test
    public void favoritesTabListsFavoriteMoviesAndSeriesButHiddenOnes() {
        // The favorites are stored through the repository before the home screen exists;
        // blockingGet waits for each network call.
        repo.favoriteMovie(repo.getMovieFromApi("1").blockingGet());
        repo.favoriteMovie(repo.getMovieFromApi("2").blockingGet());
        repo.favoriteSeries(repo.getSeries("1").blockingGet());
        // With hiding on, Night Shift must drop out while the other two favorites stay listed.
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
        // Favorites is listed next to the categories from the server.
        assertTrue(shows(home, home.getString(R.string.channel_category_favorites)));
        clickText(home.getWindow().getDecorView(), "Sport");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelHomeActivity.class.getName(), intent.getComponent().getClassName());
        // The category name itself travels as the category_id extra, as ChannelTest's open also
        // passes it.
        assertEquals("Sport", intent.getStringExtra("category_id"));
    }

    @Test
    public void tabsShowTheirErrorsWhenListsFail() throws Exception {
        MainActivity home = startHome();
        // Waits until the first load has finished and registerDisposable is disposed, so that
        // stopping the server affects only the tab loads below.
        waitFor(() -> shows(home, "Night Shift") && home.registerDisposable.isDisposed());
        StubServer.stop();
        home.findViewById(R.id.live).performClick();
        String error = home.getString(R.string.message_category_failure);
        waitFor(() -> ShadowToast.showedToast(error));

        String unknown = home.getString(R.string.error_unknown);
        // The series and movies tabs report the failure with the unknown-error toast, not the
        // category message.
        home.findViewById(R.id.series).requestFocus();
        waitFor(() -> ShadowToast.showedToast(unknown));
        // The reset keeps the toast the series tab already showed from satisfying the movies tab's
        // wait.
        ShadowToast.reset();
        home.findViewById(R.id.movies_tab).requestFocus();
        waitFor(() -> ShadowToast.showedToast(unknown));
    }

    @Test
    public void homeRecreatedOnTheSeriesTabOpensAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.series).requestFocus();
        waitFor(() -> shows(controller.get(), "Laugh Track"));
        // After recreate(), the new activity must still load and show Night Shift, although the
        // series tab had focus before.
        controller.recreate();
        waitFor(() -> shows(controller.get(), "Night Shift"));
    }

    @Test
    public void settingsTabSavesEachSettingAndRestartsOnLanguage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.findViewById(R.id.settings).performClick();
        // Waits for the settings views to exist before typing the PIN.
        waitFor(() -> home.findViewById(R.id.edit_pin) != null);
        ((EditText) home.findViewById(R.id.edit_pin)).setText("1234");
        home.findViewById(R.id.button_save_pin).performClick();
        home.findViewById(R.id.check_parental).performClick();
        home.findViewById(R.id.check_auto_intro).performClick();
        // Each control writes straight to the repository: the PIN is saved, hiding is turned on
        // and auto-intro is turned off.
        assertEquals("1234", repo.getPassword());
        assertTrue(repo.getHideContent());
        assertFalse(repo.getAutoIntro());

        // Unticked on the settings screen, the box shows so on coming back, and stays so after
        // leaving the tab and returning
        clickText(home.getWindow().getDecorView(), home.getString(R.string.options));
        // Pausing home and resuming it later mirrors a visit to SettingsActivity; on resume, home
        // must pick up the change made there.
        controller.pause();
        // next() starts the SettingsActivity that the options click asked for, and the parental
        // box is clicked there.
        next(home, SettingsActivity.class).findViewById(R.id.check_parental).performClick();
        controller.resume();
        assertFalse(((CheckBox) home.findViewById(R.id.check_parental)).isChecked());
        home.findViewById(R.id.movies_tab).requestFocus();
        // Leaving the tab and opening it again rebuilds the box from the repository, which must
        // still read false.
        home.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) home.findViewById(R.id.check_parental)).isChecked());
        assertFalse(repo.getHideContent());

        // Choosing Arabic saves the language and restarts from SplashActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, which drops the screens already open.
        home.findViewById(R.id.button_arabic).performClick();
        assertEquals("ar", repo.getLanguage());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity home = startHome();
        // Back opens a confirmation dialog instead of finishing at once.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button keeps the activity running; below, the positive button finishes it.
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
        // Each click only queues an intent, and getNextStartedActivity removes the intent it
        // returns from that queue.
        clickText(home.getWindow().getDecorView(), home.getString(R.string.all_movies));
        assertEquals(MovieGridActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        clickText(home.getWindow().getDecorView(), home.getString(R.string.all_series));
        assertEquals(SeriesGridActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        clickText(home.getWindow().getDecorView(), home.getString(R.string.options));
        SettingsActivity settings = next(home, SettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(settings, settings.getString(R.string.save_pin)));
        // The grid intents and the settings intent were already taken, so nothing further is
        // queued.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
