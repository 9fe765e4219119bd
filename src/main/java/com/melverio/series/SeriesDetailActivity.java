/*
 * Shows one series in full on its own screen. onCreate reads the "series_id" extra and subscribes
 * to the series load; setSeries then fills the header views, starts the trailer preview, chains
 * the season load, stores the series locally and asks for recommendations. Loading seasons picks
 * the first season and loads its episodes, and a season click reloads episodes for that season. An
 * episode click records the series and episode as viewed locally, then either asks for a password
 * or releases the trailer player and opens the episode player. Every subscription is kept in a
 * Disposable field and disposed in onStop.
 */
package com.melverio.series;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.melverio.AppRepository;
import com.melverio.R;
import com.melverio.data.observable.SeriesViewModel;
import com.melverio.model.Category;
import com.melverio.model.Episode;
import com.melverio.model.Season;
import com.melverio.model.Series;
import com.melverio.model.Tag;
import com.melverio.model.Video;
import com.melverio.series.adapter.EpisodeAdapter;
import com.melverio.series.adapter.EpisodeClickListener;
import com.melverio.series.adapter.SeasonAdapter;
import com.melverio.series.adapter.SeasonClickListener;
import com.melverio.trailer.TrailerActivity;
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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for the season, episode and recommended lists and as the password
 * dialog's listener, so the adapters and the dialog call straight back into this activity.
 */
public class SeriesDetailActivity extends AppCompatActivity
        implements SeasonClickListener, EpisodeClickListener, PasswordDialogListener,
        RecommendedClickListener {

    /**
     * Log tag, used by handleRecommendedError.
     */
    private final String TAG = "showtv";

    private SeriesViewModel viewModel;

    private AppRepository repo;

    private ImageView image;
    private ImageView backGround;
    private TextView title;
    private TextView rating;
    private TextView categoryList;
    private TextView tagList;
    private TextView contentRating;
    private TextView description;
    private AppCompatImageButton favoriteButton;
    private AppCompatImageButton trailerButton;

    private RecyclerView episodeRecycler;
    private RecyclerView seasonRecycler;
    private EpisodeAdapter episodeAdapter;
    private SeasonAdapter seasonAdapter;
    private Series series;
    private List<Episode> episodeList;
    private List<Season> seasonList;

    private int selectedSeasonPosition;
    /**
     * Set by handleEpisodeClick; onResume uses it to rebind that row, and launchEpisode passes it
     * to the player as the starting index.
     */
    private int selectedEpisodePosition;
    private Episode selectedEpisode;

    /**
     * One handle per chained load, so onStop can cancel whichever are still running.
     */
    private Disposable seriesDisposable, seasonDisposable, episodeDisposable;

    private HorizontalGridView recommendedRecycler;
    private RecommendedAdapter recommendedAdapter;
    private Disposable recommendedDisposable;

    YouTubePlayerView youTubePlayerView;
    private IFramePlayerOptions iFramePlayerOptions;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set language
        repo = AppRepository.getInstance(this);
        // Runs before setContentView, so the stored language is applied before any view of this
        // screen is inflated.
        LocalHelper.setLocal(repo.getLanguage(), this);

        setContentView(R.layout.activity_series_detail);
        viewModel = new SeriesViewModel(this);
        image = findViewById(R.id.image);
        backGround = findViewById(R.id.background);
        title = findViewById(R.id.title);
        rating = findViewById(R.id.rating);
        categoryList = findViewById(R.id.category);
        tagList = findViewById(R.id.tags);
        contentRating = findViewById(R.id.content_rating);

        description = findViewById(R.id.description);
        // Lets a long description scroll inside its own TextView.
        description.setMovementMethod(new ScrollingMovementMethod());

        episodeRecycler = findViewById(R.id.recycler_episodes);
        seasonRecycler = findViewById(R.id.recycler_seasons);

        // Both the episode row and the season row scroll horizontally.
        episodeRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        seasonRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        favoriteButton = findViewById(R.id.button_favorite);
        trailerButton = findViewById(R.id.button_trailer);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favorite(v);
            }
        });
        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrailer(v);
            }
        });

        recommendedRecycler = findViewById(R.id.recycler_recommended);

        //trailer view
        youTubePlayerView = findViewById(R.id.youtube_player_view);
        // The preview neither takes taps nor focus, so key navigation stays on the buttons and
        // lists.
        youTubePlayerView.setClickable(false);
        youTubePlayerView.setFocusable(false);
        //initialized manually once the series is loaded
        youTubePlayerView.setEnableAutomaticInitialization(false);

        // Options handed to initialize in setSeries; controls(0) hides the player's on-screen
        // controls.
        iFramePlayerOptions = new IFramePlayerOptions.Builder()
                .controls(0)
                .ccLoadPolicy(0)
                .ivLoadPolicy(0)
                .rel(0)
                .build();

        // The player view observes this activity's lifecycle, so the player library follows its
        // pauses and stops.
        getLifecycle().addObserver(youTubePlayerView);

        // The id arrives as a String under "series_id"; handleRecommendedClick and the fragment's
        // play button both send it in that form.
        Bundle extras = getIntent().getExtras();
        String seriesId = extras.getString("series_id");
        // Results and errors are delivered on the main thread, since both handlers touch views.
        seriesDisposable = viewModel.getSeries(seriesId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeries, this::handleSeriesError);

    }

    @Override
    public void onStop() {
        // Cancels any load still running, so none of its handlers run after the screen has
        // stopped.
        super.onStop();
        if (seriesDisposable != null) {
            seriesDisposable.dispose();
        }
        if (seasonDisposable != null) {
            seasonDisposable.dispose();
        }
        if (episodeDisposable != null) {
            episodeDisposable.dispose();
        }
        if (recommendedDisposable != null) {
            recommendedDisposable.dispose();
        }
    }


    /**
     * Only reloads episodes; setEpisodeList then swaps the new list into the existing adapter.
     */
    public void handleSeasonClick(Season season, int position) {
        selectedSeasonPosition = position;
        updateEpisodeList(season.getId());
    }

    /**
     * Order matters: view state is saved first, then the protected check decides whether playback
     * waits for a password.
     */
    public void handleEpisodeClick(Episode episode, int position) {
        selectedEpisodePosition = position;
        selectedEpisode = episode;

        // Synchronous lookup by id, unlike the stream in onCreate; it only supplies the stored
        // favourite flag, copied onto series before update writes the whole record back.
        Series storedSeries = viewModel.getSeries(series.getId());
        series.setRecentlyViewed(true);
        series.setLastEvent(Calendar.getInstance().getTime());

        if (storedSeries != null) {
            series.setIsFavorite(storedSeries.isFavorite());
        }
        viewModel.update(series);

        // A stored row supplies the ended flag and the viewed duration, so updateEpisode writes
        // the episode back with that progress; an unseen episode is inserted as it came from the
        // list.
        Episode storedEpisode = viewModel.getEpisode(episode.getId());
        if (storedEpisode != null) {
            episode.setEnded(storedEpisode.isEnded());
            episode.setDurationViewed(storedEpisode.getDurationViewed());
            viewModel.updateEpisode(episode);
        } else {
            viewModel.insertEpisode(episode);
        }

        // A series whose rating Util reports as hidden goes through PasswordDialog;
        // onPasswordSuccess then runs the same release-and-launch as the branch below.
        if (Util.isContentRatingHidden(series.getContentRating())){
            //show password dialog
            PasswordDialog dialog = new PasswordDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "fragment_password");
        } else {
            // The trailer player is released first, and the episode player starts 500 ms later on
            // the main looper.
            youTubePlayerView.release();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchEpisode();
                }
            }, 500);
        }
    }

    private void setSeries(Series seriesResult) {
        series = seriesResult;
        // On ready, the trailer is cued only when auto-intro is on; the preview hides itself when
        // auto-intro is off, when no video id can be parsed, on a player error, and once playback
        // ends.
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);
                if (viewModel.isAutoIntro()) {
                    try {
                        // The lifecycle-aware helper of the player library plays the video if the
                        // activity is resumed and only cues it otherwise, starting at 0 seconds.
                        YouTubePlayerUtils.loadOrCueVideo(
                                youTubePlayer,
                                getLifecycle(),
                                getVideoId(series.getTrailerUrl()),
                                0f
                        );
                    } catch (IllegalStateException e ) {
                        // getVideoId throws this when neither the url nor its expanded form yields
                        // an id.
                        youTubePlayerView.setVisibility(View.GONE);
                    }
                } else {
                    youTubePlayerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
                super.onError(youTubePlayer, error);
                youTubePlayerView.setVisibility(View.GONE);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                if (state.equals(PlayerConstants.PlayerState.ENDED)) {
                    youTubePlayerView.setVisibility(View.GONE);
                }
            }
        }, iFramePlayerOptions);

        // Poster falls back to the bundled default image if its url fails to load.
        RequestOptions errorOption = new RequestOptions().error(R.drawable.default_movie_image);
        Glide.with(this).load(Util.formatSeriesImageUrl(getString(R.string.api_link), series.getId()))
                .apply(errorOption).into(image);

        // Locale.ENGLISH keeps the id in Western digits even when the app runs in Arabic; id 12
        // gives api_link followed by "series/id/12/cover".
        String coverUrl = String.format(Locale.ENGLISH,"%sseries/id/%d/cover",
                getString(R.string.api_link), series.getId());
        Glide.with(this).load(coverUrl).into(backGround);

        title.setText(series.getTitle());
        description.setText(series.getDescription());
        rating.setText(series.getRating());
        contentRating.setText(series.getContentRating());
        categoryList.setText(formatCategoryString(series.getCategoryList()));
        tagList.setText(formatTagString(series.getTagList()));
        // Seasons are requested with the id as a String; setSeasonList then chains the first
        // season's episodes.
        seasonDisposable = viewModel.getSeriesSeasonList(String.valueOf(series.getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeasonList, this::handleSeasonError);

        // store the series if it is not stored yet
        Series storedSeries = viewModel.getSeries(series.getId());
        // A stored favourite carries its flag onto the loaded copy and fills the heart icon; a
        // stored non-favourite leaves the icon as it is.
        if (storedSeries == null) {
            viewModel.insert(series);
        } else if (storedSeries.isFavorite()) {
            series.setIsFavorite(true);
            favoriteButton.setImageResource(R.drawable.ic_fav_filled);
        }

        // Runs last because it reads the loaded series' tags and categories.
        fetchRecommendedSeries();
    }

    /**
     * Joins tag names with " | ", taking the Arabic name when the stored language is "ar"; the
     * break before the separator keeps it off the end, so tags A, B, C give "A | B | C" and an
     * empty list gives an empty result.
     */
    public String formatTagString(List<Tag> tagList){
        StringBuilder result = new StringBuilder();

        for (int i=0; i < tagList.size() ; i++) {
            if (viewModel.getLanguage().equals("ar")) {
                result.append(tagList.get(i).getNameAr());
            } else {
                result.append(tagList.get(i).getName());
            }

            if (i == tagList.size() -1) break;

            result.append(" | ");
        }
        return result.toString();
    }

    /**
     * Same join as formatTagString, applied to category names.
     */
    public String formatCategoryString(List<Category> categories){
        StringBuilder result = new StringBuilder();

        for (int i=0; i < categories.size() ; i++) {
            if (viewModel.getLanguage().equals("ar")) {
                result.append(categories.get(i).getNameAr());
            } else {
                result.append(categories.get(i).getName());
            }
            if (i == categories.size() -1) break;
            result.append(" | ");
        }
        return result.toString();
    }

    /**
     * Only the first build marks season 0 as selected and attaches the adapter; later emissions
     * just notify it. An empty list stops before any episode load, otherwise the first season's
     * episodes are fetched.
     */
    private void setSeasonList(List<Season> seasons) {
        seasonList = seasons;
        if (seasonAdapter == null) {
            if (!seasonList.isEmpty()) {
                seasonList.get(0).setSelected(true);
            }
            seasonAdapter = new SeasonAdapter(this, seasonList);
            seasonRecycler.setAdapter(seasonAdapter);
        } else {
            seasonAdapter.notifyDataSetChanged();
        }
        if (seasonList.size() == 0) return;
        updateEpisodeList(seasonList.get(0).getId());
    }

    /**
     * The first list builds the adapter; later lists are swapped into it. Focus is requested in a
     * posted runnable, so it moves to the episode row on a later main-thread turn, after the
     * change above.
     */
    private void setEpisodeList(List<Episode> episodes) {
        if (episodeAdapter == null) {
            episodeAdapter = new EpisodeAdapter(this, episodes, viewModel);
            episodeRecycler.setAdapter(episodeAdapter);
        } else {
            episodeAdapter.setEpisodeList(episodes);
            episodeAdapter.notifyDataSetChanged();
        }
        episodeRecycler.post(new Runnable() {
            @Override
            public void run() {
                episodeRecycler.requestFocus();
            }
        });
    }

    @Override
    protected void onResume() {
        // On return, for example from the player, the last clicked row is rebound; before any
        // click the position is 0.
        super.onResume();
        if (episodeAdapter != null) {
            episodeAdapter.notifyItemChanged(selectedEpisodePosition);
        }
    }

    /**
     * Each call replaces episodeDisposable with the newest episode load.
     */
    private void updateEpisodeList(int seasonId) {
        episodeDisposable = viewModel.getSeasonEpisodeList(series.getId(), seasonId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setEpisodeList, this::handleEpisodeError);
    }

    /**
     * Load failures only show a short toast; views keep whatever they already showed.
     */
    private void handleEpisodeError(Throwable throwable) {
        Toast.makeText(this, "Failed to load episodes", Toast.LENGTH_SHORT).show();
    }

    private void handleSeasonError(Throwable throwable) {
        Toast.makeText(this, "Failed to load seasons", Toast.LENGTH_SHORT).show();
    }

    private void handleSeriesError(Throwable throwable) {
        Toast.makeText(this, "Failed to load series", Toast.LENGTH_SHORT).show();
    }

    public void favorite(View v) {
        // Nothing to mark before the series has loaded, or after it failed to
        if (series == null) return;
        // Changes the stored flag and the in-memory copy together and swaps the icon to match, so
        // the next press toggles back.
        if (series.isFavorite()) {
            viewModel.unfavorite(series);
            series.setIsFavorite(false);
            favoriteButton.setImageResource(R.drawable.ic_fav);
        } else {
            viewModel.favorite(series);
            series.setIsFavorite(true);
            favoriteButton.setImageResource(R.drawable.ic_fav_filled);
        }
    }

    public void playTrailer(View v) {
        if (series == null) return;
        try {
            // If this throws IllegalStateException, the user gets a toast instead.
            TrailerActivity.launchActivity(this, series.getTrailerUrl());
        } catch (IllegalStateException exception) {
            Toast.makeText(this, R.string.message_youtube_app_failure, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchEpisode() {
        // Hands the player the adapter's current episode list and the clicked index; the adapter
        // exists here because the click came from it.
        Intent intent = new Intent(SeriesDetailActivity.this, EpisodePlayerActivity.class);
        intent.putExtra("episodes", episodeAdapter.getItems());
        intent.putExtra("episode_position", selectedEpisodePosition);
        startActivity(intent);
    }

    public void onPasswordSuccess() {
        // Same release and 500 ms delayed launch as the unprotected path of handleEpisodeClick.
        youTubePlayerView.release();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                launchEpisode();
            }
        }, 500);
    }

    /**
     * A wrong or cancelled password leaves the screen unchanged.
     */
    public void onPasswordFailure() {
    }

    public void onPasswordCancelled() {
    }

    /**
     * Missing ids fall back: no category gives catId 0, no tags give 0 for all three, and a
     * missing second or third tag repeats the first. Tags with ids 4 and 9 give 4, 9, 4.
     */
    private void fetchRecommendedSeries() {
        List<Tag> tagList = series.getTagList();
        List<Category> categoryList = series.getCategoryList();
        int catId = 0;
        if (categoryList.size() > 0) {
            catId = categoryList.get(0).getId();
        }
        int tag1Id = 0;
        if (tagList.size() > 0) {
            tag1Id = tagList.get(0).getId();
        }
        int tag2Id = tag1Id;
        if (tagList.size() > 1) {
            tag2Id = tagList.get(1).getId();
        }
        int tag3Id = tag1Id;
        if (tagList.size() > 2) {
            tag3Id = tagList.get(2).getId();
        }

        recommendedDisposable = viewModel.getRecommendedSeries(catId, tag1Id, tag2Id, tag3Id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setRecommendedList, this::handleRecommendedError);
    }

    private void setRecommendedList(List<Series> seriesList) {
        if (recommendedAdapter == null) {
            // The series list passes as List<Video> through an unchecked double cast;
            // handleRecommendedClick casts each item back to Series. Later emissions only notify
            // the existing adapter.
            recommendedAdapter = new RecommendedAdapter(this, (List<Video>)(List<?>) seriesList);
            recommendedRecycler.setAdapter(recommendedAdapter);
        } else {
            recommendedAdapter.notifyDataSetChanged();
        }
    }

    private void handleRecommendedError(Throwable throwable) {
        Log.e(TAG, "Failed to get recommended list");
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    @Override
    public void handleRecommendedClick(Video video) {
        // Opens a new instance of this screen, sending the id as a String as onCreate reads it.
        Series series = (Series) video;
        Intent intent = new Intent(this, SeriesDetailActivity.class);
        intent.putExtra("series_id", String.valueOf(series.getId()));
        startActivity(intent);
    }

    /**
     * The group captures everything after "watch?v=" or after the first slash following the host,
     * up to a space or '&'; a short youtu.be link yields its path. When the url does not match,
     * the match is tried again on the redirect target from expandUrl.
     */
    String getVideoId(String videoUrl) {
        String pattern = "(?:https?:\\/{2})?(?:w{3}\\.)?youtu(?:be)?\\.(?:com|be)(?:\\/watch\\?v=|\\/)([^\\s&]+)";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(videoUrl);

        if (matcher.find()) {
            return matcher.group(1);
        }
        // Throws IllegalStateException when the expanded url holds no video id either
        matcher = compiledPattern.matcher(expandUrl(videoUrl));
        matcher.find();
        return matcher.group(1);
    }

    @Override
    protected void onDestroy() {
        // Releases the trailer player together with the screen.
        super.onDestroy();
        youTubePlayerView.destroyDrawingCache();
        youTubePlayerView.release();
    }

    /**
     * Opens a direct connection that does not follow redirects, so the Location header of the
     * response is the redirect target. Any exception is printed and the empty initial value
     * returned; when the header is absent, getHeaderField returns null.
     */
    public static String expandUrl(String shortenedUrl) {
        URL url;
        String expandedURL = "";
        try {
            url = new URL(shortenedUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            httpURLConnection.setInstanceFollowRedirects(false);
            expandedURL = httpURLConnection.getHeaderField( "Location" );
            httpURLConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expandedURL;
    }
}
