/*
 * Drives ChannelHomeActivity, opened with a category_id extra, on the channel data from
 * StubServer, and checks which URI its player holds and which views show. Remote keys go straight
 * to onKeyUp, and the main looper is idled afterwards so each assertion sees the handled result.
 * The flows cover click-to-play behind the list, then full screen, zapping, number entry, clamped
 * paging, category switching, favorites by long press, and replay once the network returns.
 */
package com.melverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melverio.channel.ChannelHomeActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The live screen as the live tab opens it, and the remote's rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends AppTestCase {

    /**
     * The media URIs expected for the first and second channels of the Sport category.
     */
    private static final String SPORT_ONE = "http://media.example:7575/media/live/101.wav";
    private static final String SPORT_TWO = "http://media.example:7575/media/live/102.wav";

    /**
     * setup() creates, starts and resumes the activity before its channel list arrives, so every
     * caller then waits for a channel name to show.
     */
    private ChannelHomeActivity open(String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelHomeActivity.class).putExtra("category_id", category);
        return Robolectric.buildActivity(ChannelHomeActivity.class, intent).setup().get();
    }

    private static Player player(ChannelHomeActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static String playing(ChannelHomeActivity activity) {
        // Reads the URI of the player's current media item; this throws if no item is loaded yet.
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void press(ChannelHomeActivity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Only key-up is delivered, with an ACTION_UP event; no key-down is sent first.
            activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        // One idle after all the keys lets posted work, such as list updates, run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first click on a channel plays it behind the list. The second click on the same channel
     * hides the list and goes full screen, as the first test checks.
     */
    private void watchFullScreen(ChannelHomeActivity activity, String channel) {
        clickText(activity.getWindow().getDecorView(), channel);
        clickText(activity.getWindow().getDecorView(), channel);
    }

    @Test
    public void playsBehindTheListThenFullScreenZapsAndKeepsFavorites() {
        ChannelHomeActivity activity = open("Sport");
        waitFor(() -> shows(activity, "Sport Three"));
        View list = activity.findViewById(R.id.cl_channels_holder);
        clickText(activity.getWindow().getDecorView(), "Sport One");
        assertEquals(SPORT_ONE, playing(activity));
        assertEquals(View.VISIBLE, list.getVisibility());
        clickText(activity.getWindow().getDecorView(), "Sport One");
        assertEquals(View.GONE, list.getVisibility());
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(SPORT_TWO, playing(activity));

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, list.getVisibility());
        // after a zap, one click on another channel plays it behind the list
        clickText(activity.getWindow().getDecorView(), "Sport One");
        assertEquals(SPORT_ONE, playing(activity));
        assertEquals(View.VISIBLE, list.getVisibility());
        ((View) findText(activity.getWindow().getDecorView(), "Sport Three").getParent()).performLongClick();
        // A second activity, opened on the favorites category name, reads the favorites that were
        // just saved.
        ChannelHomeActivity favorites = open(activity.getString(R.string.channel_category_favorites));
        waitFor(() -> shows(favorites, "Sport Three"));
        assertFalse(shows(favorites, "Sport One"));
    }

    @Test
    public void numberKeysPickAChannelWithinTheList() {
        ChannelHomeActivity activity = open("Sport");
        waitFor(() -> shows(activity, "Sport Three"));
        watchFullScreen(activity, "Sport One");
        // With three channels, number 9 matches none, so a toast appears and the channel keeps
        // playing.
        press(activity, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        assertEquals("No channel with this number in this category", ShadowToast.getTextOfLatestToast());
        assertEquals(SPORT_ONE, playing(activity));
        // Center confirms a number just as enter does; here 2 tunes to the second channel.
        press(activity, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(SPORT_TWO, playing(activity));

        // eleven digits name no channel either
        int[] keys = new int[12];
        // Eleven nines make 99999999999, which is above the int maximum of 2147483647, and the
        // same toast is still expected with no change of channel.
        Arrays.fill(keys, KeyEvent.KEYCODE_9);
        keys[11] = KeyEvent.KEYCODE_ENTER;
        // Clears earlier toasts so that the assertion can only see the toast from this entry.
        ShadowToast.reset();
        press(activity, keys);
        assertEquals("No channel with this number in this category", ShadowToast.getTextOfLatestToast());
        assertEquals(SPORT_TWO, playing(activity));
    }

    @Test
    public void pageKeysClampToTheList() throws Exception {
        ChannelHomeActivity activity = open("Sport");
        waitFor(() -> shows(activity, "Sport Three"));
        // Reads the private currentChannelPosition field by reflection; with three channels its
        // range is 0 to 2.
        Field position = ChannelHomeActivity.class.getDeclaredField("currentChannelPosition");
        position.setAccessible(true);
        // Page up goes to the last index, 2. Down at that index stays at 2, and up then page down
        // ends at 0.
        press(activity, KeyEvent.KEYCODE_PAGE_UP);
        assertEquals(2, position.getInt(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, position.getInt(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(0, position.getInt(activity));
    }

    @Test
    public void categoryKeysStayWithinTheCategories() {
        ChannelHomeActivity activity = open("Sport");
        waitFor(() -> shows(activity, "Sport Three"));
        // Sport is the rightmost category here, so right leaves the header unchanged, while left
        // moves to News and loads its channels.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sport", ((android.widget.TextView) activity.findViewById(R.id.text_category_header)).getText().toString());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("News", ((android.widget.TextView) activity.findViewById(R.id.text_category_header)).getText().toString());
        waitFor(() -> shows(activity, "World News"));
    }

    @Test
    public void reconnectReplaysTheChannel() {
        ChannelHomeActivity activity = open("Sport");
        waitFor(() -> shows(activity, "Sport Three"));
        clickText(activity.getWindow().getDecorView(), "Sport One");
        Player before = player(activity);
        // Robolectric's shadow sets the active network, and the test sends CONNECTIVITY_ACTION
        // itself.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ChannelHomeActivity.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A disconnect alone keeps the same player instance.
        assertSame(before, player(activity));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // On reconnect a new player is built that plays the same channel URI again.
        assertNotSame(before, player(activity));
        assertEquals(SPORT_ONE, playing(activity));
    }
}
