/*
 * Plays live TV channels of one category in an ExoPlayer while a ChannelListFragment lists them,
 * and drives both from remote-control keys. The activity has two modes, held in isBackPressed:
 * browse mode with the list visible, and full-screen mode, entered by clicking the channel that is
 * already previewing. Clicks and key handlers choose a Channel, then call releasePlayer before
 * playChannel, which builds a fresh player for its URL, and showChannelDetails flashes an info
 * overlay. Left and right keys step through a category list loaded asynchronously from
 * ChannelViewModel and rebuild the fragment, and a network listener restarts the current channel
 * after a reconnect.
 */
package com.melverio.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.melverio.R;
import com.melverio.ShowTvApp;
import com.melverio.data.observable.ChannelViewModel;
import com.melverio.model.Channel;
import com.melverio.util.NetworkStateReceiver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

public class ChannelHomeActivity extends AppCompatActivity implements ChannelClickListener {

    /**
     * Extra key under which a result Intent carries the zero-based channel index read in
     * onActivityResult.
     */
    public static final String CHANNEL_POSITION = "ChannelPosition";
    private static final boolean USE_TEXTURE_VIEW = false;
    private static final boolean ENABLE_SUBTITLES = true;
    /**
     * Process-wide cookie store, installed as the default CookieHandler in onCreate so HTTP stream
     * requests share cookies.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final String TAG = "showtv";
    /**
     * True in browse mode, with the channel list visible; false in full-screen playback. Most key
     * handlers branch on it, and it starts true.
     */
    boolean isBackPressed = true;
    /**
     * Fragment currently shown; showFragment replaces it on each category change, so any reference
     * to it goes stale after reloadCategory.
     */
    ChannelListFragment frag;
    View include;
    private PlayerView playerView = null;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private TrackGroupArray lastSeenTrackGroupArray;
    /**
     * True while the user is typing a channel number with digit keys; ENTER, PLAY_PAUSE,
     * DPAD_CENTER or BACK end it.
     */
    private boolean isNumberModeOn = false;
    /**
     * Request code matched in onActivityResult together with RESULT_OK.
     */
    public static final int REQUEST_CODE = 231;
    private FragmentManager manager;
    private ChannelViewModel viewModel;
    private TextView header;
    private Disposable disposable;
    private String categoryId;
    private List<String> categoryList;
    /**
     * Index of the shown category inside categoryList, while currentChannelPosition is the
     * zero-based index of the channel inside the current list.
     */
    private int currentPosition;
    private int currentChannelPosition;
    private ConstraintLayout clChannelsHolder;
    private View channelInfo;
    /**
     * Snapshot of the fragment's channels, taken on the second click that enters full-screen mode;
     * the full-screen key handlers index into it.
     */
    private List<Channel> channelList;
    private EventLogger eventLogger;
    /**
     * Channel that a reconnect or a playback error restarts.
     */
    private Channel currentChannel;
    /*Modes to manage retries of playback in player*/
    int playbackRetryCount = 0;
    private int clickCounter;
    private boolean isDisconnected;
    /*Views*/
    private ImageView ivChannel;
    private TextView tvChannelNumberToSelect, tvChannelName, tvChannelNumber, details;
    /*Input channel number from the user*/
    private String number;
    /**
     * Channel most recently started, compared by reference in handleChannelClick to tell a first
     * click from a repeat click.
     */
    private Channel lastChannel;
    NetworkStateReceiver networkStateReceiver;

    /**
     * With shouldGoBack true and the list visible, the activity goes back as usual. Every other
     * call returns to browse mode, shows the list and header text again, and scrolls to the
     * current channel, so BACK in full-screen leaves playback running behind the list.
     */
    public void onBackPressed(boolean shouldGoBack) {
        if (isBackPressed && shouldGoBack) {
            super.onBackPressed();
        } else {
            isBackPressed = true;
            clChannelsHolder.setVisibility(View.VISIBLE);
            details.setVisibility(View.VISIBLE);
            frag.smoothScrollTo(currentChannelPosition);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_home);
        playerView = findViewById(R.id.player_view);
        ivChannel = findViewById(R.id.channel_logo);
        tvChannelNumberToSelect = findViewById(R.id.tv_channel_number);
        tvChannelName = findViewById(R.id.channel_name);
        tvChannelNumber = findViewById(R.id.channel_number);
        details = findViewById(R.id.text_details);
        clChannelsHolder = findViewById(R.id.cl_channels_holder);
        channelInfo = findViewById(R.id.channel_info);
        include = findViewById(R.id.include);
        manager = this.getSupportFragmentManager();
        // Subscription to the category list is held in disposable and released in onDestroy;
        // results arrive on the main thread because setCategoryList touches activity state.
        viewModel = new ChannelViewModel(this);
        header = findViewById(R.id.text_category_header);
        disposable = viewModel.getCategoryList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setCategoryList, this::handleCategoryError);
        // The launching Intent must carry a category_id extra; the same string is shown as the
        // header and passed to the fragment.
        categoryId = getIntent().getExtras().getString("category_id");
        header.setText(categoryId);
        showFragment();

        // Installs the shared cookie manager once per process, so later activities find it already
        // set.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        /*Player View*/
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setErrorMessageProvider(new ErrorMessageProvider<PlaybackException>() {
            @Override
            public Pair<Integer, String> getErrorMessage(PlaybackException throwable) {
                String errorString = getString(R.string.error_generic);
                if (!throwable.getMessage().isEmpty()) {
                    errorString = throwable.getMessage();
                }
                return Pair.create(0, errorString);
            }
        });
        // This provider replaces the anonymous one set just above and is the one the view consults
        // when it shows an error.
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());

        /* TrackSelector*/
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();

        /*NetworkState listener*/
        networkStateReceiver = new NetworkStateReceiver(this, new NetworkStateReceiver.ConnectionListener() {
            @Override
            public void onConnect() {
                // Restarts only when a disconnect was seen first and a channel was ever chosen;
                // the fresh player starts from the channel URL rather than resuming the old one.
                if (currentChannel != null && isDisconnected) {
                    releasePlayer();
                    playChannel(Uri.parse(currentChannel.getUrl()));
                    isDisconnected = false;
                }
            }

            @Override
            public void onDisconnect() {
                isDisconnected = true;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // On API 24 and later the player lives from onStart to onStop, since windows can be
        // visible while paused; older versions use onResume and onPause instead.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers API 24 and later when the player was released while the activity stayed
        // started, as player is then null.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * Uses the app icon when the channel has no logo link, otherwise loads the link with Glide.
     * The number shown comes from currentChannelPosition, not from the channel, so callers must
     * set the position first: index 11 shows 12.
     */
    public void showChannelDetails(Channel channel) {
        if (channel.getLogoLink() == null || channel.getLogoLink().equals("")) {
            ivChannel.setImageResource(R.drawable.app_icon);
        } else {
            Glide.with(this)
                    .load(channel.getLogoLink())
                    .into(ivChannel);
        }
        tvChannelName.setText(channel.getName());
        tvChannelNumber.setText(String.valueOf(currentChannelPosition + 1));
        channelInfo.setVisibility(View.VISIBLE);
        // Each call posts its own hide task on the main looper, and earlier tasks are not
        // cancelled: two calls 2 seconds apart hide the overlay 1 second after the second call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                channelInfo.setVisibility(View.GONE);
            }
        }, 3000);
    }

    /**
     * Repeated calls do nothing once player is null. The three fields are cleared together because
     * initializePlayer rebuilds them together.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Prepends the All and Favorites entries to the loaded names, so loaded categories News and
     * Sports give the list All, Favorites, News, Sports. currentPosition becomes the index of the
     * starting category, or -1 when it is absent, in which case a first DPAD_RIGHT moves to index
     * 0.
     */
    private void setCategoryList(List<String> categoryList) {
        List<String> result = new ArrayList<>();
        result.add(getString(R.string.channel_category_all));
        result.add(getString(R.string.channel_category_favorites));
        result.addAll(categoryList);
        this.categoryList = result;
        currentPosition = this.categoryList.indexOf(categoryId);
    }

    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private void handleCategoryError(Throwable error) {
        Log.e(TAG, "Category List error");
        Log.e(TAG, String.valueOf(error.getMessage()));
        Toast.makeText(this, R.string.message_category_failure, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleChannelClick(Channel channel, int position) {
        Uri uri = Uri.parse(channel.getUrl());
        currentChannel = channel;
        clickCounter = 1;
        if (lastChannel != channel) {
            lastChannel = channel;
            clickCounter = 0;
            releasePlayer();
            playChannel(uri);
        } else {
            clickCounter++;
            currentChannelPosition = position;
            channelList = frag.getChannelList();
            isBackPressed = false;
            details.setVisibility(View.GONE);
            clChannelsHolder.setVisibility(View.GONE);
            // Reading the playback state assumes a player exists, which the earlier first click
            // guarantees through playChannel.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                releasePlayer();
                playChannel(uri);
            }
        }
    }

    @Override
    public void handleChannelLongClick(Channel channel) {
        // Inside the favorites category a long click removes the channel and reloads the visible
        // list; in any other category it adds the channel to favorites.
        if (categoryId.equals(getString(R.string.favorites))) {
            viewModel.unfavoriteChannel(channel);
            frag.loadFavoriteList();
            Toast.makeText(this, R.string.message_unfavorite_success, Toast.LENGTH_SHORT).show();
        } else {
            viewModel.insertChannelFavorite(channel);
            Toast.makeText(this, R.string.message_favorite_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new fragment with the current categoryId and swaps it into the container, replacing
     * the previous list; the new fragment loads its own channels from that argument.
     */
    private void showFragment() {
        /*Pass the category_id to the fragment*/
        Bundle args = new Bundle();
        args.putString("category_id", categoryId);
        frag = new ChannelListFragment();
        frag.setArguments(args);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_channel_list, frag, "fragment_channels");
        transaction.commit();
    }

    /**
     * Builds a new ExoPlayer on each call and attaches it to the view, so callers release the
     * previous one first. The live target offset asks the player to stay about 5000 ms behind the
     * live edge.
     */
    private void playChannel(Uri uri) {
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setLiveTargetOffsetMs(5000))
                .build();
        playerView.setPlayer(player);

        // Every stream request sends the user agent from the app_agent string resource.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent(getString(R.string.app_agent));
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                        .build())
                .build();
        BaseMediaSource mediaSource;
        // The type is inferred from the URI itself, so a path ending in .m3u8 takes the HLS branch
        // and anything unrecognised is loaded as a progressive stream.
        int type = Util.inferContentType(uri, null);
        if (type == C.TYPE_HLS) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                    .createMediaSource(mediaItem);
        }
        // The player built here gets no PlayerEventListener or EventLogger; those are attached
        // only to the player that initializePlayer builds.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Another screen returns a channel index; the channel is looked up in the fragment's
        // current list, with index 0 when the extra is absent, and played right away.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            currentChannelPosition = data.getExtras().getInt(CHANNEL_POSITION, 0);
            currentChannel = frag.getChannelList().get(currentChannelPosition);
            releasePlayer();
            playChannel(Uri.parse(currentChannel.getUrl()));
        }
    }

    /**
     * All Remote keyUp events are handled here.
     *
     * @param keyCode keycode from remote
     * @param event   event from remote.
     * @return boolean
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK first cancels a half-typed channel number; only when no number is pending
                // does it leave full-screen mode or the activity.
                if (isNumberModeOn) {
                    isNumberModeOn = false;
                    number = "";
                    tvChannelNumberToSelect.setText("");
                } else {
                    onBackPressed(true);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // In browse mode these keys are passed on to the default handling; in full-screen
                // they confirm a typed number or else toggle play and pause.
                if (!isBackPressed) {
                    if (isNumberModeOn) {
                        // The typed number is 1-based. With 15 channels, "12" plays position 11,
                        // and "16" shows the not-found toast, as does any number of ten digits,
                        // too long to parse. A number never starts with 0, because only keys 1
                        // to 9 open number mode.
                        if (number.length() < 10 && channelList.size() >= Integer.valueOf(number)) { //go to number given by user
                            releasePlayer();
                            currentChannelPosition = Integer.valueOf(number) - 1;
                            currentChannel = channelList.get(currentChannelPosition);
                            lastChannel = currentChannel;
                            playChannel(Uri.parse(currentChannel.getUrl()));
                            showChannelDetails(currentChannel);
                            number = "";
                            tvChannelNumberToSelect.setText("");
                            isNumberModeOn = false;
                        } else { //shows that the channel number is not found
                            number = "";
                            tvChannelNumberToSelect.setText("");
                            Toast.makeText(this, "No channel with this number in this category", Toast.LENGTH_SHORT).show();
                            isNumberModeOn = false;
                        }
                    } else {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.play();
                        }
                    }
                }
                // Returns the superclass result, so these keys are not marked as consumed here.
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_UNKNOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_UP:
                if (isBackPressed) {
                    // Jumps the list focus ten channels forward and clamps at the end: at position
                    // 5 with 30 channels it moves to 15, at position 25 it stops at 29.
                    if ((currentChannelPosition + 10) >= frag.getItemCount()) {
                        currentChannelPosition = frag.getItemCount() - 1;
                    } else {
                        currentChannelPosition += 10;
                    }
                    frag.smoothScrollTo(currentChannelPosition);
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (isBackPressed) {
                    // Jumps ten channels back and clamps at the top: position 23 becomes 13,
                    // position 7 becomes 0.
                    if (currentChannelPosition >= 10) {
                        currentChannelPosition -= 10;
                    } else
                        currentChannelPosition = 0;
                    frag.smoothScrollTo(currentChannelPosition);
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_0:
                if (isNumberModeOn) {
                    // The character comes from the key event, so the typed text matches the digit
                    // the remote sent.
                    number += (char) event.getUnicodeChar();
                    tvChannelNumberToSelect.setText(number);
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Digits start or extend number entry only in full-screen mode; in browse mode
                // they go to the default handling.
                if (!isBackPressed) {
                    if (isNumberModeOn) {
                        number += (char) event.getUnicodeChar();
                        tvChannelNumberToSelect.setText(number);
                    } else {
                        isNumberModeOn = true;
                        number = String.valueOf((char) event.getUnicodeChar());
                        tvChannelNumberToSelect.setText(number);
                    }
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
                // In full-screen, UP moves to the next channel and wraps from the last back to
                // index 0; in browse mode it only tracks the list focus moving up one row, without
                // playing anything.
                if (!isBackPressed) {
                    releasePlayer();
                    if (currentChannelPosition < channelList.size() - 1) {
                        currentChannelPosition += 1;
                    } else
                        currentChannelPosition = 0;
                    currentChannel = channelList.get(currentChannelPosition);
                    lastChannel = currentChannel;
                    playChannel(Uri.parse(currentChannel.getUrl()));
                    showChannelDetails(currentChannel);
                } else {
                    if (currentChannelPosition > 0)
                        currentChannelPosition -= 1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // In full-screen, DOWN moves to the previous channel and wraps from index 0 to the
                // last; in browse mode it tracks the focus moving down, capped at the fragment's
                // last item.
                if (!isBackPressed) {
                    releasePlayer();
                    if (currentChannelPosition > 0) {
                        currentChannelPosition -= 1;
                    } else {
                        currentChannelPosition = channelList.size() - 1;
                    }
                    currentChannel = channelList.get(currentChannelPosition);
                    lastChannel = currentChannel;
                    playChannel(Uri.parse(currentChannel.getUrl()));
                    showChannelDetails(currentChannel);
                } else {
                    if (currentChannelPosition < frag.getItemCount() - 1)
                        currentChannelPosition += 1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Category switching works only in browse mode and stops at either end: with four
                // categories at index 2, RIGHT goes to 3 and a second RIGHT does nothing.
                if ((currentPosition > 0 && isBackPressed)) {
                    currentPosition -= 1;
                    reloadCategory();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if ((currentPosition < categoryList.size() - 1) && isBackPressed) {
                    currentPosition += 1;
                    reloadCategory();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Same number confirmation as ENTER but with no mode check; without a pending
                // number, CENTER calls onBackPressed with false, which shows the list and scrolls
                // it to the current channel.
                if (isNumberModeOn) {
                    if (number.length() < 10 && channelList.size() >= Integer.valueOf(number)) { //go to number given by user
                        releasePlayer();
                        currentChannelPosition = Integer.valueOf(number) - 1;
                        currentChannel = channelList.get(currentChannelPosition);
                        lastChannel = currentChannel;
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        showChannelDetails(currentChannel);
                        number = "";
                        tvChannelNumberToSelect.setText("");
                        isNumberModeOn = false;
                    } else { //shows that the channel number is not found
                        number = "";
                        tvChannelNumberToSelect.setText("");
                        Toast.makeText(this, "No channel with this number in this category", Toast.LENGTH_SHORT).show();
                        isNumberModeOn = false;
                    }
                } else {
                    onBackPressed(false);
                }
                return true;
            default:
                // In full-screen, any key not handled above re-shows the channel overlay for
                // another three seconds.
                if (!isBackPressed) {
                    showChannelDetails(currentChannel);
                }
                return super.onKeyUp(keyCode, event);
        }
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        // Returns the HTTP data source factory held by the application object.
        return ((ShowTvApp) getApplication()).getHttpDataSourceFactory();
    }

    private void initializePlayer() {
        // Builds the player only when none exists, so the lifecycle callbacks can call it
        // repeatedly. This player carries the event listener, which recovers from
        // behind-live-window errors, and an EventLogger tied to the new track selector.
        if (player == null) {
            ((ShowTvApp) getApplication()).buildRenderersFactory();
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            // Cleared so that track groups remembered from a released player are not compared
            // against the new one.
            lastSeenTrackGroupArray = null;
            player =
                    new ExoPlayer.Builder(this)
                            .setMediaSourceFactory(
                                    new DefaultMediaSourceFactory(this)
                                            .setLiveTargetOffsetMs(5000))
                            .build();
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(true);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);
            playerView.setPlayer(player);
        }
    }

    /**
     * Only source errors qualify; the cause chain is walked to its end, so a
     * BehindLiveWindowException wrapped two levels deep still returns true.
     */
    private boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the category subscription so a late result cannot reach a destroyed activity.
        disposable.dispose();
    }

    /**
     * Takes the category name at currentPosition, shows it as the header and reloads the fragment
     * for it; callers have already kept currentPosition inside the list's bounds.
     */
    private void reloadCategory() {
        categoryId = categoryList.get(currentPosition);
        header.setText(categoryId);
        showFragment();
    }

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlayerError(PlaybackException error) {
            // When playback falls behind the live window, seeking to the default position jumps to
            // the live edge and prepare restarts loading on the same player.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                player.seekToDefaultPosition();
                player.prepare();
            }
        }

        @Override
        public void onTracksChanged(Tracks tracksInfo) {
            // We should notify the user if the current tracks type is not supported.
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_VIDEO)) {
                showToast(R.string.error_unsupported_video);
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_AUDIO)) {
                showToast(R.string.error_unsupported_audio);
            }
        }
    }

    /*Playback Errros*/
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            String errorString = e.getMessage();
            Throwable cause = e.getCause();
            if (playbackRetryCount < 0) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
                playbackRetryCount++;
            } else if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // No codecInfo means no decoder was chosen: the text says whether querying
                // decoders failed, a secure decoder was required for the MIME type, or no decoder
                // exists for it. With codecInfo present, the named decoder was found but could not
                // be created.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                getString(
                                        R.string.error_no_secure_decoder,
                                        decoderInitializationException.mimeType);
                    } else {
                        errorString =
                                getString(
                                        R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString =
                            getString(
                                    R.string.error_instantiating_decoder,
                                    decoderInitializationException.codecInfo.name);
                }
            }

            return Pair.create(0, errorString);
        }
    }
}
