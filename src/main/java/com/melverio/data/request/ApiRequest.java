/*
 * Wraps three Retrofit services behind one facade, each service bound to its own base URL read
 * from string resources. Each method forwards to one service and returns that service's RxJava
 * Single unchanged. The constructor builds one OkHttpClient and shares it among all three Retrofit
 * instances, so every call gets the same TLS setup, User-Agent header and logging. Channel lists,
 * channel categories, channels by category, the code check and the version lookup use the
 * code-auth service, and the MAC lookup uses the auth service. Every other call, including the
 * single-channel lookup, uses the main service.
 */
package com.melverio.data.request;

import android.content.Context;

import com.melverio.BuildConfig;
import com.melverio.R;
import com.melverio.data.TLSSocketFactory;
import com.melverio.data.service.ApiCodeAuth;
import com.melverio.data.service.ApiService;
import com.melverio.data.service.ApiServiceAuth;
import com.melverio.model.AppUpdateModel;
import com.melverio.model.AuthResponse;
import com.melverio.model.Category;
import com.melverio.model.Channel;
import com.melverio.model.CheckCodeResponse;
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

import io.reactivex.Single;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiRequest {

    private final String TAG = "showtv";
    private Retrofit retrofit;
    private Retrofit retrofitAuth;
    private Retrofit retrofitCodeAuth;
    private ApiService service;
    private ApiServiceAuth serviceAuth;
    private ApiCodeAuth apiCodeAuth;

    /**
     * Within this class it is read only in the constructor, to look up the three base URLs.
     */
    Context context;

    /**
     * The client is built first because all three Retrofit builders take it. Each builder pairs
     * the RxJava2 call adapter, which lets interface methods return Single, with a Gson converter
     * that maps JSON bodies to and from the model classes.
     */
    public ApiRequest(Context context) {
        this.context = context;
        OkHttpClient client = null;
        try {
            client = buildClient();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Retrofit's baseUrl rejects a URL that does not end in '/', so each of the three resource
        // strings must end with one or build() fails here.
        retrofit = new Retrofit.Builder().baseUrl(context.getString(R.string.api_link))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retrofitAuth = new Retrofit.Builder().baseUrl(context.getString(R.string.api_auth_link))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retrofitCodeAuth = new Retrofit.Builder().baseUrl(context.getString(R.string.auth_link))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // create() returns a proxy for the interface, and each annotated method becomes an HTTP
        // call against that Retrofit's base URL. The call is sent only when the returned Single is
        // subscribed.
        service = retrofit.create(ApiService.class);
        serviceAuth = retrofitAuth.create(ApiServiceAuth.class);
        apiCodeAuth = retrofitCodeAuth.create(ApiCodeAuth.class);
    }

    /**
     * OkHttp runs application interceptors in the order they are added. The User-Agent interceptor
     * therefore comes before the logger, so the logged request already shows the header.
     */
    private OkHttpClient buildClient() throws KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // If the TLS factory throws any of the three caught exceptions, the stack trace is printed
        // and the builder keeps OkHttp's default socket factory.
        try {
            TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
            // This sslSocketFactory overload takes the factory together with an X509TrustManager.
            // When no trust manager is available, the custom factory is not installed.
            if (tlsSocketFactory.getTrustManager() != null) {
                builder.sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager());
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any User-Agent already on the request instead of adding a
                // second one, so every call through the shared client carries this fixed value.
                Request request = chain.request()
                        .newBuilder()
                        .header("User-Agent", "ShowTvApplication")
                        .build();

                return chain.proceed(request);
            }
        });

        // Request bodies carry passwords and codes, so they are only logged in debug builds
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(interceptor);

        return builder.build();
    }

    public Single<List<String>> getChannelCategoryList() {
        return apiCodeAuth.getChannelCategoryList();
    }

    /**
     * Single channels come from the main base URL, while the channel lists next to it come from
     * the code-auth one.
     */
    public Single<Channel> getChannel(String id) {
        return service.getChannel(id);
    }

    public Single<ArrayList<Channel>> getChannelList() {
        return apiCodeAuth.getChannelList();
    }

    public Single<ArrayList<Channel>> getCategoryChannels(String categoryId) {
        return apiCodeAuth.getCategoryChannels(categoryId);
    }

    public Single<List<MovieCategory>> getMovieCategoryList() {
        return service.getMovieCategoryList();
    }

    public Single<List<Movie>> getCategoryMovieList(String categoryId) {
        return service.getCategoryMovieList(categoryId);
    }

    public Single<List<Movie>> getMovieList() {
        return service.getMovieList();
    }

    public Single<Movie> getMovie(String id) {
        return service.getMovie(id);
    }

    public Single<List<Series>> getSeriesList() {
        return service.getSeriesList();
    }

    public Single<Series> getSeries(String id) {
        return service.getSeries(id);
    }

    public Single<List<Category>> getSeriesCategoryList() {
        return service.getSeriesCategoryList();
    }

    public Single<List<Series>> getCategorySeriesList(String categoryId) {
        return service.getCategorySeriesList(categoryId);
    }

    public Single<List<Season>> getSeriesSeasonList(String seriesId) {
        return service.getSeriesSeasonList(seriesId);
    }

    public Single<Season> getSeriesSeason(String seriesId, String seasonId) {
        return service.getSeriesSeason(seriesId, seasonId);
    }

    public Single<List<Episode>> getSeasonEpisodeList(String seriesId, String seasonId) {
        return service.getSeasonEpisodeList(seriesId, seasonId);
    }

    public Single<List<Series>> searchSeriesByTitle(String title) {
        return service.searchSeriesByTitle(title);
    }

    public Single<List<Series>> searchSeriesByDescription(String description) {
        return service.searchSeriesByDescription(description);
    }

    public Single<List<Series>> searchSeriesByTag(String tag) {
        return service.searchSeriesByTag(tag);
    }

    /**
     * The episode id travels only in the path, and the PUT carries no body.
     */
    public Single<UpdateEpisodeResponse> updateEpisodeById(String episodeId) {
        return service.updateEpisodeById(episodeId);
    }

    public Single<UpdateEpisodeResponse> updateMovieById(String movieId) {
        return service.updateMovieById(movieId);
    }

    /**
     * Gson writes the model as the JSON POST body, and the reply is parsed back into the same
     * type.
     */
    public Single<SavePassword> savePassword(SavePassword savePassword) {
        return service.savePassword(savePassword);
    }

    public Single<RegisterModel> saveRegisterInfo(RegisterModel registerModel) {
        return service.saveRegisterInfo(registerModel);
    }

    public Single<List<Movie>> searchMovieByTitle(String title) {
        return service.searchMovieByTitle(title);
    }

    public Single<List<Movie>> searchMovieByDescription(String description) {
        return service.searchMovieByDescription(description);
    }

    /**
     * This is the only call in this class that goes through the auth service and its base URL.
     */
    public Single<AuthResponse> getAuthData(String mac) {
        return serviceAuth.getAuthData(mac);
    }

    public Single<List<Movie>> searchMovieByTag(String tag) {
        return service.searchMovieByTag(tag);
    }

    public Single<List<Tag>> getTagList() {
        return service.getTagList();
    }

    public Single<List<Category>> getCategoryList() {
        return service.getCategoryList();
    }

    public Single<List<Subtitle>> getSubtitleList(String videoUrl) {
        return service.getSubtitleList(videoUrl);
    }

    public Single<AppUpdateModel> getAppUpdate() {
        return service.getAppUpdate();
    }

    /**
     * The four ints become query parameters. Primitives cannot be null, so all four are sent on
     * every call.
     */
    public Single<List<Series>> getRecommendedSeries(int category1, int tag1, int tag2, int tag3) {
        return service.getRecommendedSeries(category1, tag1, tag2, tag3);
    }

    /**
     * The wrapper takes uuid first, but the interface takes code first, so the arguments are
     * swapped here. For example, checkCode("u1", "1234", "2") sends
     * code=1234&uuid=u1&tv_version=2.
     */
    public Single<CheckCodeResponse> checkCode(String uuid, String code, String version) {
        return apiCodeAuth.checkCode(code, uuid, version);
    }

    /**
     * getAppUpdate asks the main service, while this asks the code-auth base URL. Both parse the
     * reply into AppUpdateModel.
     */
    public Single<AppUpdateModel> getVersion() {
        return apiCodeAuth.getVersion();
    }

    public Single<List<Movie>> getRecommendedMovies(int category1, int tag1, int tag2, int tag3) {
        return service.getRecommendedMovies(category1, tag1, tag2, tag3);
    }
}
