/*
 * Shows the movies from MovieViewModel.getMovieList() as cards in a five-column grid fragment that
 * fills the content area, and opens MovieDetailActivity for a chosen card. The list is observed on
 * the main thread and put into the adapter in one batch; a failure only shows a toast. The
 * subscription is kept so that onDestroy can cancel a load still running.
 */
package com.melverio.movie;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.melverio.R;
import com.melverio.data.observable.MovieViewModel;
import com.melverio.model.Movie;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Every movie as a card in a grid; choosing one opens its details.
 */
public class MovieGridActivity extends FragmentActivity {

    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridSupportFragment fragment = new VerticalGridSupportFragment();
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(5);
        fragment.setGridPresenter(gridPresenter);
        fragment.setTitle(getString(R.string.movies));
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new MovieCardPresenter());
        fragment.setAdapter(adapter);
        // Items are always Movie objects, since only the movie list enters the adapter; the id
        // goes as a string under "movie_id".
        fragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Intent intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("movie_id", String.valueOf(((Movie) item).getId()));
            startActivity(intent);
        });
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        disposable = new MovieViewModel(this).getMovieList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(movies -> adapter.addAll(0, movies),
                        throwable -> Toast.makeText(this, R.string.message_movie_failure, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposable.dispose();
    }

    static class MovieCardPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            // Width 3 and the TV flag go to the card's getLayoutResource, which BindableCardView's
            // constructor calls to pick the layout.
            return new ViewHolder(new MovieCardView(parent.getContext(), 3, true));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((MovieCardView) viewHolder.view).bind((Movie) item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
