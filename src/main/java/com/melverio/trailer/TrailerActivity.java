/*
 * launchActivity takes a YouTube URL, pulls out the video id and starts this activity with the id
 * as an extra. onCreate then fills the screen with a YouTubePlayerView that loads that video once
 * its player is ready.
 */
package com.melverio.trailer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a YouTube trailer full screen.
 */
public class TrailerActivity extends AppCompatActivity {

    private static final String EXTRA_VIDEO_ID = "video_id";
    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:https?:\\/{2})?(?:w{3}\\.)?youtu(?:be)?\\.(?:com|be)(?:\\/watch\\?v=|\\/)([^\\s&]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Throws IllegalStateException when the URL holds no YouTube video id.
     */
    public static void launchActivity(Context context, String trailerUrl) {
        // String.valueOf turns a null URL into "null", which has no match, so null also throws.
        Matcher matcher = VIDEO_ID.matcher(String.valueOf(trailerUrl));
        if (!matcher.find()) {
            throw new IllegalStateException("No YouTube video id in " + trailerUrl);
        }
        context.startActivity(new Intent(context, TrailerActivity.class).putExtra(EXTRA_VIDEO_ID, matcher.group(1)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YouTubePlayerView playerView = new YouTubePlayerView(this);
        setContentView(playerView);
        // Lets the player view follow this activity's lifecycle events.
        getLifecycle().addObserver(playerView);
        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        playerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // Loading waits for onReady because the YouTubePlayer is only handed out there;
                // playback starts at second 0.
                youTubePlayer.loadVideo(videoId, 0);
            }
        });
    }
}
