/*
 * Shows one movie's details, fetched by the id in the intent, and lets the user play it, watch its
 * trailer, favorite it or open a recommended movie. onCreate binds the views and subscribes to
 * MovieViewModel. setMovie then fills the views, starts the embedded YouTube trailer player,
 * merges the fetched movie with its local database row and requests recommendations. Until
 * setMovie runs the movie field is null, and the play, trailer and favorite handlers return early.
 * Playback goes to PlayerActivity either directly or, for hidden content ratings, only after
 * PasswordDialog reports success through the listener callbacks.
 */
package com.melverio.movie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.melverio.PlayerActivity;
import com.melverio.R;
import com.melverio.data.observable.MovieViewModel;
import com.melverio.model.Category;
import com.melverio.model.Movie;
import com.melverio.model.Tag;
import com.melverio.model.Video;
import com.melverio.trailer.TrailerActivity;
import com.melverio.util.Constants;
import com.melverio.util.LocalHelper;
import com.melverio.util.PasswordDialog;
import com.melverio.util.PasswordDialogListener;
import com.melverio.util.Util;
import com.melverio.video.RecommendedAdapter;
import com.melverio.video.RecommendedClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the password dialog listener for hidden content and as the click listener for the
 * recommended list adapter.
 */
public class MovieDetailActivity extends AppCompatActivity implements
        PasswordDialogListener,
        RecommendedClickListener {

    /**
     * Null until setMovie runs, so the handlers that read it check it first.
     */
    private Movie movie;
    /**
     * Starts as the intent extra and is reassigned from the loaded movie's id in playMovie;
     * launchMovie then sends it to PlayerActivity.
     */
    private String movieId;
    private MovieViewModel viewModel;
    /**
     * Built in onCreate and passed to the player's single initialize call in setMovie.
     */
    IFramePlayerOptions iFramePlayerOptions;

    private TextView movieTitle, movieDescription;
    private ImageView movieImage, backGround;
    private TextView movieRating;
    private TextView contentRating;
    private TextView movieTags;
    private TextView movieCategory;
    private TextView movieDuration;
    private ProgressBar watchedDuration;
    private AppCompatImageButton favoriteButton;
    private Button playButton;
    /**
     * Subscriptions for the movie and the recommended list; both are disposed in onStop.
     */
    private Disposable disposable, recommendedDisposable;
    private RecommendedAdapter recommendedAdapter;
    private RecyclerView recommendedRecycler;
    YouTubePlayerView youTubePlayerView;

    private final String TAG = "showtv";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //region view model
        viewModel = new MovieViewModel(this);
        // The stored language is applied before setContentView, so the layout is inflated after
        // it.
        String language = viewModel.getLanguage();
        LocalHelper.setLocal(language, this);
        setContentView(R.layout.activity_movie_details);
        //endregion

        //region initialise views
        movieTitle = findViewById(R.id.title);
        movieDescription = findViewById(R.id.description);
        // Lets a long description scroll inside its own TextView.
        movieDescription.setMovementMethod(new ScrollingMovementMethod());
        movieImage = findViewById(R.id.image);
        backGround = findViewById(R.id.background);
        movieRating = findViewById(R.id.rating);
        playButton = findViewById(R.id.button_play);
        contentRating = findViewById(R.id.content_rating);
        movieTags = findViewById(R.id.tags);
        movieCategory = findViewById(R.id.category);
        movieDuration = findViewById(R.id.duration);
        favoriteButton = findViewById(R.id.button_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteMovie(view);
            }
        });
        watchedDuration = findViewById(R.id.pb_watched_duration);
        recommendedRecycler = findViewById(R.id.recycler_recommended);
        youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Automatic initialization is off, so the player is initialized only in setMovie, once the
        // trailer URL is known, and with the options built below.
        youTubePlayerView.setEnableAutomaticInitialization(false);

        //endregion
        iFramePlayerOptions = new IFramePlayerOptions
                .Builder()
                .controls(0)
                .ccLoadPolicy(0)
                .ivLoadPolicy(0)
                .rel(0)
                .build();
        // The player view receives this activity's lifecycle events as an observer, and it is also
        // released explicitly before playback and in onDestroy.
        getLifecycle().addObserver(youTubePlayerView);

        //region request focus on play button
        playButton.requestFocus();
        //endregion

        //region get the selection movie using a selection movie id
        Bundle extras = getIntent().getExtras();
        // Extras must be present and hold the movie id as a string under "movie_id", which is how
        // handleRecommendedClick builds its intent.
        movieId = extras.getString("movie_id");

        // Results are delivered on the main thread, so setMovie and handleMovieError can change
        // views directly.
        disposable = viewModel.getMovie(movieId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMovie, this::handleMovieError);
        //endregion
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposing drops any load still in flight; onResume does not restart either request,
        // which only onCreate and setMovie start.
        if (disposable != null) {
            disposable.dispose();
        }
        if(recommendedDisposable != null) {
            recommendedDisposable.dispose();
        }
    }

    public void playMovie(View view) {
        // Nothing to play before the movie has loaded, or after it failed to
        if (movie == null) return;
        // Refreshed from the loaded movie, so launchMovie passes the id of the movie on screen.
        movieId = String.valueOf(movie.getId());
        // Content ratings listed in Constants.HIDDEN_CONTENT need a PIN first, and then
        // launchMovie runs from onPasswordSuccess.
        if (Arrays.asList(Constants.HIDDEN_CONTENT).contains(movie.getContentRating())) {
            PasswordDialog passwordDialog = new PasswordDialog();
            passwordDialog.setListener(this);
            passwordDialog.show(getSupportFragmentManager(), "fragment_password");
        } else {
            // The trailer player is released first and PlayerActivity starts 500 ms later on the
            // main looper, the same sequence onPasswordSuccess uses.
            youTubePlayerView.release();
            Handler handler = new Handler(Looper.getMainLooper());
            int delay = 500; // delay for 500 ms
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchMovie();

                }
            }, delay);
        }
    }
    public void playTrailer(View view) {
        if (movie == null) return;
        // If the trailer screen cannot start, with either exception, a toast appears and the app
        // keeps running.
        try {
            TrailerActivity.launchActivity(this, movie.getTrailerUrl());
        } catch (IllegalStateException | ActivityNotFoundException exception) {
            Toast.makeText(this, R.string.message_youtube_app_failure, Toast.LENGTH_SHORT).show();
        }
    }

    public void favoriteMovie(View view) {
        // Does nothing until setMovie has run, since it reads movie.
        if (movie == null) return;
        // Chooses by the in-memory flag, which setMovie copies from the database row when one
        // exists, and sets the icon to match the action taken.
        if (movie.isFavorite()) {
            // Unfavorite
            viewModel.unfavoriteMovie(movie);
            favoriteButton.setImageResource(R.drawable.ic_fav);

        } else {
            viewModel.favoriteMovie(movie);

            favoriteButton.setImageResource(R.drawable.ic_fav_filled);
        }
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        String tags = formatTagString(movie.getTags());

        // The listener reads the trailer URL from the movie field once the player is ready, which
        // is why that field is assigned first.
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);

                // With auto intro off the player is still initialized but is hidden and loads
                // nothing.
                if(viewModel.isAutoIntro()) {
                    try {
                        // Playback starts at second 0, and getVideoId throws IllegalStateException
                        // when it finds no video id, which the catch below handles by hiding the
                        // player.
                        YouTubePlayerUtils.loadOrCueVideo(
                                youTubePlayer, getLifecycle(),
                                getVideoId(MovieDetailActivity.this.movie.getTrailerUrl()), 0);

                    } catch (IllegalStateException exception) {
                        // Trailer url is invalid
                        youTubePlayerView.setVisibility(View.GONE);
                    }
                } else {
                    youTubePlayerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) {
                super.onError(youTubePlayer, error);
                // Any player error hides the view, and reaching the ENDED state does the same
                // below.
                youTubePlayerView.setVisibility(View.GONE);
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                if(state.equals(PlayerConstants.PlayerState.ENDED)){
                    youTubePlayerView.setVisibility(View.GONE);
                }
            }
        }, iFramePlayerOptions);
        movieTitle.setText(movie.getTitle());
        movieDescription.setText(movie.getDescription());
        movieRating.setText(movie.getRating());
        movieCategory.setText(formatCategoryString(movie.getCategoryList()));
        movieTags.setText(tags);
        // getDuration is read as milliseconds: 5,400,000 gives hours = 5,400,000 / 3,600,000 = 1
        // and minutes = 90 % 60 = 30, so "01 H 30 Min"; hours are taken modulo 24.
        int hours = (int) ((movie.getDuration() / (1000 * 60 * 60)) % 24);
        int minutes = (int) ((movie.getDuration() / (1000 * 60)) % 60);
        String duration = String.format(Locale.getDefault(), "%02d H %02d Min", hours, minutes);
        movieDuration.setText(duration);
        contentRating.setText(movie.getContentRating());

        // Locale.ENGLISH keeps the %d id in ASCII digits whatever the default locale, so id 42
        // gives api_link + "movie/id/42/image" and api_link + "movie/id/42/cover".
        String movie_url = String.format(Locale.ENGLISH, "%smovie/id/%d/image",
                getString(R.string.api_link), movie.getId());
        String movie_cover_url = String.format(Locale.ENGLISH, "%smovie/id/%d/cover",
                getString(R.string.api_link), movie.getId());
        // The path values only decide whether to load; the image itself always comes from the
        // id-based URL.
        if (movie.getImagePath() != null) {
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.default_movie_image);
            Glide.with(this).load(movie_url).apply(options).into(movieImage);
        }

        if (movie.getPosterImagePath() != null) {
            Glide.with(this).load(movie_cover_url)
                    .into(backGround);
        }

        // When a local row exists, its favorite, ended and watch-progress values override the
        // fetched ones, and lastEvent is set to now before writing back; a movie with no row is
        // inserted as fetched.
        Movie databaseMovie = viewModel.getMovieFromDatabase(movie.getId());
        if (databaseMovie != null) {
            if (databaseMovie.isFavorite()) {
                favoriteButton.setImageResource(R.drawable.ic_fav_filled);
            }
            movie.setEnded(databaseMovie.isEnded());
            // Skipped when the total is zero to avoid dividing by it; 1,800,000 viewed of
            // 5,400,000 total gives 33.33, truncated to 33.
            if(databaseMovie.getTotalDuration() != 0) {
                watchedDuration.setProgress(
                        Double.valueOf((databaseMovie.getDurationViewed() / (double) databaseMovie.getTotalDuration()) * 100)
                                .intValue()
                );
            }
            movie.setIsFavorite(databaseMovie.isFavorite());
            movie.setDurationViewed(databaseMovie.getDurationViewed());
            movie.setTotalDuration(databaseMovie.getTotalDuration());
            movie.setLastEvent(Calendar.getInstance().getTime());
            viewModel.update(movie);

        } else {
            viewModel.insertMovie(movie);
        }

        // Recommendations are requested only after movie is set, because fetchRecommendedMovies
        // reads its categories and tags.
        fetchRecommendedMovies();
    }

    public void handleMovieError(Throwable throwable) {
        // INVISIBLE hides the play button but keeps its layout space, and String.valueOf logs
        // "null" when the throwable has no message.
        playButton.setVisibility(View.INVISIBLE);
        Toast.makeText(this, R.string.message_movie_failure, Toast.LENGTH_SHORT).show();
        Log.i(TAG, String.valueOf(throwable.getMessage()));
    }

    /**
     * Joins tag names with " | " and no trailing separator, using getNameAr when the stored
     * language is "ar"; tags A, B, C give "A | B | C" and an empty list gives an empty string.
     */
    public String formatTagString(List<Tag> tags) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            if(viewModel.getLanguage().equals("ar")) {
                builder.append(tags.get(i).getNameAr());
            } else {
                builder.append(tags.get(i).getName());
            }
            if (i == tags.size() - 1) {
                break;
            }
            builder.append(" | ");
        }
        return builder.toString();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the progress bar from the database row on each resume, and does nothing before
        // the movie has loaded or when the total is zero.
        if (movie != null) {
            Movie databaseMovie = viewModel.getMovieFromDatabase(movie.getId());
            if (databaseMovie != null && databaseMovie.getTotalDuration() != 0) {
                watchedDuration.setProgress(
                        Double.valueOf((databaseMovie.getDurationViewed() / (double) databaseMovie.getTotalDuration()) * 100)
                                .intValue()
                );
            }
        }

    }

    /**
     * Same joining rule as formatTagString, applied to category names.
     */
    public String formatCategoryString(List<Category> categories) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            if(viewModel.getLanguage().equals("ar")) {
                builder.append(categories.get(i).getNameAr());
            } else {
                builder.append(categories.get(i).getName());
            }
            if (i == categories.size() - 1) {
                break;
            }
            builder.append(" | ");
        }
        return builder.toString();
    }

    /**
     * Reads movie, so it is reached only after playMovie's null check; it sends the id, the movie
     * URL and the subtitle URL as extras.
     */
    private void launchMovie() {
        Intent intent = new Intent(MovieDetailActivity.this, PlayerActivity.class);
        intent.putExtra("movie_id", movieId);
        intent.putExtra("movie_url", movie.getUrl());
        intent.putExtra("movie_subtitle", movie.getSubtitleUrl());
        startActivity(intent);
    }

    @Override
    public void onPasswordSuccess() {
        // Same release-then-delay sequence as the non-hidden branch of playMovie.
        youTubePlayerView.release();
        Handler handler = new Handler(Looper.getMainLooper());
        int delay = 500; // delay for 500 ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchMovie();
            }
        }, delay);
    }

    @Override
    public void onPasswordFailure() {
        // A wrong PIN shows an alert and does not launch playback.
        Util.createDialog(this,
                "Wrong PIN",
                "Entered PIN is incorrect").show();
    }

    @Override
    public void onPasswordCancelled() {}

    private void fetchRecommendedMovies() {
        List<Category> categories = movie.getCategoryList();
        List<Tag> tags = movie.getTags();
        // Missing values fall back: with no category the category id is 0, with no tags all three
        // tag ids are 0, and a movie whose only tag has id 7 requests 7, 7, 7.
        int categoryId = categories.size() > 0 ? categories.get(0).getId() : 0;
        int tagId1 = tags.size() > 0 ? tags.get(0).getId() : 0;
        int tagId2 = tags.size() > 1 ? tags.get(1).getId() : tagId1;
        int tagId3 = tags.size() > 2 ? tags.get(2).getId() : tagId1;

        // Results arrive on the main thread, where setRecommendedList updates the recycler and
        // playButton.
        recommendedDisposable = viewModel.getRecommendedMovies(categoryId, tagId1, tagId2, tagId3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setRecommendedList, this::handleRecommendedError);
    }

    private void setRecommendedList(List<Movie> movies) {
        // The first result creates the adapter and attaches it to the recycler; later results only
        // notify the existing adapter.
        if(recommendedAdapter == null) {
            recommendedAdapter = new RecommendedAdapter(this, movies);
            recommendedRecycler.setAdapter(recommendedAdapter);
        } else {
            recommendedAdapter.notifyDataSetChanged();
        }
        // Keep focus on the play button
        playButton.requestFocus();
    }

    private void handleRecommendedError(Throwable throwable) {
        Log.e(TAG, "Recommended movies error occurred");
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    @Override
    public void handleRecommendedClick(Video itemClicked) {
        // Items from the recommended adapter are cast to Movie, and a new instance of this screen
        // opens with the clicked id as a string extra.
        Movie movie = (Movie) itemClicked;
        Intent intent = new Intent(this, MovieDetailActivity.class);
        intent.putExtra("movie_id", String.valueOf(movie.getId()));
        startActivity(intent);
    }
    String getVideoId(String videoUrl) {
        String pattern = "(?:https?:\\/{2})?(?:w{3}\\.)?youtu(?:be)?\\.(?:com|be)(?:\\/watch\\?v=|\\/)([^\\s&]+)";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(videoUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // With no match, the URL is treated as a shortened link and matched again against its
        // redirect target.
        matcher = compiledPattern.matcher(expandUrl(videoUrl));
        // Throws IllegalStateException when the expanded url holds no video id either
        matcher.find();
        return matcher.group(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        youTubePlayerView.destroyDrawingCache();
        // The trailer player is released when the activity is destroyed, as well as before each
        // playback launch.
        youTubePlayerView.release();
    }

    /**
     * Returns the Location header of the first response, which for a shortened link is its
     * redirect target.
     */
    public static String expandUrl(String shortenedUrl) {
        URL url;
        String expandedURL = "";
        try {
            url = new URL(shortenedUrl);
            // NO_PROXY makes the connection go direct, ignoring any configured proxy.
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection(Proxy.NO_PROXY);
            // Redirects are not followed, so the Location header of this first response can still
            // be read.
            conn.setInstanceFollowRedirects(false);
            expandedURL = conn.getHeaderField("Location");
            conn.disconnect();

        } catch (Exception e) {
            // Any exception is printed and swallowed, and the method returns expandedURL's initial
            // value.
            e.printStackTrace();
        }
        return expandedURL;
    }
}
