/*
 * Shows one movie fetched by id and lets the user mark it as favourite or open MovieDetailActivity
 * for it. The host calls setMovie(String), and the answer, observed on the main thread, goes to
 * the private setMovie(Movie). That method fills the views, hands the cover URL to
 * OnMovieLoadedListener and pairs the movie with its local database copy. It writes into views
 * found in onViewCreated, so the id is meant to be set once the view exists.
 */
package com.melverio.movie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melverio.R;
import com.melverio.data.observable.MovieViewModel;
import com.melverio.model.Movie;
import com.melverio.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Summary panel for one movie, the twin of SeriesDetailFragment. The host supplies the movie id
 * through setMovie(String) and receives the cover URL to draw.
 */
public class MovieDetailFragment extends Fragment {

    private final MovieViewModel viewModel;
    private final OnMovieLoadedListener onMovieLoadedListener;

    private ImageView image;
    private TextView title;
    private TextView rating;
    private TextView categoryList;
    private TextView tagList;
    private TextView contentRating;
    private TextView description;
    private AppCompatImageButton favoriteButton;

    /**
     * Null until the first load ends; after that, the stored database copy when one exists,
     * otherwise the fetched movie.
     */
    private Movie movie;
    private Disposable movieDisposable;

    public MovieDetailFragment(OnMovieLoadedListener listener, Context context) {
        onMovieLoadedListener = listener;
        viewModel = new MovieViewModel(context);
    }

    public void setMovie(String movieId) {
        // A newer featured movie replaces one still loading, so a late answer can't show over it
        if (movieDisposable != null) movieDisposable.dispose();
        // Errors are dropped, so a failed load leaves the panel as it was.
        movieDisposable = viewModel.getMovie(movieId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMovie, throwable -> { });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_series_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        image = view.findViewById(R.id.image);
        title = view.findViewById(R.id.title);
        rating = view.findViewById(R.id.rating);
        categoryList = view.findViewById(R.id.category);
        tagList = view.findViewById(R.id.tags);
        contentRating = view.findViewById(R.id.content_rating);
        description = view.findViewById(R.id.description);
        description.setMovementMethod(new ScrollingMovementMethod());
        favoriteButton = view.findViewById(R.id.button_favorite);
        favoriteButton.setOnClickListener(v -> favorite());
        view.findViewById(R.id.button_play).setOnClickListener(v -> {
            // Ignored until a movie has loaded; the id goes as a string under "movie_id", the same
            // way MovieGridActivity sends it.
            if (movie == null) return;
            Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
            intent.putExtra("movie_id", String.valueOf(movie.getId()));
            startActivity(intent);
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (movieDisposable != null) {
            movieDisposable.dispose();
        }
    }

    /**
     * Shows the movie and its stored favourite state; a movie not stored yet is stored.
     */
    private void setMovie(Movie movieResult) {
        movie = movieResult;
        // Without a context the movie is still kept for the buttons, but nothing is drawn.
        if (getContext() == null) return;
        String apiLink = getContext().getString(R.string.api_link);
        // For id 42 the poster is api_link + "movie/id/42/image" and the cover handed to the host
        // is api_link + "movie/id/42/cover".
        Glide.with(getContext()).load(apiLink + "movie/id/" + movie.getId() + "/image")
                .apply(new RequestOptions().error(R.drawable.default_movie_image)).into(image);
        onMovieLoadedListener.loadImage(apiLink + "movie/id/" + movie.getId() + "/cover");

        // The stored language sets the flag passed to Util.joinNames for the category and tag
        // names.
        boolean arabic = viewModel.getLanguage().equals("ar");
        title.setText(movie.getTitle());
        description.setText(movie.getDescription());
        rating.setText(movie.getRating());
        contentRating.setText(movie.getContentRating());
        categoryList.setText(Util.joinNames(movie.getCategoryList(), arabic));
        tagList.setText(Util.joinNames(movie.getTags(), arabic));

        // The texts come from the fetched movie, but the favourite state comes from the stored
        // copy when one exists; a movie not seen before is inserted as fetched.
        Movie storedMovie = viewModel.getMovieFromDatabase(movie.getId());
        if (storedMovie == null) {
            viewModel.insertMovie(movie);
        } else {
            movie = storedMovie;
        }
        favoriteButton.setImageResource(movie.isFavorite() ? R.drawable.ic_fav_filled : R.drawable.ic_fav);
    }

    private void favorite() {
        if (movie == null) return;
        // Toggles through the view model, then reads the state back from the movie for the icon
        // instead of assuming it flipped.
        if (movie.isFavorite()) {
            viewModel.unfavoriteMovie(movie);
        } else {
            viewModel.favoriteMovie(movie);
        }
        favoriteButton.setImageResource(movie.isFavorite() ? R.drawable.ic_fav_filled : R.drawable.ic_fav);
    }

    public interface OnMovieLoadedListener {
        void loadImage(String url);
    }
}
