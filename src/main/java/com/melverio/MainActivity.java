/*
 * Runs the app's home screen, a row of checkable tabs (live, movies, series, favorites, settings)
 * that swap one fragment into R.id.container. The flags isMovie and isSeries record which tab is
 * active. Async list loads, the background rotation and onResume all read them, so a late result
 * is dropped once the user has moved on. The movie and series tabs load their lists through
 * AppRepository on an io thread, filter them by content rating and then show a detail fragment.
 * Each background image that detail fragment loads schedules the next featured title ten seconds
 * later on a Handler. onCreate also sends a one-time registration with a device code, and
 * onDestroy cancels pending handler steps and subscriptions.
 */
package com.melverio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.melverio.channel.CategoryListActivity;
import com.melverio.channel.ChannelHomeActivity;
import com.melverio.data.observable.SettingsViewModel;
import com.melverio.model.Movie;
import com.melverio.model.RegisterModel;
import com.melverio.model.Series;
import com.melverio.model.Video;
import com.melverio.movie.MovieDetailFragment;
import com.melverio.movie.MovieGridActivity;
import com.melverio.series.SeriesDetailFragment;
import com.melverio.series.SeriesGridActivity;
import com.melverio.settings.SettingsActivity;
import com.melverio.settings.SettingsFragment;
import com.melverio.util.Constants;
import com.melverio.util.ExitDialog;
import com.melverio.util.ExitDialogListener;
import com.melverio.util.LocalHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared repository from AppRepository.getInstance. It supplies the stored language, the
     * active code, the movie, series and channel-category lists and the favorites, and it takes
     * the registration.
     */
    private AppRepository repo;
    /**
     * Built once in onCreate and handed to showFragment as the live tab's fragment. It receives
     * the channel categories, or the load error, from each live subscription.
     */
    private CategoryListActivity categoryListActivity;
    private FavFragment favFragment;
    private MovieDetailFragment movieDetailFragment;
    private SeriesDetailFragment seriesDetailFragment;
    private SettingsFragment settingsFragment;
    /**
     * Tab views. Every tab handler below checks its own tab and unchecks the other four, so
     * exactly one tab appears selected after any switch.
     */
    private CheckedTextView ctvLive;
    private CheckedTextView ctvMovie;
    private CheckedTextView ctvSeries;
    private CheckedTextView ctvFav;
    private CheckedTextView ctvSettings;
    /**
     * Overlay shown on the movie and series tabs and hidden (GONE) on the favorites, live and
     * settings tabs.
     */
    ImageView ivTrans;
    /**
     * Index of the next featured movie in movieList. It wraps to 0 once it passes 4 or the list's
     * end.
     */
    private int moviePosition = 0;
    /**
     * Index of the next featured series in seriesList. It follows the same wrap rules as
     * moviePosition.
     */
    private int seriesPosition = 0;
    /**
     * Content-filtered movies from the latest load. It is cleared and refilled on every load, and
     * the rotation runnable indexes into it.
     */
    List<Movie> movieList;
    List<Series> seriesList;
    /**
     * Active-tab flags. At most one of isSeries and isMovie is true. Both are false on the
     * favorites, live and settings tabs, which stops pending loads and rotation ticks from
     * replacing the fragment.
     */
    boolean isSeries = false;
    /**
     * Starts true, so the first onResume opens the movie tab.
     */
    boolean isMovie = true;
    /**
     * True only between onResume and onPause. showFragment reads it to skip fragment transactions
     * while the screen is not in the foreground.
     */
    boolean isVisible;
    /**
     * Device code sent as the mac field of the registration: the stored active code, or else the
     * Wi-Fi hardware address with its colons removed.
     */
    private String activeCode;

    /**
     * Each field holds only the most recent subscription of its kind, since a new subscribe
     * overwrites it. onDestroy disposes whatever each one holds.
     */
    Disposable channelDisposable;
    Disposable movieDisposable;
    Disposable seriesDisposable;
    Disposable registerDisposable;

    /**
     * Created on the main thread in onCreate, so posted runnables run on the main thread. Each
     * handler carries the pending rotation step for one tab.
     */
    Handler handlerMovies;
    Handler handlerSeries;

    /**
     * Full-screen image behind the detail fragments. Both detail listeners load their images into
     * it, and the other tabs hide it and clear its drawable.
     */
    private ImageView background;

    /**
     * Its getHideContent flag decides whether ratings listed in Constants.HIDDEN_CONTENT are
     * filtered out of movies, series and favorites.
     */
    private SettingsViewModel settings;

    /**
     * A failed registration, or a movie or series list that fails to load, shows error_unknown.
     */
    private final Consumer<Throwable> showUnknownError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            Toast.makeText(MainActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Reloads only the movie or series tab when one of them was active. On the favorites, live and
     * settings tabs neither flag is set, so the screen keeps its current fragment. isVisible is
     * set first, so the load's callback is allowed to commit the fragment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        if (isMovie) {
            ivTrans.setVisibility(View.VISIBLE);
            ctvFav.setChecked(false);
            ctvMovie.setChecked(true);
            ctvLive.setChecked(false);
            ctvSeries.setChecked(false);
            ctvSettings.setChecked(false);
            // Stops any pending series rotation step before the movie tab starts its own.
            handlerSeries.removeCallbacksAndMessages(null);
            // The list loads on an io thread and the result is delivered on the main thread, where
            // the fragment and views are touched.
            movieDisposable = repo.getMovieList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<Movie>>() {
                        @Override
                        public void accept(List<Movie> movies) throws Exception {
                            if (movies != null) {
                                movieList.clear();
                                // Drops every movie whose content rating is in HIDDEN_CONTENT. For
                                // example, with HIDDEN_CONTENT containing one rating R, a list of
                                // movies rated R, G and R keeps only the G movie.
                                if (settings.getHideContent()) {
                                    for (Movie m : movies) {
                                        String cr = m.getContentRating();
                                        if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                                            movieList.add(m);
                                        }
                                    }
                                } else {
                                    movieList.addAll(movies);
                                }

                                // The user may have left the movie tab while the list loaded. In
                                // that case the list is still refreshed but the fragment is left
                                // alone.
                                if (isMovie) {
                                    showFragment(R.id.container, movieDetailFragment, "MovieFragment");
                                    // Clamps a stale position when the new list is shorter. For
                                    // example, position 4 with a list of 3 movies restarts at 0.
                                    // The position is not advanced here; only the rotation
                                    // runnable increments it.
                                    if (moviePosition >= movieList.size()) moviePosition = 0;
                                    movieDetailFragment.setMovie(String.valueOf(movieList.get(moviePosition).getId()));
                                }
                            }
                        }
                    }, showUnknownError);
        } else if (isSeries) {
            ctvFav.setChecked(false);
            ctvMovie.setChecked(false);
            ctvLive.setChecked(false);
            ctvSeries.setChecked(true);
            ctvSettings.setChecked(false);
            ivTrans.setVisibility(View.VISIBLE);
            background.setVisibility(View.VISIBLE);

            // Stops any pending movie rotation step so that it cannot swap the movie fragment back
            // in.
            handlerMovies.removeCallbacksAndMessages(null);

            seriesDisposable = repo.getSeriesList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<Series>>() {
                        @Override
                        public void accept(List<Series> series) throws Exception {
                            if (series != null) {
                                seriesList.clear();
                                if (settings.getHideContent()) {
                                    for (Series s : series) {
                                        String cr = s.getContentRating();
                                        if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                                            seriesList.add(s);
                                        }
                                    }
                                } else {
                                    seriesList.addAll(series);
                                }
                                // Same staleness check as the movie branch, using isSeries.
                                if (isSeries) {
                                    showFragment(R.id.container, seriesDetailFragment, "SeriesFragment");
                                    if (seriesPosition >= seriesList.size()) seriesPosition = 0;
                                    seriesDetailFragment.setSeries(String.valueOf(seriesList.get(seriesPosition).getId()));
                                }
                            }
                        }
                    }, showUnknownError);
        }
    }

    @Override
    protected void onPause() {
        // With isVisible false, showFragment ignores callbacks that arrive while paused. onResume
        // then reloads the active tab.
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments are made anew below with this screen's listeners, so none is
        // restored from saved state (they have no constructor without arguments to restore with).
        super.onCreate(null);
        // The repository is fetched first, because the stored language is applied before
        // setContentView and so is in place when the layout is inflated.
        repo = AppRepository.getInstance(this);
        String lang = repo.getLanguage();
        LocalHelper.setLocal(lang, this);
        setContentView(R.layout.activity_main);

        // Fragments and lists are created once here and reused on every tab switch, so each tab
        // keeps its fragment instance across switches.
        favFragment = new FavFragment();
        handlerMovies = new Handler();
        handlerSeries = new Handler();
        movieList = new ArrayList<>();
        seriesList = new ArrayList<>();
        settings = new SettingsViewModel(this);
        // Of the settings actions, only the language change acts on this screen; the other four
        // callbacks do nothing here.
        settingsFragment = new SettingsFragment(new SettingsFragment.SettingsActionListener() {
            @Override
            public void onSavePinClick(String pin) {

            }

            @Override
            public void onSaveParentalClick(boolean isParental) {

            }

            @Override
            public void onClearCacheClick() {

            }

            @Override
            public void onAutoIntroSaveClick(boolean isPlay) {

            }

            @Override
            public void onSaveLanguageClick(String lang) {
                // The new language is stored before the restart, so that the restarted screens
                // read it.
                repo.setLanguage(lang);
                LocalHelper.setLocal(lang, MainActivity.this);
                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                // CLEAR_TASK with NEW_TASK removes this activity and the rest of its task, so the
                // whole app restarts from SplashActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // The detail fragment calls loadImage when a movie's image URL is ready. That callback
        // paints the background and drives the ten-second rotation.
        movieDetailFragment = new MovieDetailFragment(new MovieDetailFragment.OnMovieLoadedListener() {
            @Override
            public void loadImage(String url) {
                Glide.with(MainActivity.this).load(url).into(background);
                // Each loaded background schedules the next featured movie 10000 ms (10 s) later.
                // The cycle continues only while each new movie calls back into loadImage, and the
                // pending step is dropped first so that one chain runs at a time.
                handlerMovies.removeCallbacksAndMessages(null);
                handlerMovies.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the step fires, so a tick that survives a tab switch does
                        // nothing.
                        if (isMovie) {
                            // Walks indices 0 to 4. After index 4 is shown the position is 5, so
                            // the next tick resets it to 0 and only the first five movies rotate;
                            // a shorter list wraps at its end.
                            if (moviePosition > 4 || moviePosition >= movieList.size())
                                moviePosition = 0;
                            movieDetailFragment.setMovie(String.valueOf(movieList.get(moviePosition++).getId()));
                        }
                    }
                }, 10000);
            }
        }, this);
        // Series counterpart of the movie listener, rotating through seriesList with
        // handlerSeries.
        seriesDetailFragment = new SeriesDetailFragment(new SeriesDetailFragment.OnSeriesLoadedListener() {
            @Override
            public void loadImage(String url) {
                // Series and movies paint the same background view, and the active tab decides
                // whose image stays.
                Glide.with(MainActivity.this).load(url).into(background);
                handlerSeries.removeCallbacksAndMessages(null);
                handlerSeries.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSeries) {
                            // Same rotation as the movie tab: indices 0 to 4, then the position is
                            // reset to 0 on the next tick, or at a shorter list's end.
                            if (seriesPosition > 4 || seriesPosition >= seriesList.size())
                                seriesPosition = 0;
                            seriesDetailFragment.setSeries(String.valueOf(seriesList.get(seriesPosition++).getId()));
                        }
                    }
                }, 10000);
            }
        }, this);
        // No arguments are needed, because the live subscriptions push categories and errors into
        // it after creation.
        categoryListActivity = new CategoryListActivity();

        // Looked up after setContentView, since findViewById searches the inflated layout.
        ctvFav = findViewById(R.id.favorite);
        ctvMovie = findViewById(R.id.movies_tab);
        ctvSeries = findViewById(R.id.series);
        ctvLive = findViewById(R.id.live);
        ivTrans = findViewById(R.id.iv_trans);
        background = findViewById(R.id.background);
        ctvSettings = findViewById(R.id.settings);

        // Favorites tab, on click. Clearing both flags first makes any in-flight movie or series
        // result skip its fragment swap.
        ctvFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSeries = false;
                isMovie = false;
                ctvFav.setChecked(true);
                ivTrans.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                ctvMovie.setChecked(false);
                ctvLive.setChecked(false);
                ctvSeries.setChecked(false);
                ctvSettings.setChecked(false);
                background.setImageDrawable(null);
                // Favorites are built fresh on each switch from the repository: all movies first,
                // then all series.
                List<Video> favList = new ArrayList<>();

                // Filtering matches the movie and series tabs. A favorite movie or series whose
                // rating is in HIDDEN_CONTENT is left out.
                if (settings.getHideContent()) {
                    for (Video m : repo.getAllFavoriteMovies()) {
                        String cr = m.getContentRating();
                        if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                            favList.add(m);
                        }
                    }
                    for (Video s : repo.getAllFavoriteSeries()) {
                        String cr = s.getContentRating();
                        if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                            favList.add(s);
                        }
                    }
                } else {
                    favList.addAll(repo.getAllFavoriteMovies());
                    favList.addAll(repo.getAllFavoriteSeries());
                }

                // The fragment is placed before its items are set. setItems still runs when
                // showFragment skips the transaction because the screen is not visible.
                showFragment(R.id.container, favFragment, "FavFragment");
                favFragment.setItems(favList);
                // Cancels both rotations, since this tab shows no featured title.
                handlerSeries.removeCallbacksAndMessages(null);
                handlerMovies.removeCallbacksAndMessages(null);
            }
        });
        // Settings tab, on click. It clears the background and both rotations, like the favorites
        // tab, then shows the settings fragment.
        ctvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSeries = false;
                isMovie = false;
                ivTrans.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                ctvFav.setChecked(false);
                ctvMovie.setChecked(false);
                ctvLive.setChecked(false);
                ctvSeries.setChecked(false);
                ctvSettings.setChecked(true);
                background.setImageDrawable(null);
                handlerSeries.removeCallbacksAndMessages(null);
                handlerMovies.removeCallbacksAndMessages(null);
                showFragment(R.id.container, settingsFragment, "SettingsFragment");
            }
        });
        // Focus handlers repeat the click handlers, so moving focus onto a tab (for example with
        // the D-pad) switches to it without a click. Focus loss is ignored.
        ctvFav.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    isSeries = false;
                    isMovie = false;
                    ctvFav.setChecked(true);
                    ivTrans.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(false);
                    ctvSeries.setChecked(false);
                    ctvSettings.setChecked(false);
                    background.setImageDrawable(null);
                    List<Video> favList = new ArrayList<>();

                    if (settings.getHideContent()) {
                        for (Video m : repo.getAllFavoriteMovies()) {
                            String cr = m.getContentRating();
                            if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                                favList.add(m);
                            }
                        }
                        for (Video s : repo.getAllFavoriteSeries()) {
                            String cr = s.getContentRating();
                            if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                                favList.add(s);
                            }
                        }
                    } else {
                        favList.addAll(repo.getAllFavoriteMovies());
                        favList.addAll(repo.getAllFavoriteSeries());
                    }

                    showFragment(R.id.container, favFragment, "FavFragment");
                    favFragment.setItems(favList);
                    handlerSeries.removeCallbacksAndMessages(null);
                    handlerMovies.removeCallbacksAndMessages(null);
                }
            }
        });
        // Settings tab, on focus. It is the same switch as its click handler.
        ctvSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isSeries = false;
                    isMovie = false;
                    ivTrans.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    ctvFav.setChecked(false);
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(false);
                    ctvSeries.setChecked(false);
                    ctvSettings.setChecked(true);
                    background.setImageDrawable(null);
                    handlerSeries.removeCallbacksAndMessages(null);
                    handlerMovies.removeCallbacksAndMessages(null);
                    showFragment(R.id.container, settingsFragment, "SettingsFragment");
                }
            }
        });
        // Live tab, on click. It requests the channel categories and forwards both the list and
        // any error to categoryListActivity rather than showing a toast.
        ctvLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSeries = false;
                isMovie = false;
                ctvFav.setChecked(false);
                ctvMovie.setChecked(false);
                ctvLive.setChecked(true);
                ctvSeries.setChecked(false);
                ctvSettings.setChecked(false);
                background.setImageDrawable(null);
                ivTrans.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                handlerSeries.removeCallbacksAndMessages(null);
                handlerMovies.removeCallbacksAndMessages(null);
                // A new subscription is started on every switch to this tab, and the field keeps
                // only the latest one.
                channelDisposable = repo.getChannelCategoryList()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<List<String>>() {
                            @Override
                            public void accept(List<String> strings) throws Exception {
                                categoryListActivity.setCategoryList(strings);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                categoryListActivity.handleError(throwable);
                            }
                        });
                // Shown right away, before the categories arrive; the categories are pushed into
                // it when the subscription delivers.
                showFragment(R.id.container, categoryListActivity, "LiveFragment");
            }
        });
        // Live tab, on focus. It is the same as its click handler.
        ctvLive.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    isSeries = false;
                    isMovie = false;
                    ctvFav.setChecked(false);
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(true);
                    ctvSeries.setChecked(false);
                    ctvSettings.setChecked(false);
                    background.setVisibility(View.GONE);
                    background.setImageDrawable(null);
                    ivTrans.setVisibility(View.GONE);
                    handlerSeries.removeCallbacksAndMessages(null);
                    handlerMovies.removeCallbacksAndMessages(null);
                    channelDisposable = repo.getChannelCategoryList()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<List<String>>() {
                                @Override
                                public void accept(List<String> strings) throws Exception {
                                    categoryListActivity.setCategoryList(strings);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    categoryListActivity.handleError(throwable);
                                }
                            });
                    showFragment(R.id.container, categoryListActivity, "LiveFragment");
                }
            }
        });
        // Movie tab, on focus. It sets isMovie before subscribing, so the result's own isMovie
        // check passes unless the user moves on while it loads.
        ctvMovie.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    isSeries = false;
                    isMovie = true;
                    ivTrans.setVisibility(View.VISIBLE);
                    ctvFav.setChecked(false);
                    ctvMovie.setChecked(true);
                    ctvLive.setChecked(false);
                    ctvSeries.setChecked(false);
                    ctvSettings.setChecked(false);
                    handlerSeries.removeCallbacksAndMessages(null);
                    background.setVisibility(View.VISIBLE);
                    // The list is reloaded on every focus, so content-filter changes take effect
                    // on the next switch.
                    movieDisposable = repo.getMovieList()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<List<Movie>>() {
                                @Override
                                public void accept(List<Movie> movies) throws Exception {
                                    if (movies != null) {
                                        movieList.clear();
                                        if (settings.getHideContent()) {
                                            for (Movie m : movies) {
                                                String cr = m.getContentRating();
                                                if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                                                    movieList.add(m);
                                                }
                                            }
                                        } else {
                                            movieList.addAll(movies);
                                        }

                                        if (isMovie) {
                                            showFragment(R.id.container, movieDetailFragment, "MovieFragment");
                                            // Clamps a stale position as onResume does. The first
                                            // title shown is the one at the current position,
                                            // without advancing it.
                                            if (moviePosition >= movieList.size()) moviePosition = 0;
                                            movieDetailFragment.setMovie(String.valueOf(movieList.get(moviePosition).getId()));
                                        }
                                    }
                                }
                            }, showUnknownError);
                }
            }
        });
        // Series tab, on focus. It mirrors the movie tab, with isSeries, seriesList and
        // handlerMovies cancelled.
        ctvSeries.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isSeries = true;
                    isMovie = false;
                    ctvFav.setChecked(false);
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(false);
                    ctvSeries.setChecked(true);
                    ctvSettings.setChecked(false);
                    ivTrans.setVisibility(View.VISIBLE);
                    background.setVisibility(View.VISIBLE);
                    handlerMovies.removeCallbacksAndMessages(null);
                    seriesDisposable = repo.getSeriesList()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<List<Series>>() {
                                @Override
                                public void accept(List<Series> series) throws Exception {
                                    if (series != null) {
                                        seriesList.clear();
                                        if (settings.getHideContent()) {
                                            for (Series s : series) {
                                                String cr = s.getContentRating();
                                                if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(cr)) {
                                                    seriesList.add(s);
                                                }
                                            }
                                        } else {
                                            seriesList.addAll(series);
                                        }

                                        if (isSeries) {
                                            showFragment(R.id.container, seriesDetailFragment, "SeriesFragment");
                                            if (seriesPosition >= seriesList.size()) seriesPosition = 0;
                                            seriesDetailFragment.setSeries(String.valueOf(seriesList.get(seriesPosition).getId()));
                                        }
                                    }
                                }
                            }, showUnknownError);
                }
            }
        });


        // A stored active code takes precedence. Otherwise the Wi-Fi address is used without
        // colons, so "0A:1B:2C:3D:4E:5F" becomes "0A1B2C3D4E5F".
        if (repo.getActiveCode() != null)
            activeCode = repo.getActiveCode();
        else {
            activeCode = getMacAddress().replace(":", "");
        }

        // Registration runs on every onCreate with the device code and Build.VERSION.RELEASE. The
        // returned model is ignored, and only a failure has a visible effect, through
        // showUnknownError.
        RegisterModel body = new RegisterModel();
        // The app version is sent as the fixed text "25".
        body.setAppVersion(String.valueOf(25));
        body.setMac(activeCode);
        body.setAndroidVersion(Build.VERSION.RELEASE);
        registerDisposable = repo.saveRegisterInfo(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RegisterModel>() {
                    @Override
                    public void accept(RegisterModel r) throws Exception {
                    }
                }, showUnknownError);

    }

    /**
     * Replace removes whatever fragment is in the container and adds the given one. The
     * transaction is committed only while the activity is visible and its fragment manager is
     * alive. Otherwise the call does nothing, and the tag argument is not passed to the
     * transaction.
     */
    private void showFragment(int resId, Fragment fragment, String tag) {
        if (!getSupportFragmentManager().isDestroyed() && isVisible) {
            getSupportFragmentManager().beginTransaction()
                    .replace(resId, fragment)
                    .commit();
        }
    }

    /**
     * Looks up the interface named wlan0 (case-insensitive) and formats its hardware address. If
     * no such interface exists, or enumeration throws, the fixed fallback at the end is returned.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the first interface named wlan0 is used, because the loop returns on it.
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits and a colon. A negative byte is
                    // printed as its unsigned value, so (byte) -1 gives "FF:".
                    buf.append(String.format("%02X:", aMac));
                }
                // Removes the trailing colon, so {0x0A, 0xFF} ends as "0A:FF". The guard skips
                // this for a zero-length address.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();

            }
        } catch (Exception ex) {
        } // exceptions ignored, default address returned
        return "02:00:00:00:00:00";
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_channels) {
            Intent intent = new Intent(MainActivity.this, ChannelHomeActivity.class);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The View parameter gives this the signature needed for an android:onClick handler. It opens
     * the movie grid as a new activity on top of this one.
     */
    public void launchMovies(View v) {
        Intent intent = new Intent(MainActivity.this, MovieGridActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the series grid as a new activity, with the same onClick-style signature.
     */
    public void launchSeries(View v) {
        Intent intent = new Intent(MainActivity.this, SeriesGridActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Pending rotation steps are removed and subscriptions disposed, so that no handler
        // runnable or Rx callback reaches the fragments and views after destroy.
        super.onDestroy();
        handlerMovies.removeCallbacksAndMessages(null);
        handlerSeries.removeCallbacksAndMessages(null);
        if (movieDisposable != null)
            movieDisposable.dispose();
        if (seriesDisposable != null)
            seriesDisposable.dispose();
        if (channelDisposable != null)
            channelDisposable.dispose();
        if (registerDisposable != null)
            registerDisposable.dispose();
    }

    /**
     * Opens the settings activity, which is separate from the in-screen settings tab.
     */
    public void openSettings(View v) {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        ExitDialog exitDialog = new ExitDialog();
        exitDialog.setListener(new ExitDialogListener() {
            @Override
            public void onYesClick() {
                // On confirmation, the default back runs, and then finishAffinity finishes this
                // activity and every activity below it with the same affinity.
                MainActivity.super.onBackPressed();
                finishAffinity();
            }

            @Override
            public void onNoClick() {

            }
        });
        exitDialog.show(getSupportFragmentManager(), "fragment_resume");
    }
}
