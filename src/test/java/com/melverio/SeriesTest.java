/*
 * Robolectric tests of the series screens, run against the JSON and media that StubServer serves:
 * the detail screen with its seasons, episodes and recommendations, the episode player with its
 * subtitles and its end-of-episode and resume flow, the browse pages, and the search screen. Each
 * test builds its activity with Robolectric and waits on conditions read from the views, the
 * player or the dialogs Robolectric records. It then checks the intents the activity started and
 * the rows AppRepository holds. The repository, taken in setUp, is also used to seed state before
 * an activity opens, such as a favourite series or a partly watched episode.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.leanback.app.BrowseFragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melverio.model.Episode;
import com.melverio.model.Series;
import com.melverio.series.EpisodePlayerActivity;
import com.melverio.series.SeriesDetailActivity;
import com.melverio.series.SeriesGridActivity;
import com.melverio.series.SeriesSearchActivity;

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
import java.util.ArrayList;
import java.util.Date;

import io.reactivex.schedulers.TestScheduler;

import server.StubServer;

/**
 * Series details, the episode player, the browse pages and search.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest extends AppTestCase {

    /**
     * Application-wide repository; tests seed rows through it before opening a screen and read
     * rows back to verify what the screen stored.
     */
    private AppRepository repo;

    @Before
    public void setUp() {
        repo = AppRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Gives -1 while the RecyclerView has no adapter, so a condition such as count(x) == 2 stays
     * false instead of throwing before the list is bound; the view passed in must be a
     * RecyclerView or the cast fails.
     */
    private static int count(View recycler) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) recycler).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /**
     * Null when no media item is loaded, so callers compare as url.equals(playing(player)), which
     * is simply false until the player has an item.
     */
    private static String playing(Player player) {
        return player.getCurrentMediaItem() == null ? null : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void detailListsSeasonsAndEpisodesAndOpensTheChosenEpisode() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity.class).putExtra("series_id", "1");
        SeriesDetailActivity activity = Robolectric.buildActivity(SeriesDetailActivity.class, intent).setup().get();
        View episodes = activity.findViewById(R.id.recycler_episodes);
        // Both parts are needed: the season label shows that the seasons arrived, and two episodes
        // show that the first season's episodes were bound.
        waitFor(() -> shows(activity, "Season 2") && count(episodes) == 2);
        assertTrue(shows(activity, "Harbour Lights"));
        assertTrue(shows(activity, "Family | History"));
        waitFor(() -> count(activity.findViewById(R.id.recycler_recommended)) == 2);

        // Switching seasons reloads the episode list: season 2 holds one episode and season 1 two,
        // so each click is confirmed by the count changing.
        clickText(activity.getWindow().getDecorView(), "Season 2");
        waitFor(() -> count(episodes) == 1);
        clickText(activity.getWindow().getDecorView(), "Season 1");
        waitFor(() -> count(episodes) == 2);
        // The text "2" picks the second episode of season 1, which is why the intent below carries
        // position 1 and the list entry at index 1 has id 112.
        clickText(episodes, "2");
        // Runs main-looper work delayed by up to a second, so any start posted after the click has
        // happened before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The player is given the whole episode list plus a position, not a single episode.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("episode_position", -1));
        ArrayList<Episode> list = player.getParcelableArrayListExtra("episodes");
        assertEquals(112, list.get(1).getId());
        // Opening the detail screen marks series 1 as recently viewed in the stored rows.
        assertTrue(repo.getSeries(1).isRecentlyViewed());
        // Choosing an episode stores that episode's row, id 112 here.
        assertEquals(112, repo.getEpisode(112).getId());
    }

    @Test
    public void episodePlayerPlaysWithSubtitleAndOffersTheNextEpisode() {
        // the first episode, not stored yet, is stored as it plays
        ArrayList<Episode> episodes = new ArrayList<>(repo.getSeasonEpisodeList("1", "11").blockingGet());
        // Episode at index 1, stored with 300 watched so that moving to it later brings up the
        // resume dialog; episode 0 stays unstored.
        Episode watched = repo.getSeasonEpisodeList("1", "11").blockingGet().get(1);
        watched.setDurationViewed(300);
        repo.insertEpisode(watched);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodePlayerActivity.class)
                .putExtra("episodes", episodes).putExtra("episode_position", 0);
        EpisodePlayerActivity activity = Robolectric.buildActivity(EpisodePlayerActivity.class, intent).setup().get();
        // The player is read from the PlayerView, so this is whatever player the activity bound at
        // the time of this call.
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        waitFor(() -> episodes.get(0).getUrl().equals(playing(player)));

        // The subtitle button opens a list dialog, which Robolectric exposes as the latest dialog.
        activity.findViewById(R.id.exo_display_subtitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView subtitles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list's entry at index 1 is "Arabic" and is checked on opening, so playback began
        // with that subtitle selected.
        assertEquals("Arabic", subtitles.getItemAtPosition(1));
        assertEquals(1, subtitles.getCheckedItemPosition());
        subtitles.performItemClick(null, 0, 0);
        // Read again after the choice, because a subtitle change can bind another player to the
        // view; all later checks use this one, not the first.
        Player withoutSubtitles = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        // the second-long clip may have ended already, which leaves the new player paused
        withoutSubtitles.play();

        View next = activity.findViewById(R.id.btn_next_eps);
        // Only once the clip has ended does the next-episode button become visible, and episode
        // 111, the first in the list, is stored as ended.
        waitFor(() -> withoutSubtitles.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertTrue(repo.getEpisode(111).isEnded());

        // the next episode, partly watched, offers to resume, whatever the subtitle change left
        next.performClick();
        // The dialog must be showing and contain the resume string, since the next episode was
        // stored with a watched duration.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog(), activity.getString(R.string.resume)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same player object now plays the second episode's URL, so moving to the next episode
        // reuses the player bound after the subtitle change.
        waitFor(() -> episodes.get(1).getUrl().equals(playing(withoutSubtitles)));
        // The next-episode button hides again once the new episode is playing.
        assertEquals(View.GONE, next.getVisibility());

        // play/pause on the remote pauses, and again plays
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // onKeyUp is called directly, so each call toggles playWhenReady once: true to false, then
        // back to true.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, playPause);
        assertFalse(withoutSubtitles.getPlayWhenReady());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, playPause);
        assertTrue(withoutSubtitles.getPlayWhenReady());
    }

    @Test
    public void episodePlayerLeftBeforeItsSubtitlesArriveIgnoresThem() throws Exception {
        ArrayList<Episode> episodes = new ArrayList<>(repo.getSeasonEpisodeList("1", "11").blockingGet());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodePlayerActivity.class)
                .putExtra("episodes", episodes).putExtra("episode_position", 0);
        // The returned TestScheduler holds queued work until triggerActions, so the activity can
        // be paused and stopped before any loaded result reaches it.
        TestScheduler mainThread = holdMainThreadResults();
        // Setup starts the episode and subtitle loads, then the activity is paused and stopped at
        // once, before any result is delivered.
        Robolectric.buildActivity(EpisodePlayerActivity.class, intent).setup().pause().stop();
        // the list that comes meanwhile would prepare the released player
        Thread.sleep(300);
        // Delivers the held results to the already stopped activity.
        mainThread.triggerActions();
        // No entry logged under the app's tag means the late results were handled without error.
        assertEquals(0, ShadowLog.getLogsForTag("ShowTvApp").size());
    }

    @Test
    public void detailThatFailsToLoadLeavesItsButtonsInert() throws Exception {
        // With the server stopped, the series request fails and the screen shows its failure toast
        // instead of details.
        StubServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity.class).putExtra("series_id", "1");
        SeriesDetailActivity activity = Robolectric.buildActivity(SeriesDetailActivity.class, intent).setup().get();
        waitFor(() -> "Failed to load series".equals(ShadowToast.getTextOfLatestToast()));
        // Both buttons are pressed after the failure: favourite must store nothing, and trailer
        // must start nothing.
        activity.findViewById(R.id.button_favorite).performClick();
        activity.findViewById(R.id.button_trailer).performClick();
        // The int overload reads the stored row, which is null here because nothing was saved for
        // series 1.
        assertNull(repo.getSeries(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void browsePagesListTheirSeries() {
        // Seeds one favourite (series 2) and one recently viewed series (series 3) so those two
        // pages have content.
        repo.favoriteSeries(repo.getSeries("2").blockingGet());
        Series viewed = repo.getSeries("3").blockingGet();
        viewed.setRecentlyViewed(true);
        // The current time as last event, so series 3 is the one recently viewed series.
        viewed.setLastEvent(new Date());
        repo.updateSeries(viewed);

        // On a TV, the headers and the search orb show on first open
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ActivityController<SeriesGridActivity> controller = Robolectric.buildActivity(SeriesGridActivity.class).setup();
        SeriesGridActivity activity = controller.get();
        // The browse screen is a BrowseFragment placed directly in the activity's content view.
        BrowseFragment browse = (BrowseFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Expected titles per row, in row order; from the clicks below, Laugh Track is series 3,
        // City Detectives series 2 and Harbour Lights series 1.
        String[][] pages = {
                {"Laugh Track", "City Detectives", "Harbour Lights"},   // recently added, newest first
                {"Laugh Track"},                                      // recently viewed
                {"City Detectives"},                                  // favourites
                {"City Detectives"},                                  // Action
                {"Harbour Lights"},                                   // Drama
                {"Laugh Track"},                                      // Comedy, whose id is 2
        };
        // Six rows: recently added, recently viewed, favourites and three categories.
        waitFor(() -> browse.getAdapter().size() == 6);
        int[] orb = new int[2];
        // getLocationOnScreen fills orb with x and y; a non-negative x is taken as the search orb
        // being placed on screen.
        waitFor(() -> {
            browse.getTitleView().findViewById(androidx.leanback.R.id.title_orb).getLocationOnScreen(orb);
            return orb[0] >= 0;
        });
        for (int page = 0; page < pages.length; page++) {
            browse.setSelectedPosition(page);
            String[] titles = pages[page];
            // The first part checks that every expected title is shown; the second counts how many
            // of the three known titles are visible and requires exactly the row's number, so a
            // title left from a row selected earlier makes the check fail.
            waitFor(() -> visibleTexts(browse.getView()).containsAll(java.util.Arrays.asList(titles))
                    && visibleTexts(browse.getView()).stream().filter(t -> t.matches("Laugh Track|City Detectives|Harbour Lights")).count() == titles.length);
        }
        // The last row selected by the loop, Comedy, is still showing, and its only series is
        // Laugh Track, so the click opens series 3.
        clickText(browse.getView(), "Laugh Track");
        assertEquals("3", shadowOf(activity).getNextStartedActivity().getStringExtra("series_id"));
        // The title orb starts the search screen.
        browse.getTitleView().findViewById(androidx.leanback.R.id.title_orb).performClick();
        assertEquals(SeriesSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Unfavourited in its details, a series leaves the Favorites page on coming back
        browse.setSelectedPosition(2);
        waitFor(() -> visibleTexts(browse.getView()).contains("City Detectives"));
        // The change is made while the activity is paused, so only reloading on resume can remove
        // the series from the row.
        controller.pause();
        repo.unfavoriteSeries(repo.getSeries(2));
        controller.resume();
        waitFor(() -> !visibleTexts(browse.getView()).contains("City Detectives"));
    }

    @Test
    public void searchByTitleDescriptionAndTag() {
        // The search screen has separate fields for title and description plus a tag spinner.
        SeriesSearchActivity activity = Robolectric.buildActivity(SeriesSearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search_title)).setText("city");
        waitFor(() -> shows(activity, "City Detectives"));

        ((EditText) activity.findViewById(R.id.search_description)).setText("theatre");
        // "theatre" matches Laugh Track's description and not City Detectives, so the earlier
        // title result must be gone.
        waitFor(() -> shows(activity, "Laugh Track") && !shows(activity, "City Detectives"));
        assertEquals("", ((EditText) activity.findViewById(R.id.search_title)).getText().toString());

        Spinner tags = activity.findViewById(R.id.spinner_tags);
        // The spinner is filled asynchronously; five entries once the tag list has arrived.
        waitFor(() -> tags.getCount() == 5);
        // The tag at position 2 is one shared by Harbour Lights and Laugh Track.
        tags.setSelection(2);
        waitFor(() -> shows(activity, "Harbour Lights") && shows(activity, "Laugh Track"));

        clickText(activity.getWindow().getDecorView(), "Harbour Lights");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The result opens the detail screen with its series id as a string extra.
        assertEquals("1", intent.getStringExtra("series_id"));
    }
}
