/*
 * Plays one movie stream full screen with ExoPlayer, with an optional WebVTT subtitle track and a
 * remembered viewing position. onCreate reads the movie URL and id from the launching intent,
 * wires the controller buttons and remote keys, and restores saved state. The player is built in
 * onStart or onResume, depending on API level. The subtitle list requested in onStart then decides
 * the media source: setSubtitleList or handleSubtitleError builds it and prepares playback. The
 * startWindow/startPosition pair, refreshed on release and on save, decides whether playback
 * restarts at a remembered spot, and onPause stores the viewed duration on the local movie record
 * so a later launch can offer to resume through ResumeDialog.
 */
package com.melverio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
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
import com.melverio.data.observable.MovieViewModel;
import com.melverio.model.Movie;
import com.melverio.model.Subtitle;
import com.melverio.model.UpdateEpisodeResponse;
import com.melverio.player.SubtitleClickListener;
import com.melverio.player.SubtitleFragment;
import com.melverio.util.ResumeDialog;
import com.melverio.util.ResumeDialogListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

public class PlayerActivity extends AppCompatActivity implements ResumeDialogListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_MOVIE_ID = "movie.id";
    private static final String KEY_MOVIE_URL = "movie.url";
    private static final String KEY_IS_PAUSED = "isPaused";
    // Customize fast forward and fast rewind
    long forward = 300000; // jump forward 5 minutes
    /**
     * Applied by the exoPrev click handler, which clamps at 0: from 200000 ms it seeks to 0 rather
     * than to a negative time.
     */
    long rewind = 300000; // jump back 5 minutes

    /**
     * Passed to the ExoPlayer builder as its seek-back and seek-forward increments, so the
     * controller's own rewind and fast-forward buttons, which DPAD left and right click, step 10
     * seconds.
     */
    int shortForward = 10000;
    int shortRewind = 10000;

    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * The Tracks last handled by onTracksChanged; reset to null for each new player so that
     * player's first report is always checked.
     */
    private Tracks lastSeenTrackInfo;
    /**
     * Set true on STATE_ENDED or STATE_IDLE and false on any other state; saved across recreation,
     * used as the inverse of playWhenReady when a player is built, and gates most remote keys in
     * onKeyUp.
     */
    private boolean isPaused = false;
    private boolean isSubtitleWorking = true;
    /**
     * Last source built; onResumeMovie and onStartOver hand this same source to the player.
     */
    private MediaSource mediaSource;
    private DataSource.Factory dataSourceFactory;
    private ImageButton exoPrev;
    private ImageButton exoNext;

    /**
     * startWindow equal to C.INDEX_UNSET means no remembered spot, so sources are set with
     * resetPosition true; otherwise the player seeks to startWindow/startPosition first.
     */
    private int startWindow;
    private long startPosition;

    private ExoPlayer player;
    private PlayerView playerView;
    private ImageButton subtitleButton;
    private EventLogger eventLogger;
    private String movieId;
    private String movieUrl;
    private String subtitleUrl;
    private Movie localMovie;
    private MovieViewModel viewModel;
    private Disposable subtitleDisposable;

    /**
     * Installed as the process-wide default CookieHandler in onCreate and accepts cookies only
     * from the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    private final String TAG = "showtv";

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }


    private Uri movieUri;
    private Uri subtitleUri;
    /**
     * Null until the view model delivers it; once non-empty it starts with an "Off" entry at index
     * 0, so positions passed to setSelectedSubtitle count that entry.
     */
    private List<Subtitle> subtitleList;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event first reveals the controller, then goes on through normal dispatch, so
        // onKeyUp still sees it.
        playerView.showController();
        return super.dispatchKeyEvent(event);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Must run first: it sets viewModel, movieId, movieUri and localMovie, which the code
        // below uses.
        initializeNeededData();

        // Shared by createLeafMediaSource and the subtitle source in createTopLevelMediaSource.
        dataSourceFactory = buildDataSourceFactory();

        playerView = findViewById(R.id.player_view);
        subtitleButton = findViewById(R.id.exo_display_subtitle);
        exoPrev = findViewById(R.id.exo_prev);
        exoNext = findViewById(R.id.exo_next);
        exoNext.setEnabled(true);

        exoPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps back by rewind, e.g. from 420000 ms to 120000 ms.
                long position = player.getCurrentPosition();
                if(position>rewind)
                    player.seekTo(position - rewind);
                else{
                    player.seekTo(0);
                }
            }
        });     exoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds forward with no clamp against the duration, e.g. from 60000 ms to 360000
                // ms.
                long position = player.getCurrentPosition();

                player.seekTo(position + forward);
            }
        });

        subtitleButton.setOnClickListener(view -> {
            // The picker opens only once a non-empty list has arrived. Picking an entry marks it
            // selected, tears the player down and builds a fresh one, then plays the chosen track,
            // or none for "Off".
            if(subtitleList!=null && subtitleList.size()>0){
                SubtitleFragment fragment = new SubtitleFragment();
                fragment.setListener(new SubtitleClickListener() {
                    @Override
                    public void handleSubtitleClick(Subtitle subtitle, int pos) {
                        setSelectedSubtitle(pos);
                        // releasePlayer records the current window and position before releasing,
                        // so playChoosenSubtitle seeks the new player back to the same spot.
                        releasePlayer();
                        initializePlayer();
                        playChoosenSubtitle(subtitle);
                    }
                });
                fragment.setSubtitleList(subtitleList);
                fragment.show(getSupportFragmentManager(), "fragment_subtitle");
            }
            else {
                Log.i(TAG,"Subtitle list not found");
            }
        });
        // Installs the cookie manager once; a later onCreate finds it already in place.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // Repeats the show or hide that matches the new visibility.
                if (visibility == View.VISIBLE) {
                    playerView.showController();
                }
                else {
                    playerView.hideController();
                }
            }
        });
        // Turns decoder set-up failures into specific messages on the player view.
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());

        // Sends updateMovieView for this movie id off the main thread; both the response and any
        // error are dropped.
        viewModel.updateMovieView(movieId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UpdateEpisodeResponse>() {
                    @Override
                    public void accept(UpdateEpisodeResponse updateEpisodeResponse) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });

        playerView.requestFocus();

        // On recreation, the saved id and URL replace the intent values read by
        // initializeNeededData, and localMovie is reloaded for that id. A fresh start instead gets
        // default selector parameters and no start position, so setSubtitleList may offer the
        // resume dialog.
        if (savedInstanceState != null) {
            trackSelectorParameters =
                    DefaultTrackSelector.Parameters.CREATOR.fromBundle(
                            savedInstanceState.getBundle(KEY_TRACK_SELECTOR_PARAMETERS));
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
            movieId = savedInstanceState.getString(KEY_MOVIE_ID);
            movieUrl = savedInstanceState.getString(KEY_MOVIE_URL);
            isPaused = savedInstanceState.getBoolean(KEY_IS_PAUSED);
            movieUri=Uri.parse(movieUrl);
            localMovie=viewModel.getMovieFromDatabase(Integer.valueOf(movieId));

        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(/* context= */ this).build();
            clearStartPosition();
        }
    }

    final void playChoosenSubtitle(Subtitle subtitle) {
        // "Off" is the entry that setSubtitleList inserts at index 0; it maps to a source without
        // subtitles.
        if(!subtitle.getName().equals("Off"))
            mediaSource = createTopLevelMediaSource(subtitle);
        else
            mediaSource = createTopLevelMediaSource(null);

        // Seeking before setMediaSource with resetPosition false keeps the seek; with no
        // remembered spot the source resets to its default position instead.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;

        if (haveStartPosition)
            player.seekTo(startWindow, startPosition);

        player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
        player.prepare();
    }


    private void initializeNeededData(){

        Intent intent = getIntent();
        // getExtras() and the three keys are assumed present; Integer.valueOf below throws
        // NumberFormatException if movie_id is not a decimal integer.
        subtitleUrl = intent.getExtras().getString("movie_subtitle");
        movieUrl = intent.getExtras().getString("movie_url");
        movieId = intent.getExtras().getString("movie_id");

        movieUri = Uri.parse(movieUrl);
        // Built from the api_link string resource plus the movie's subtitle path;
        // createTopLevelMediaSource replaces it whenever a subtitle is played.
        subtitleUri = Uri.parse(getString(R.string.api_link) + "movie/id/" + movieId +  "/subtitle-vtt");
        viewModel = new MovieViewModel(this);
        localMovie=viewModel.getMovieFromDatabase(Integer.valueOf(movieId));
    }



    final void setSelectedSubtitle(int pos) {

        // Leaves exactly one entry selected, e.g. pos 0 selects only "Off"; a pos outside the list
        // clears every flag.
        for (int i= 0; i < subtitleList.size(); i++) {
            if(i == pos)
                subtitleList.get(i).setSelected(true);
            else subtitleList.get(i).setSelected(false);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode,
                           KeyEvent event) {
        Log.d(TAG, "showtv onKeyUp: " + keyCode);

        player.getCurrentPosition();
        // Every handled key returns true to consume it. Menu opens the subtitle picker; up/next
        // and down/previous click exoNext and exoPrev for 5-minute jumps; right and left click the
        // controller's own 10-second buttons. All of these do nothing while isPaused is true.
        // Play/pause and DPAD center toggle playWhenReady regardless, and other keys go to the
        // default handling.
        switch(keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggles play-when-ready. isPaused can't tell a paused player: it is only set true
                // by the listener on STATE_ENDED or STATE_IDLE.
                player.setPlayWhenReady(!player.getPlayWhenReady());
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (!isPaused) {
                    subtitleButton.performClick();
                } 
                return true;
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (!isPaused) {
                    exoNext.requestFocus();
                    exoNext.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (!isPaused) {
                    exoPrev.requestFocus();
                    exoPrev.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (!isPaused) {
                    // fast forward
                    playerView.findViewById(R.id.exo_ffwd).requestFocus();
                    playerView.findViewById(R.id.exo_ffwd).performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (!isPaused) {
                    playerView.findViewById(R.id.exo_rew).requestFocus();
                    playerView.findViewById(R.id.exo_rew).performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                player.setPlayWhenReady(!player.getPlayWhenReady());

                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list arrives on the main thread; success builds a source with subtitles and failure
        // falls back to one without.
        if (movieUrl != null) {
            subtitleDisposable = viewModel.getSubtitleList(movieUrl)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setSubtitleList,this::handleSubtitleError)
               ;
        }
        // Split by API level: above 23 the player lives from onStart to onStop, otherwise from
        // onResume to onPause.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes the start spot from a live player first; if the player was already released,
        // the values recorded by releasePlayer are what get saved.
        updateStartPosition();
        outState.putBundle(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters.toBundle());
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);
        outState.putString(KEY_MOVIE_ID, movieId);
        outState.putString(KEY_MOVIE_URL, movieUrl);
        outState.putBoolean(KEY_IS_PAUSED,isPaused);

    }



    @Override
    public void onResume() {
        super.onResume();
        // On API 23 and below the player is rebuilt on every resume, because onPause released it;
        // above 23 this only covers a missing player.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResumeMovie() {
        // Called by ResumeDialog: seeks to the stored viewed duration in milliseconds, then sets
        // the source with resetPosition false so that seek is kept.
        player.seekTo(localMovie.getDurationViewed());
        player.setMediaSource(mediaSource, /* resetPosition= */ false);
        player.prepare();
    }

    @Override
    public void onStartOver() {
        // Sets the same source without seeking first.
        player.setMediaSource(mediaSource, /* resetPosition= */ false);
        player.prepare();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Reads the player before any release below, storing the position and content duration on
        // the local record on every pause.
        localMovie.setDurationViewed(player.getCurrentPosition());
        localMovie.setTotalDuration(player.getContentDuration());
        viewModel.setViewedDuration(localMovie);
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
        // The subtitle list that onStart asked for would load into the player released below
        if (subtitleDisposable != null) {
            subtitleDisposable.dispose();
        }
        // Above API 23 the player is released here rather than in onPause.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }


    // Internal methods
    final void releasePlayer() {
        // A second call does nothing, since player is null after the first. Clearing these
        // references makes initializePlayer build a new player next time.
        if (player != null) {
            updateStartPosition();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    private void updateStartPosition() {
        if (player != null) {
            startWindow = player.getCurrentWindowIndex();
            // A negative content position is stored as 0.
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    private void clearStartPosition() {
        // INDEX_UNSET is what every haveStartPosition check tests for.
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /** Returns the application's HttpDataSource factory. */
    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        // Shares the application's HTTP data source factory.
        return ((ShowTvApp) getApplication()).getHttpDataSourceFactory();
    }

    final void initializePlayer() {
        // Builds only when no player exists. The selector takes the saved or default parameters,
        // and playWhenReady is the inverse of isPaused, so a movie that had ended or gone idle
        // before recreation stays paused. No media source is set here; setSubtitleList,
        // handleSubtitleError, playChoosenSubtitle or the resume dialog callbacks set it.
        if (player == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            RenderersFactory renderersFactory =
                    ((ShowTvApp) getApplication()).buildRenderersFactory();



            trackSelector = new DefaultTrackSelector(this,trackSelectionFactory );

            trackSelector.setParameters(trackSelectorParameters);

            lastSeenTrackInfo = null;
            player =
                    new ExoPlayer.Builder(/* context= */ this, renderersFactory)
                            .setTrackSelector(trackSelector)
                                .setSeekBackIncrementMs(shortRewind)
                                .setSeekForwardIncrementMs(shortForward)
                            .build();

            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(!isPaused);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);

            playerView.setPlayer(player);

        }

    }


    private boolean isBehindLiveWindow(PlaybackException e) {
        // True only when the error code matches and a BehindLiveWindowException appears somewhere
        // in the cause chain, walked until it ends in null.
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

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            // ENDED and IDLE let the screen sleep and set isPaused; only ENDED also marks the
            // movie ended, stores it, and shows the controls. Buffering and ready keep the screen
            // on and hide the controls.
            if (playbackState == Player.STATE_ENDED
                    || playbackState == Player.STATE_IDLE) {
                if(playbackState == Player.STATE_ENDED ) {
                    localMovie.setEnded(true);
                    viewModel.update(localMovie);
                    playerView.showController();
                }
                isPaused=true;

                playerView.setKeepScreenOn(false);

            } else {
                playerView.setKeepScreenOn(true);
                playerView.hideController();
                isPaused=false;
            }
        }

        @Override
        public void onTracksChanged(Tracks tracksInfo) {
            // An identity check, so the unsupported-track toasts are shown at most once for each
            // new Tracks.
            if (tracksInfo == lastSeenTrackInfo) {
                return;
            }

            // Null until the selector has made its first selection, in which case no toast is
            // shown.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {

                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_video);
                }
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_audio);
                }
            }
            // Recorded even when no mapped info was available.
            lastSeenTrackInfo = tracksInfo;
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            // A live stream that fell behind its window restarts at the live edge; any other error
            // just brings up the controls, where the message from PlayerErrorMessageProvider is
            // shown.
            if (isBehindLiveWindow(e)) {
                // Drops the saved position and prepares again from the default position, the live
                // edge.
                clearStartPosition();
                player.seekToDefaultPosition();
                player.prepare();
            } else {
                playerView.showController();
            }
        }

    }

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            // Every error gets the generic text unless its direct cause is a decoder
            // initialization failure. A null codecInfo means no usable decoder was found, and the
            // text then says whether querying failed or a secure decoder was needed. A non-null
            // codecInfo means a decoder was found but could not be created.
            String errorString = getString(R.string.error_generic);
            Throwable cause = e.getCause();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Decoder could not be set up; explain why
                MediaCodecRenderer.DecoderInitializationException decoderException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderException.codecInfo == null) {
                    if (decoderException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder, decoderException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder, decoderException.codecInfo.name);
                }
            }
            // The message is paired with 0 as its integer part.
            return Pair.create(0, errorString);
        }
    }

    /**
     * Returns the application's DataSource factory.
     *
     */
    private DataSource.Factory buildDataSourceFactory() {
        // Shares the application's data source factory, used for both the video and the subtitle.
        return ((ShowTvApp) getApplication()).getDataSourceFactory();
    }

    private MediaSource createTopLevelMediaSource(Subtitle subtitle) {
        // The video source sits alone in a one-element array and is wrapped in a concatenating
        // source. With a subtitle, that element becomes the video merged with a single-sample VTT
        // source flagged default, language "ar", so it is picked without user action.
        MediaSource[] mediaSources = new MediaSource[1];
        mediaSources[0] = createLeafMediaSource(movieUri);

        if (subtitle != null) {
            // The subtitle's URL path is appended to a fixed base address.
            subtitleUri = Uri.parse("http://media.example:7575/api" + subtitle.getUrl());
            MediaItem.SubtitleConfiguration subtitleMediaItem = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setRoleFlags(C.ROLE_FLAG_SUBTITLE)

                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage("ar")

                    .build();
            MediaSource subtitleSource =
                    new SingleSampleMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(subtitleMediaItem, C.TIME_UNSET);
            mediaSources[0] = new MergingMediaSource(mediaSources[0], subtitleSource);
        }
        return new ConcatenatingMediaSource(mediaSources);
    }

    private MediaSource createLeafMediaSource(Uri uri) {

            // The type is inferred from the URI alone, with no extension override. Each factory
            // gets a dummy DRM session manager, and HLS may prepare from the playlist without
            // loading chunks. Any other inferred type throws IllegalStateException.
            switch (Util.inferContentType(uri, null)) {
                case C.TYPE_DASH:
                    return new DashMediaSource.Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager())
                            .createMediaSource(MediaItem.fromUri(uri));
                case C.TYPE_SS:
                    return new SsMediaSource.Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager())
                            .createMediaSource(MediaItem.fromUri(uri));
                case C.TYPE_HLS:
                    return new HlsMediaSource.Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager())
                            .setAllowChunklessPreparation(true)
                            .createMediaSource(MediaItem.fromUri(uri));
                case C.TYPE_OTHER:
                    return new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(mediaItem -> DrmSessionManager.getDummyDrmSessionManager())
                            .createMediaSource(MediaItem.fromUri(uri));
                default:
                    {
                        throw new IllegalStateException("Unsupported type: " + Util.inferContentType(uri, null));
                    }
            }
    }
    private void handleSubtitleError(Throwable throwable){
        // The subtitle list could not be loaded, so playback goes ahead without subtitles, using
        // the same seek-then-set order as playChoosenSubtitle.
        mediaSource = createTopLevelMediaSource(null);

        boolean haveStartPosition = startWindow != C.INDEX_UNSET;

        if (haveStartPosition)
            player.seekTo(startWindow, startPosition);

        player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
        player.prepare();

    }

    private void setSubtitleList(List<Subtitle> subtitleList ) {
        // The received list is kept and changed in place. Inserting "Off" at index 0 shifts the
        // first real subtitle to index 1, which becomes the default choice.
        this.subtitleList = subtitleList;
        if(subtitleList.size() > 0) {
            this.subtitleList.add(0, new Subtitle("Off", null, false));
            subtitleList.get(1).setSelected(true);
            mediaSource = createTopLevelMediaSource(subtitleList.get(1));

            // With a remembered spot, playback seeks there. Otherwise, an unfinished earlier
            // viewing opens ResumeDialog, whose callbacks prepare the player. A movie marked ended
            // has the flag cleared and stored, then plays from the start. Anything else also plays
            // from the start.
            boolean haveStartPosition = startWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(startWindow, startPosition);

                player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                player.prepare();
            }else if(localMovie.getDurationViewed() > 0 && !localMovie.isEnded()){
                ResumeDialog resumeDialog = new ResumeDialog();

                resumeDialog.setListener(this);
                resumeDialog.show(getSupportFragmentManager(),"fragment_resume");
            } else  if (localMovie.isEnded()) {
                localMovie.setEnded(false);
                viewModel.setTheMovieEnded(localMovie);
                player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                player.prepare();
            } else  {
                player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                player.prepare();
            }

        }
        else {
            // No subtitles available: the same branches as above, with a source built without a
            // subtitle track.
            mediaSource = createTopLevelMediaSource(null);

            boolean haveStartPosition = startWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(startWindow, startPosition);

                player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                player.prepare();
            } else if(localMovie.getDurationViewed() > 0 && !localMovie.isEnded()){
                ResumeDialog resumeDialog = new ResumeDialog();

                resumeDialog.setListener(this);
                resumeDialog.show(getSupportFragmentManager(),"fragment_resume");
            } else  if (localMovie.isEnded()) {
                localMovie.setEnded(false);
                viewModel.setTheMovieEnded(localMovie);
                player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                player.prepare();
            } else  {
                player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                player.prepare();
            }

        }


    }


    private void updateResumePosition() {

    }


    private void showToast(int messageId) {
        // Short toast with the text of the given string resource.
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

}
