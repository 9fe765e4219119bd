/*
 * Gives the screens one object for three stores: server calls pass straight to ApiRequest as
 * Singles, settings live in a private SharedPreferences file named settings, and local movie,
 * series, episode and channel state sits in one SQLite table. Local writes go through save, which
 * turns an item into JSON plus the favourite, recently-viewed and last-event columns. Reads go
 * through query, which rebuilds items from that JSON and puts lastEvent back from its column. The
 * constructor is private, so callers reach it through getInstance, which also creates the database
 * helper; the table is created on the first open.
 */
package com.melverio;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.melverio.data.request.ApiRequest;
import com.melverio.model.Category;
import com.melverio.model.Channel;
import com.melverio.model.Episode;
import com.melverio.model.Movie;
import com.melverio.model.MovieCategory;
import com.melverio.model.RegisterModel;
import com.melverio.model.SavePassword;
import com.melverio.model.Season;
import com.melverio.model.Series;
import com.melverio.model.Subtitle;
import com.melverio.model.Tag;
import com.melverio.model.UpdateEpisodeResponse;
import com.melverio.model.Video;

import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The one place the screens get data from: the server through ApiRequest, the settings from
 * SharedPreferences and the local state (favourites, watch progress) from a small SQLite database.
 * Each stored item is a row of its kind and key, holding the item as JSON, with the columns that
 * lists filter and sort on.
 */
public class AppRepository {
    /**
     * Returned by getPassword while no password has been stored.
     */
    public static final String DEFAULT_PASSWORD = "0000";

    /**
     * Values of the kind column; with item_key they form the primary key, so a movie and a series
     * with the same id keep separate rows.
     */
    private static final String MOVIE = "movie";
    private static final String SERIES = "series";
    private static final String EPISODE = "episode";
    private static final String CHANNEL = "channel";

    /**
     * One instance per process, built from the application context.
     */
    private static AppRepository instance;

    private final Context context;
    private final ApiRequest api;
    private final SharedPreferences preferences;
    private final SQLiteOpenHelper database;
    /**
     * One Gson shared by save and query, so stored JSON is written and read with the same
     * settings.
     */
    private final Gson gson = new Gson();

    private AppRepository(Context context) {
        this.context = context;
        api = new ApiRequest(context);
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Version 1 of showtv.db; onCreate runs only when the file does not exist yet.
        database = new SQLiteOpenHelper(context, "showtv.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // favorite and recently_viewed hold 0 or 1, last_event holds epoch milliseconds or
                // NULL, and json holds the whole item.
                db.execSQL("CREATE TABLE item (kind TEXT NOT NULL, item_key TEXT NOT NULL, "
                        + "favorite INTEGER NOT NULL, recently_viewed INTEGER NOT NULL, "
                        + "last_event INTEGER, json TEXT NOT NULL, PRIMARY KEY (kind, item_key))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Synchronized so that two first calls at once still create a single instance; the application
     * context keeps no Activity alive.
     */
    public static synchronized AppRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AppRepository(context.getApplicationContext());
        }
        return instance;
    }

    //region local database
    private void save(String kind, Object key, Object item) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("item_key", String.valueOf(key));
        // Episodes and channels are not Videos, so their rows always get 0 in both flag columns.
        values.put("favorite", item instanceof Video && ((Video) item).isFavorite());
        values.put("recently_viewed", item instanceof Video && ((Video) item).isRecentlyViewed());
        // lastEvent is transient in Video, so gson.toJson leaves it out; it is kept here as
        // milliseconds instead, and is NULL for non-Videos.
        Date lastEvent = item instanceof Video ? ((Video) item).getLastEvent() : null;
        values.put("last_event", lastEvent == null ? null : lastEvent.getTime());
        values.put("json", gson.toJson(item));
        // REPLACE on the same kind and key overwrites the whole row, which is why insert and
        // update are the same call and a stale object overwrites newer flags.
        database.getWritableDatabase().insertWithOnConflict("item", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void delete(String kind, Object key) {
        // Removing a row that is not there changes nothing.
        database.getWritableDatabase().delete("item", "kind = ? AND item_key = ?", new String[]{kind, String.valueOf(key)});
    }

    /**
     * where is appended to "kind = ?", so it must be empty or start with " AND", and its
     * placeholders take args in order.
     */
    private <T> ArrayList<T> query(Class<T> type, String kind, String where, String... args) {
        // kind goes first; e.g. kind movie with args ["7"] gives ["movie", "7"].
        String[] selectionArgs = new String[args.length + 1];
        selectionArgs[0] = kind;
        System.arraycopy(args, 0, selectionArgs, 1, args.length);
        ArrayList<T> result = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().query("item", new String[]{"json", "last_event"},
                "kind = ?" + where, selectionArgs, null, null, "last_event DESC, rowid")) {
            while (cursor.moveToNext()) {
                T item = gson.fromJson(cursor.getString(0), type);
                // Puts back the date that the JSON lacks, from the last_event column.
                if (item instanceof Video && !cursor.isNull(1)) {
                    ((Video) item).setLastEvent(new Date(cursor.getLong(1)));
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns null when no row matches; String.valueOf makes int 7 and "7" hit the same row.
     */
    private <T> T find(Class<T> type, String kind, Object key) {
        List<T> items = query(type, kind, " AND item_key = ?", String.valueOf(key));
        return items.isEmpty() ? null : items.get(0);
    }

    public void insertMovie(Movie movie) { save(MOVIE, movie.getId(), movie); }

    public void updateMovie(Movie movie) { save(MOVIE, movie.getId(), movie); }

    public void deleteMovie(Movie movie) { delete(MOVIE, movie.getId()); }

    public Movie getMovieFromDatabase(int movieId) { return find(Movie.class, MOVIE, movieId); }

    public List<Movie> getAllMovies() { return query(Movie.class, MOVIE, ""); }

    /**
     * Matches because save stores Java booleans as the integers 1 and 0.
     */
    public List<Movie> getAllFavoriteMovies() { return query(Movie.class, MOVIE, " AND favorite = 1"); }

    public List<Movie> getMoviesViewed() { return query(Movie.class, MOVIE, " AND recently_viewed = 1"); }

    /**
     * Sets the item's favourite flag and the stored row's, which keeps everything else it holds
     * (a screen's copy may be older); an item not stored yet is stored with the flag.
     */
    private <T extends Video> void setFavorite(Class<T> type, String kind, T item, boolean favorite) {
        // The caller's object gets the flag too, so a screen holding it shows the change without
        // reloading.
        item.setIsFavorite(favorite);
        // The stored copy comes back with lastEvent restored, so saving it keeps last_event; e.g.
        // a row with durationViewed 120000 and a screen copy with 0 keeps 120000.
        T stored = find(type, kind, item.getId());
        if (stored != null) stored.setIsFavorite(favorite);
        // Unfavouriting keeps the row, so watch progress survives.
        save(kind, item.getId(), stored != null ? stored : item);
    }

    public void favoriteMovie(Movie movie) { setFavorite(Movie.class, MOVIE, movie, true); }

    public void unfavoriteMovie(Movie movie) { setFavorite(Movie.class, MOVIE, movie, false); }

    /**
     * Stores the movie's progress and marks it as viewed now.
     */
    public void setViewedDuration(Movie movie) {
        // Setting lastEvent to now puts the movie first in getMoviesViewed, which sorts by
        // last_event DESC.
        movie.setRecentlyViewed(true);
        movie.setLastEvent(Calendar.getInstance().getTime());
        // The row is replaced from this object, its favourite flag included.
        updateMovie(movie);
    }

    /**
     * Saves the movie as it is and leaves lastEvent unchanged, so its place in the viewed list
     * stays.
     */
    public void setTheMovieEnded(Movie movie) { updateMovie(movie); }

    public void insertSeries(Series series) { save(SERIES, series.getId(), series); }

    public void updateSeries(Series series) { save(SERIES, series.getId(), series); }

    /**
     * The int overload reads the database; the String overload further down asks the server.
     */
    public Series getSeries(int seriesId) { return find(Series.class, SERIES, seriesId); }

    public List<Series> getAllSeries() { return query(Series.class, SERIES, ""); }

    public List<Series> getAllFavoriteSeries() { return query(Series.class, SERIES, " AND favorite = 1"); }

    public List<Series> getSeriesViewed() { return query(Series.class, SERIES, " AND recently_viewed = 1"); }

    public void favoriteSeries(Series series) { setFavorite(Series.class, SERIES, series, true); }

    public void unfavoriteSeries(Series series) { setFavorite(Series.class, SERIES, series, false); }

    public void insertEpisode(Episode episode) { save(EPISODE, episode.getId(), episode); }

    public void updateEpisode(Episode episode) { save(EPISODE, episode.getId(), episode); }

    public void deleteEpisode(Episode episode) { delete(EPISODE, episode.getId()); }

    public Episode getEpisode(int episodeId) { return find(Episode.class, EPISODE, episodeId); }

    /**
     * Keyed by stream URL, so channels that share a URL share one favourite row.
     */
    public void insertChannelFavorite(Channel channel) { save(CHANNEL, channel.getUrl(), channel); }

    /**
     * Unlike movies and series, unfavouriting a channel deletes its row.
     */
    public void unfavoriteChannel(Channel channel) { delete(CHANNEL, channel.getUrl()); }

    /**
     * Channel rows have no last_event, so they come back in the order they were added.
     */
    public ArrayList<Channel> getChannelFavoriteList() { return query(Channel.class, CHANNEL, ""); }
    //endregion

    //region settings
    public String getLanguage() { return preferences.getString("language", "en"); }

    /**
     * apply writes in the background; a read right after still sees the new value.
     */
    public void setLanguage(String language) { preferences.edit().putString("language", language).apply(); }

    public boolean getHideContent() { return preferences.getBoolean("hide_content", false); }

    public void setHideContent(boolean hideContent) { preferences.edit().putBoolean("hide_content", hideContent).apply(); }

    public boolean getAutoIntro() { return preferences.getBoolean("auto_intro", true); }

    public void setAutoIntro(boolean autoIntro) { preferences.edit().putBoolean("auto_intro", autoIntro).apply(); }

    public String getPassword() { return preferences.getString("password", DEFAULT_PASSWORD); }

    public void setPassword(String password) { preferences.edit().putString("password", password).apply(); }

    /**
     * null when no code is stored.
     */
    public String getActiveCode() { return preferences.getString("active_code", null); }

    public void removeActiveCode() { preferences.edit().remove("active_code").apply(); }

    /**
     * Kept as a String; "0" while nothing is stored.
     */
    public String getDaysLeft() { return preferences.getString("days_left", "0"); }

    /**
     * Deletes what the app keeps in its cache folder, images loaded by Glide included.
     */
    public void clearCache() { deleteContents(context.getCacheDir()); }

    /**
     * Depth-first: children are removed before their folder, because a folder with contents cannot
     * be deleted. listFiles gives null for a plain file, which ends the recursion. The cache
     * folder itself stays.
     */
    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
    //endregion

    //region server
    /**
     * The api_link without its trailing slash, the base that subtitle paths are appended to.
     */
    public String getBaseUrl() {
        String link = context.getString(R.string.api_link);
        return link.substring(0, link.length() - 1);
    }

    /**
     * The server calls from here down only forward to ApiRequest; nothing is cached or written to
     * the database.
     */
    public Single<List<String>> getChannelCategoryList() { return api.getChannelCategoryList(); }

    public Single<Channel> getChannel(String id) { return api.getChannel(id); }

    public Single<ArrayList<Channel>> getChannelList() { return api.getChannelList(); }

    public Single<ArrayList<Channel>> getCategoryChannels(String categoryId) { return api.getCategoryChannels(categoryId); }

    public Single<List<Movie>> getMovieList() { return api.getMovieList(); }

    public Single<Movie> getMovieFromApi(String movieId) { return api.getMovie(movieId); }

    public Single<List<MovieCategory>> getMovieCategoryList() { return api.getMovieCategoryList(); }

    public Single<List<Movie>> getCategoryMovieList(String categoryId) { return api.getCategoryMovieList(categoryId); }

    public Single<List<Movie>> searchMovieByTitle(String title) { return api.searchMovieByTitle(title); }

    public Single<List<Movie>> searchMovieByTag(String tag) { return api.searchMovieByTag(tag); }

    public Single<List<Movie>> searchMovieByDescription(String description) { return api.searchMovieByDescription(description); }

    public Single<List<Movie>> getRecommendedMovies(int category, int tag1, int tag2, int tag3) {
        return api.getRecommendedMovies(category, tag1, tag2, tag3);
    }

    /**
     * Movie updates are answered with the same response type as episode updates.
     */
    public Single<UpdateEpisodeResponse> updateMovieById(String movieId) { return api.updateMovieById(movieId); }

    public Single<List<Series>> getSeriesList() { return api.getSeriesList(); }

    /**
     * Server lookup; the int overload above reads the local copy instead.
     */
    public Single<Series> getSeries(String seriesId) { return api.getSeries(seriesId); }

    public Single<List<Category>> getSeriesCategoryList() { return api.getSeriesCategoryList(); }

    public Single<List<Series>> getCategorySeriesList(String categoryId) { return api.getCategorySeriesList(categoryId); }

    public Single<List<Season>> getSeriesSeasonList(String seriesId) { return api.getSeriesSeasonList(seriesId); }

    public Single<Season> getSeriesSeason(String seriesId, String seasonId) { return api.getSeriesSeason(seriesId, seasonId); }

    public Single<List<Episode>> getSeasonEpisodeList(String seriesId, String seasonId) {
        return api.getSeasonEpisodeList(seriesId, seasonId);
    }

    public Single<List<Series>> searchSeriesByTitle(String title) { return api.searchSeriesByTitle(title); }

    public Single<List<Series>> searchSeriesByTag(String tag) { return api.searchSeriesByTag(tag); }

    public Single<List<Series>> searchSeriesByDescription(String description) { return api.searchSeriesByDescription(description); }

    public Single<List<Series>> getRecommendedSeries(int category, int tag1, int tag2, int tag3) {
        return api.getRecommendedSeries(category, tag1, tag2, tag3);
    }

    public Single<UpdateEpisodeResponse> updateEpisodeById(String episodeId) { return api.updateEpisodeById(episodeId); }

    public Single<List<Tag>> getTagList() { return api.getTagList(); }

    public Single<List<Subtitle>> getSubtitleList(String videoUrl) { return api.getSubtitleList(videoUrl); }

    public Single<SavePassword> savePassword(SavePassword savePassword) { return api.savePassword(savePassword); }

    public Single<RegisterModel> saveRegisterInfo(RegisterModel registerModel) { return api.saveRegisterInfo(registerModel); }
    //endregion
}
