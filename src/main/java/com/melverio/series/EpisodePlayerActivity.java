/*
 * Plays one episode, chosen from a list passed in the launching intent, with ExoPlayer, with
 * sideloaded WebVTT subtitles, remote-control seeking, a resume prompt and a button that moves on
 * to the next episode. onCreate reads the intent, wires the buttons and restores any saved state.
 * onStart fetches the subtitle list and builds the player, and that list's arrival (or failure)
 * builds the media source, seeks to a saved position or asks whether to resume, and prepares the
 * player. startWindow and startPosition carry the position across player rebuilds: releasePlayer
 * fills them and each prepare path reads them. Viewing progress goes to the episode record through
 * the view model on pause and at playback end.
 */
package com.melverio.series;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.melverio.R;
import com.melverio.ShowTvApp;
import com.melverio.data.observable.SeriesViewModel;
import com.melverio.model.Episode;
import com.melverio.model.Subtitle;
import com.melverio.player.SubtitleClickListener;
import com.melverio.player.SubtitleFragment;
import com.melverio.util.ResumeDialog;
import com.melverio.util.ResumeDialogListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ResumeDialogListener so that the ResumeDialog opened from setSubtitleList can call
 * back with onResumeMovie or onStartOver, which perform the prepare it deferred.
 */
public class EpisodePlayerActivity extends AppCompatActivity implements ResumeDialogListener {

    /**
     * Last Tracks object handled by onTracksChanged; initializePlayer nulls it so the first
     * callback of a new player is never skipped.
     */
    private Tracks lastSeenTrackInfo;
    private DataSource.Factory dataSourceFactory;
    private ExoPlayer player;
    /**
     * Rebuilt with every player and nulled in releasePlayer; onTracksChanged reads its mapped
     * track info.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Survives player rebuilds and activity recreation through the saved-state bundle, and is
     * applied to each new trackSelector.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private ImageButton subtitleButton;
    private ImageButton exoNext;
    private ImageButton exoPrev;
    /**
     * Shown only when an episode ends and another one follows it in the list.
     */
    Button next;
    private EventLogger eventLogger;
    private PlayerView playerView;
    private Uri episodeUri;
    private Uri subtitleUri;
    private MediaSource mediaSource;
    /**
     * Set by onPlaybackStateChanged: true in IDLE or ENDED, false otherwise. It seeds
     * playWhenReady for a new player and stops the remote keys in onKeyUp from acting.
     */
    private boolean isPaused = false;
    /**
     * Same list object the view model delivered, with an "Off" entry put at index 0 by
     * setSubtitleList.
     */
    private List<Subtitle> subtitleList;
    private boolean isSubtitleWorking = true;
    private String subtitleUrl;
    private String episodeUrl;
    private int episodeId;
    private String seriesId;
    private SeriesViewModel viewModel;
    private Episode localEpisode;
    private Disposable subtitleDisposable;
    private ArrayList<Episode> episodes;
    /**
     * Index into episodes of the episode now playing; the next button raises it by one.
     */
    int episodePosition;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_IS_PAUSED = "isPaused";
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_EPISODE_ID = "EPISODE.id";
    private static final String KEY_EPISODE_URL = "EPISODE.url";
    private static final String KEY_EPISODE_POSITION = "EPISODE.position";

    /**
     * A single static instance, so the identity check in onCreate installs it as the process-wide
     * default only once; it accepts cookies only from the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * C.INDEX_UNSET here (and C.TIME_UNSET in startPosition) means no saved position, which the
     * prepare paths test as haveStartPosition.
     */
    private int startWindow;
    private long startPosition;
    private final String TAG = "showtv";
    /**
     * Five minutes, 300000 ms, used by the exoNext and exoPrev buttons and so by the up, down,
     * next and previous keys.
     */
    long forward = 5 * 60 * 1000L;
    long rewind = 5 * 60 * 1000L;
    /**
     * Ten seconds, 10000 ms, given to the player builder as its seek-forward and seek-back
     * increments.
     */
    int shortForward = 10 * 1000;
    int shortRewind = 10 * 1000;

    /**
     * Every key event first reveals the controller and is then dispatched as usual, so a remote
     * key both shows the controls and performs its action.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        playerView.showController();
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Must come first: it sets episodes, the current episode fields and viewModel, which the
        // listeners below and the saved-state branch use.
        initializeNeededData();
        // Needed before any media source is built, since createTopLevelMediaSource and
        // createLeafMediaSource read this field.
        dataSourceFactory = buildDataSourceFactory();
        playerView = findViewById(R.id.player_view);
        next = findViewById(R.id.btn_next_eps);
        subtitleButton = findViewById(R.id.exo_display_subtitle);
        exoPrev = findViewById(R.id.exo_prev);
        exoNext = findViewById(R.id.exo_next);

        exoNext.setEnabled(true);

        next.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View v) {
                // True only when another episode follows; with 5 episodes and position 3, 4 > 3 so
                // it advances to 4, while at position 4 the click does nothing.
                if (((episodes.size() - 1) > episodePosition)) {
                    episodePosition++;
                    // set data
                    episodeUrl = episodes.get(episodePosition).getUrl();
                    episodeId = episodes.get(episodePosition).getId();
                    episodeUri = Uri.parse(episodeUrl);
                    // Looks up the stored record for the new episode; the insert below covers an
                    // episode seen for the first time.
                    localEpisode = viewModel.getEpisode(episodeId);
                    // The next episode starts as any does, not where a subtitle change left this one
                    clearStartPosition();

                    // Marks the episode as viewed on an IO thread; the result and any error are
                    // dropped.
                    viewModel.updateEpisodeView(episodeId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                            }, throwable -> {
                            });

                    if (localEpisode == null) {
                        viewModel.insertEpisode(episodes.get(episodePosition));
                        localEpisode = episodes.get(episodePosition);
                    }

                    // The subtitle list of the new episode drives the new prepare through
                    // setSubtitleList; since the player already exists, the initializePlayer call
                    // below leaves the current player in place.
                    if (episodeUrl != null) {
                        subtitleDisposable = viewModel.getSubtitleList(episodeUrl)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        subtitles -> setSubtitleList(subtitles),
                                        error -> handleSubtitleError(error));
                    }
                    initializePlayer();
                    next.setVisibility(View.GONE);
                }
            }
        });

        // Jumps back five minutes, clamped at zero: at 400000 ms it seeks to 100000 ms, at 200000
        // ms to 0.
        exoPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long pos = player.getCurrentPosition();
                if (pos > rewind) {
                    player.seekTo(pos - rewind);
                } else {
                    player.seekTo(0);
                }

            }
        });

        // Jumps forward five minutes with no upper bound applied here: 1000000 ms becomes 1300000
        // ms.
        exoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long pos = player.getCurrentPosition();
                player.seekTo(pos + forward);
            }
        });
        // The picker opens only once a non-empty list has arrived; an empty list from the view
        // model gets no "Off" entry, so the picker stays closed.
        subtitleButton.setOnClickListener(view -> {
            if (subtitleList != null && subtitleList.size() > 0) {
                SubtitleFragment subtitleFragment = new SubtitleFragment();
                subtitleFragment.setListener(new SubtitleClickListener() {
                    @Override
                    public void handleSubtitleClick(Subtitle subtitle, int pos) {
                        // The order matters: releasePlayer saves the current position into
                        // startWindow and startPosition, initializePlayer then builds a fresh
                        // player (it does nothing while one exists), and playChoosenSubtitle seeks
                        // the new player back to that position.
                        setSelectedSubtitle(pos);
                        releasePlayer();
                        initializePlayer();
                        playChoosenSubtitle(subtitle);
                    }
                });
                subtitleFragment.setSubtitleList(subtitleList);
                subtitleFragment.show(getSupportFragmentManager(), "fragment_subtitle");
            } else {
                Log.i(TAG, "Subtitle list not found");
            }
        });


        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.VISIBLE) {
                    playerView.showController();
                } else {
                    playerView.hideController();
                }
            }
        });

        // Shows the buffering spinner even while playWhenReady is false.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // A PlayerEventListener instance supplies the error text the view displays; a separate
        // instance listens to the player.
        playerView.setErrorMessageProvider(new PlayerEventListener());
        playerView.requestFocus();
        // After recreation the saved episode and position replace the intent values that
        // initializeNeededData set, and the URI and stored record are rebuilt from them.
        if (savedInstanceState != null) {
            trackSelectorParameters = DefaultTrackSelector.Parameters.CREATOR.fromBundle(
                    savedInstanceState.getBundle(KEY_TRACK_SELECTOR_PARAMETERS));
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
            episodeId = savedInstanceState.getInt(KEY_EPISODE_ID);
            episodeUrl = savedInstanceState.getString(KEY_EPISODE_URL);
            episodePosition = savedInstanceState.getInt(KEY_EPISODE_POSITION);
            isPaused = savedInstanceState.getBoolean(KEY_IS_PAUSED);
            episodeUri = Uri.parse(episodeUrl);
            localEpisode = viewModel.getEpisode(episodeId);
        } else {
            // A fresh start uses default track parameters and no saved position, so
            // setSubtitleList checks the stored progress instead.
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
            clearStartPosition();
        }
    }

    /**
     * "Off" is the entry added by setSubtitleList and maps to a video-only source. The seek comes
     * before setMediaSource, whose false resetPosition keeps that seek rather than starting from
     * the default position.
     */
    private void playChoosenSubtitle(Subtitle subtitle) {
        if (!subtitle.getName().equals("Off")) {
            mediaSource = createTopLevelMediaSource(subtitle);
        } else {
            mediaSource = createTopLevelMediaSource(null);
        }
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(startWindow, startPosition);
        }
        player.setMediaSource(mediaSource, false);
        player.prepare();
    }

    /**
     * Requires the "episodes" extra and a position within it, as the get calls throw otherwise;
     * episode_position defaults to 0.
     */
    private void initializeNeededData() {
        Intent intent = getIntent();
        subtitleUrl = intent.getExtras().getString("movie_subtitle");
        episodes = intent.getParcelableArrayListExtra("episodes");
        episodePosition = intent.getIntExtra("episode_position", 0);
        episodeUrl = episodes.get(episodePosition).getUrl();
        episodeId = episodes.get(episodePosition).getId();
        episodeUri = Uri.parse(episodeUrl);
        viewModel = new SeriesViewModel(this);
        localEpisode = viewModel.getEpisode(episodeId);

        viewModel.updateEpisodeView(episodeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                }, throwable -> {
                });
        // An episode not yet in the local store is inserted so that onPause and the
        // end-of-playback handler have a record to update.
        if (localEpisode == null) {
            Log.i(TAG, String.format("localEpisode %s not found", episodeId));
            // Stored now, as the next episode is, so that its progress can be saved
            viewModel.insertEpisode(episodes.get(episodePosition));
            localEpisode = episodes.get(episodePosition);
        }
    }

    /**
     * Flags exactly the entry at pos and clears the rest; a pos outside the list leaves every
     * entry unflagged.
     */
    private void setSelectedSubtitle(int pos) {
        for (int i = 0; i < subtitleList.size(); i++) {
            if (i == pos) {
                subtitleList.get(i).setSelected(true);
            } else {
                subtitleList.get(i).setSelected(false);
            }
        }
    }

    /**
     * Resume choice: seeks to the stored viewed position, and prepare with resetPosition false
     * keeps that seek.
     */
    @Override
    public void onResumeMovie() {
        player.seekTo(localEpisode.getDurationViewed());
        player.prepare(mediaSource, false, false);
    }

    /**
     * Start-over choice: prepares with no seek, so playback begins at the default position.
     */
    @Override
    public void onStartOver() {
        player.prepare(mediaSource, false, false);
    }

    /**
     * Maps remote keys onto on-screen buttons: up or next is the five-minute forward, down or
     * previous the five-minute back, right and left the player's 10-second ffwd and rew buttons,
     * and menu the subtitle picker. While isPaused is true these keys do nothing but are still
     * consumed by returning true.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        Log.d(TAG, "showtv onKeyUp: " + keyCode);
        player.getCurrentPosition();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_DPAD_UP -> {
                if (!isPaused) {
                    exoNext.requestFocus();
                    exoNext.performClick();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MENU -> {
                if (!isPaused) {
                    subtitleButton.performClick();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                if (!isPaused) {
                    exoPrev.requestFocus();
                    exoPrev.performClick();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Toggles play-when-ready, as isPaused stays false while a ready player is paused
                player.setPlayWhenReady(!player.getPlayWhenReady());
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (!isPaused) {
                    // Clicking the view's ffwd button seeks by the player's seek-forward
                    // increment, shortForward.
                    playerView.findViewById(R.id.exo_ffwd).requestFocus();
                    playerView.findViewById(R.id.exo_ffwd).performClick();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (!isPaused) {
                    playerView.findViewById(R.id.exo_rew).requestFocus();
                    playerView.findViewById(R.id.exo_rew).performClick();
                }
                return true;
            }
            default -> {
                return super.onKeyUp(keyCode, event);
            }
        }
    }

    /**
     * The subtitle request starts before the player is built, and its result is handled later on
     * the main thread, where setSubtitleList and handleSubtitleError use the player.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onStart() {
        super.onStart();
        if (episodeUrl != null) {
            subtitleDisposable = viewModel.getSubtitleList(episodeUrl)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::setSubtitleList,
                            this::handleSubtitleError);
        }
        // On API 24 and above the player lives from onStart to onStop; on API 23 and below
        // onResume and onPause manage it instead.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onResume() {
        super.onResume();
        // Also builds the player when none exists, whatever the API level.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }


    @SuppressLint("CheckResult")
    @Override
    public void onPause() {
        // Progress is stored before super.onPause and any release, while the player can still be
        // queried; getContentDuration yields C.TIME_UNSET when the duration is not yet known.
        localEpisode.setDurationViewed(player.getCurrentPosition());
        localEpisode.setTotalDuration(player.getContentDuration());
        viewModel.updateEpisode(localEpisode);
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
        // A subtitle list still loading would prepare the player released below
        if (subtitleDisposable != null) {
            subtitleDisposable.dispose();
        }
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * Releases the player and the event logger, saving the current start position first.
     */
    private void releasePlayer() {
        if (player != null) {
            // The position is read before release, because the released player is dropped and the
            // next initializePlayer and prepare rely on these values.
            updateStartPosition();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Does nothing once the player is released, so the values saved by releasePlayer stay; a
     * negative content position is stored as 0.
     */
    private void updateStartPosition() {
        if (player != null) {
            startWindow = player.getCurrentWindowIndex();
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Marks that no position is saved, making haveStartPosition false in the prepare paths.
     */
    private void clearStartPosition() {
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }



    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return ((ShowTvApp) getApplication()).getHttpDataSourceFactory();
    }

    /**
     * updateStartPosition captures the live position if a player exists; otherwise the values left
     * by releasePlayer are saved.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        updateStartPosition();
        outState.putBundle(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters.toBundle());
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);
        outState.putInt(KEY_EPISODE_ID, episodeId);
        outState.putString(KEY_EPISODE_URL, episodeUrl);
        outState.putInt(KEY_EPISODE_POSITION, episodePosition);
        outState.putBoolean(KEY_IS_PAUSED, isPaused);
    }

    /**
     * Builds a player only when none exists and sets no media: preparation happens later in
     * setSubtitleList, handleSubtitleError, playChoosenSubtitle or the resume callbacks.
     */
    private void initializePlayer() {
        if (player == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            RenderersFactory renderersFactory = ((ShowTvApp) getApplication()).buildRenderersFactory();

            trackSelector = new DefaultTrackSelector( /* context= */ this, trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackInfo = null;
            player =
                    new ExoPlayer.Builder(/* context= */ this, renderersFactory)
                            .setTrackSelector(trackSelector)
                            .setSeekForwardIncrementMs(shortForward)
                            .setSeekBackIncrementMs(shortRewind)
                            .build();
            player.addListener(new PlayerEventListener());
            // A player built after an IDLE or ENDED state waits rather than starting playback on
            // its own.
            player.setPlayWhenReady(!isPaused);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);
            playerView.setPlayer(player);
        }
    }

    /**
     * True only when the error code is ERROR_CODE_BEHIND_LIVE_WINDOW and a
     * BehindLiveWindowException appears somewhere in the cause chain, which the loop walks one
     * cause at a time.
     */
    private boolean isBehindLiveWindow(PlaybackException e) {
        if (e.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return false;
        }
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Wraps a single source in a ConcatenatingMediaSource. With a subtitle, the video is merged
     * with a single-sample WebVTT source marked default, Arabic and a subtitle role, so the text
     * renderer can pick it; a null subtitle gives video only.
     */
    private MediaSource createTopLevelMediaSource(Subtitle subtitle) {

        MediaSource[] mediaSources = {createLeafMediaSource(episodeUri)};
        if (subtitle != null) {
            this.subtitleUri = Uri.parse(subtitle.getUrl());
            MediaItem.SubtitleConfiguration subtitleConfiguration =
                    new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                            .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage("ar")
                            .build();
            // Create a Source.
            SingleSampleMediaSource subtitleSource =
                    new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(subtitleConfiguration,
                            C.TIME_UNSET);
            // Plays the video with the sideloaded mediaSources.
            mediaSources[0] = new MergingMediaSource(mediaSources[0], subtitleSource);
        }
        return new ConcatenatingMediaSource(mediaSources);
    }

    /**
     * On a failed subtitle request the error is dropped and video-only playback follows; prepare
     * resets the position only when none was saved, so a saved seek survives and no resume prompt
     * is shown on this path.
     */
    private void handleSubtitleError(Throwable e) {
        mediaSource = createTopLevelMediaSource(null);
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(startWindow, startPosition);
        }
        player.prepare(mediaSource, !haveStartPosition, false);

    }

    @SuppressLint("NewApi")
    private void setSubtitleList(List<Subtitle> subtitles) {
        subtitleList = subtitles;
        if (subtitles.size() > 0) {
            subtitleList.add(0, new Subtitle("Off", null, false));
            subtitles.get(1).setSelected(true);
            mediaSource = createTopLevelMediaSource(subtitles.get(1));
            // A saved position (after recreation or a stop and start) wins. Otherwise stored
            // progress decides: viewed time above 0 on an unfinished episode shows the resume
            // dialog and leaves prepare to its callbacks, a finished episode has its ended flag
            // cleared and starts over, and anything else simply starts.
            boolean haveStartPosition = startWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(startWindow, startPosition);
                player.prepare(mediaSource, !haveStartPosition, false);

            } else {
                if (localEpisode.getDurationViewed() > 0 && !localEpisode.isEnded()) {
                    ResumeDialog resumeDialog = new ResumeDialog();
                    resumeDialog.setListener(this);
                    resumeDialog.show(getSupportFragmentManager(), "fragment_resume");
                } else if (localEpisode.isEnded()) {
                    localEpisode.setEnded(false);
                    viewModel.updateEpisode(localEpisode);
                    player.prepare(mediaSource, !haveStartPosition, false);
                } else {
                    player.prepare(mediaSource, !haveStartPosition, false);
                }
            }
        } else {
            // With no subtitles the same position and progress rules apply, on a video-only
            // source.
            mediaSource = createTopLevelMediaSource(null);
            boolean haveStartPosition = startWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(startWindow, startPosition);
                player.prepare(mediaSource, !haveStartPosition, false);

            } else {
                if (localEpisode.getDurationViewed() > 0 && !localEpisode.isEnded()) {
                    ResumeDialog resumeDialog = new ResumeDialog();
                    resumeDialog.setListener(this);
                    resumeDialog.show(getSupportFragmentManager(), "fragment_resume");
                } else if (localEpisode.isEnded()) {
                    localEpisode.setEnded(false);
                    viewModel.updateEpisode(localEpisode);
                    player.prepare(mediaSource, !haveStartPosition, false);
                } else {
                    player.prepare(mediaSource, !haveStartPosition, false);
                }
            }
        }

    }

    // Internal methods.

    private DataSource.Factory buildDataSourceFactory() {
        return ((ShowTvApp) getApplication()).getDataSourceFactory();
    }

    /**
     * Reacts to player events by keeping the stored progress, screen wake and controller in step,
     * and formats playback errors for the player view.
     */
    private class PlayerEventListener implements Player.Listener, ErrorMessageProvider<PlaybackException> {

        @SuppressLint("NewApi")
        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            // IDLE and ENDED count as paused and let the screen sleep; BUFFERING and READY keep it
            // on and hide the controller.
            if ((playbackState == Player.STATE_IDLE) || (playbackState == Player.STATE_ENDED)) {
                if (playbackState == Player.STATE_ENDED) {
                    // The end of playback is stored as ended with its final position and duration,
                    // then the controller appears and, if an episode follows, the next button
                    // takes focus.
                    localEpisode.setEnded(true);
                    localEpisode.setDurationViewed(player.getCurrentPosition());
                    localEpisode.setTotalDuration(player.getContentDuration());

                    viewModel.updateEpisode(localEpisode);
                    playerView.showController();
                    if (((episodes.size() - 1) > episodePosition)) {
                        next.setVisibility(View.VISIBLE);
                        next.requestFocus();
                    }
                }
                isPaused = true;
                playerView.setKeepScreenOn(false);
            } else {
                playerView.setKeepScreenOn(true);
                playerView.hideController();
                isPaused = false;
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException e) {
            if (isBehindLiveWindow(e)) {
                // The saved start position is dropped so that playback does not seek back to a
                // window that is no longer live; it prepares again from the live edge.
                clearStartPosition();
                player.seekToDefaultPosition();
                player.prepare();
            } else {
                // Other errors leave the player as it is and show the controller alongside the
                // view's error message.
                playerView.showController();
            }
        }

        @SuppressLint("RestrictedApi")
        @Override
        public void onTracksChanged(Tracks tracksInfo) {
            // A repeated callback carrying the same Tracks object is skipped, so the toasts
            // below are not shown twice.
            if (tracksInfo == lastSeenTrackInfo) {
                return;
            }

            // Null until the selector has made a selection, in which case no support check is
            // done.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                    trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {

                // Toasts only when the media has video (or, below, audio) tracks but none of them
                // can be played.
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_video);
                }
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_audio);
                }
            }
            lastSeenTrackInfo = tracksInfo;

        }

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException throwable) {
            // Uses the exception's own message when it is non-empty, otherwise the generic error
            // string; the first element of the pair is fixed at 0.
            String errorString = getString(R.string.error_generic);
            errorString = (throwable.getMessage() != null && !throwable.getMessage().isEmpty())? throwable.getMessage(): errorString;
            return Pair.create(0, errorString);
        }


    }

    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }


    private MediaSource createLeafMediaSource(Uri uri) {
        // The type is inferred from the URI alone, such as an .m3u8 path giving HLS and an .mp4
        // path giving progressive. Each factory gets a provider returning the dummy DRM session
        // manager, and any type without a case here throws IllegalStateException.
        @C.ContentType int type = Util.inferContentType(uri, null);
        switch (type) {
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager()).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager()).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager()).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager()).createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }
}
