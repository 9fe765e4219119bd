package com.melverio;

import android.app.Application;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * Routes errors that no subscriber takes to the log, and holds what the players share: the HTTP
 * and general data-source factories and the renderers.
 */
public class ShowTvApp extends Application {

    private HttpDataSource.Factory httpDataSourceFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        // Errors that no subscriber takes (one that comes after its screen dropped the load) go to
        // the log instead of ending the app.
        RxJavaPlugins.setErrorHandler(error -> Log.e("ShowTvApp", "Unhandled error", error));
    }

    public HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(getString(R.string.app_agent));
        }
        return httpDataSourceFactory;
    }

    /**
     * Reads http(s) through the HTTP factory and local files, assets and content URIs directly.
     */
    public DataSource.Factory getDataSourceFactory() {
        return new DefaultDataSource.Factory(this, getHttpDataSourceFactory());
    }

    public RenderersFactory buildRenderersFactory() {
        return new DefaultRenderersFactory(this);
    }
}
