/*
 * Exercises the movie screens from grid to detail to PlayerActivity, with data and media from
 * StubServer and the shared AppRepository. Detail and player activities are built with the extras
 * the flows pass. Each flow then waits for loaded text or a current media item before acting.
 * Progress and favorites are checked in the repository, the parental PIN through dialogs, and
 * launches through the next started intent. Two flows delay the server's results or stop the
 * server, to cover late and failed loads.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melverio.model.Movie;
import com.melverio.movie.MovieCardView;
import com.melverio.movie.MovieDetailActivity;
import com.melverio.movie.MovieGridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.reactivex.schedulers.TestScheduler;

import server.StubServer;

/**
 * The movie grid, movie details and the movie player, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieTest extends AppTestCase {

    /**
     * The media URI expected for movie 1, The Long Road.
     */
    private static final String LONG_ROAD_URL = "http://media.example:7575/media/movie-1.wav";
    private AppRepository repo;

    @Before
    public void setUp() {
        repo = AppRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits until the recommendations row is shown and The Long Road appears, so the caller starts
     * from a loaded screen.
     */
    private static MovieDetailActivity detail(String movieId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailActivity.class).putExtra("movie_id", movieId);
        MovieDetailActivity activity = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.recycler_recommended).isShown()
                && findText(activity.getWindow().getDecorView(), "The Long Road") != null);
        return activity;
    }

    private static ActivityController<PlayerActivity> player(Movie movie) {
        // Passes the id, media URL and subtitle URL as string extras, the same three for every
        // player built here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("movie_id", String.valueOf(movie.getId()))
                .putExtra("movie_url", movie.getUrl())
                .putExtra("movie_subtitle", movie.getSubtitleUrl());
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static Player playerOf(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    @Test
    public void gridListsEveryMovieAsACardAndOpensOne() {
        MovieGridActivity grid = Robolectric.buildActivity(MovieGridActivity.class).setup().get();
        waitFor(() -> shows(grid, "The Old Kingdom") && shows(grid, "Night Shift"));
        // Summer House sits two levels inside a MovieCardView.
        assertTrue(findText(grid.getWindow().getDecorView(), "Summer House").getParent().getParent() instanceof MovieCardView);
        clickText(grid.getWindow().getDecorView(), "Summer House");
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("movie_id"));
    }

    @Test
    public void detailShowsTheMovieTogglesFavoriteAndRecommends() {
        Movie stored = repo.getMovieFromApi("1").blockingGet();
        // 1 800 000 of 5 400 000 ms is one third, so the progress bar is expected at 33.
        stored.setDurationViewed(1_800_000);
        stored.setTotalDuration(5_400_000);
        repo.insertMovie(stored);

        MovieDetailActivity activity = detail("1");
        assertTrue(shows(activity, "01 H 30 Min"));
        assertTrue(shows(activity, "Adventure | Family"));
        assertTrue(shows(activity, "Action | Drama"));
        assertTrue(shows(activity, "PG-13"));
        assertEquals(33, ((ProgressBar) activity.findViewById(R.id.pb_watched_duration)).getProgress());
        RecyclerView recommended = activity.findViewById(R.id.recycler_recommended);
        // The adapter is null until the recommendations arrive, so the wait checks it before
        // reading the count.
        waitFor(() -> recommended.getAdapter() != null && recommended.getAdapter().getItemCount() == 4);

        // Favoriting from the detail screen must keep the stored progress of 1 800 000 ms.
        activity.findViewById(R.id.button_favorite).performClick();
        assertTrue(repo.getMovieFromDatabase(1).isFavorite());
        assertEquals(1_800_000, repo.getMovieFromDatabase(1).getDurationViewed());
        activity.findViewById(R.id.button_favorite).performClick();
        assertFalse(repo.getMovieFromDatabase(1).isFavorite());

        // Clicking a recommended row opens the detail screen for movie 2.
        clickText(activity.getWindow().getDecorView(), "Night Shift");
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringExtra("movie_id"));
    }

    @Test
    public void hiddenRatingAsksThePinAndAWrongOneDoesNotPlay() {
        MovieDetailActivity activity = detail("2");
        waitFor(() -> shows(activity, "Night Shift"));
        // One tag: the second and third tag ids repeat it
        assertTrue(StubServer.REQUESTS.contains("GET /api/movie/recommended/?category1=11&tag1=3&tag2=3&tag3=3"));
        // Night Shift's rating is hidden, so Play opens a PIN dialog instead of the player.
        activity.findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findEdit takes the first EditText in the dialog's view tree.
        findEdit(pinDialog.getWindow().getDecorView()).setText("9999");
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles one second of looper time so that what the PIN check posts runs before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A wrong PIN starts nothing and shows a dialog with the error text.
        assertTrue(shows(ShadowDialog.getLatestDialog(), "Entered PIN is incorrect"));

        activity.findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The default PIN passes and starts PlayerActivity with movie 2's media URL.
        findEdit(pinDialog.getWindow().getDecorView()).setText(AppRepository.DEFAULT_PASSWORD);
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://media.example:7575/media/movie-2.wav", intent.getStringExtra("movie_url"));
    }

    private static EditText findEdit(View view) {
        // A depth-first search that returns null when the tree holds no EditText.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void playerPlaysWithTheFirstSubtitleSavesProgressAndOffersToResume() {
        Movie movie = repo.getMovieFromApi("1").blockingGet();
        repo.insertMovie(movie);
        ActivityController<PlayerActivity> controller = player(movie);
        PlayerActivity activity = controller.get();
        // kept paused, so that the second-long clip does not play to its end and mark the movie ended
        playerOf(activity).pause();
        waitFor(() -> playerOf(activity).getCurrentMediaItem() != null
                && LONG_ROAD_URL.equals(playerOf(activity).getCurrentMediaItem().localConfiguration.uri.toString()));

        // The subtitle dialog lists Off plus two tracks, with the first track checked from the
        // start.
        activity.findViewById(R.id.exo_display_subtitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView subtitles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, subtitles.getCount());
        assertEquals("Off", subtitles.getItemAtPosition(0));
        assertEquals(1, subtitles.getCheckedItemPosition());
        // Choosing Off closes the dialog, then the player is paused again and the flow waits for
        // the media item.
        subtitles.performItemClick(null, 0, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        playerOf(activity).pause();
        waitFor(() -> playerOf(activity).getCurrentMediaItem() != null
                && LONG_ROAD_URL.equals(playerOf(activity).getCurrentMediaItem().localConfiguration.uri.toString()));

        // Seeks to 500 ms; pausing and stopping the activity must save that position as the viewed
        // duration.
        playerOf(activity).seekTo(500);
        controller.pause().stop();
        assertEquals(500, repo.getMovieFromDatabase(1).getDurationViewed());

        // A new player for the same movie finds the saved 500 ms and offers Resume, and clicking
        // it seeks there.
        PlayerActivity again = player(movie).get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .getText().toString().equals(again.getString(R.string.resume)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, playerOf(again).getCurrentPosition());

        // play/pause on the remote pauses, and again plays
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Only onKeyUp is called; two presses turn playWhenReady off and then on.
        again.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, playPause);
        assertFalse(playerOf(again).getPlayWhenReady());
        again.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, playPause);
        assertTrue(playerOf(again).getPlayWhenReady());
    }

    @Test
    public void playerLeftBeforeItsSubtitlesArriveIgnoresThem() throws Exception {
        Movie movie = repo.getMovieFromApi("1").blockingGet();
        repo.insertMovie(movie);
        // Holds main-thread results, so the subtitle list can only arrive after the player has
        // been paused and stopped.
        TestScheduler mainThread = holdMainThreadResults();
        player(movie).pause().stop();
        // the list that comes meanwhile would load into the released player
        Thread.sleep(300);
        // Releases the held work; with no log lines under the app's tag, the late list was
        // ignored.
        mainThread.triggerActions();
        assertEquals(0, ShadowLog.getLogsForTag("ShowTvApp").size());
    }

    @Test
    public void detailThatFailsToLoadLeavesItsButtonsInert() throws Exception {
        // With the server stopped before create, the movie never loads and the failure toast
        // shows.
        StubServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailActivity.class).putExtra("movie_id", "1");
        MovieDetailActivity activity = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        waitFor(() -> activity.getString(R.string.message_movie_failure).equals(ShadowToast.getTextOfLatestToast()));
        // After that, the favorite and trailer clicks must store nothing and start no activity.
        activity.findViewById(R.id.button_favorite).performClick();
        clickText(activity.getWindow().getDecorView(), activity.getString(R.string.trailer));
        assertNull(repo.getMovieFromDatabase(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
