/*
 * Shows favourite videos, movies and series alike, in a five-column grid, and opens the matching
 * detail screen when one is clicked. It loads nothing itself; the list comes from outside through
 * setItems.
 */
package com.melverio;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melverio.model.Movie;
import com.melverio.model.Video;
import com.melverio.movie.MovieDetailActivity;
import com.melverio.series.SeriesDetailActivity;
import com.melverio.video.RecommendedAdapter;
import com.melverio.video.RecommendedClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites tab: favourite movies and series in one grid.
 */
public class FavFragment extends Fragment implements RecommendedClickListener {

    /**
     * The adapter holds this same list, so setItems changes it in place and never replaces it.
     */
    private final List<Video> items = new ArrayList<>();
    private final RecommendedAdapter adapter = new RecommendedAdapter(this, items);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recycler = new RecyclerView(inflater.getContext());
        recycler.setLayoutManager(new GridLayoutManager(inflater.getContext(), 5));
        recycler.setAdapter(adapter);
        return recycler;
    }

    /**
     * May come before the view exists; the items show once it does.
     */
    public void setItems(List<Video> videos) {
        items.clear();
        items.addAll(videos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleRecommendedClick(Video video) {
        Intent intent;
        // Anything that is not a Movie goes to the series screen; the id is sent as a String
        // extra, e.g. 42 becomes "42".
        if (video instanceof Movie) {
            intent = new Intent(getActivity(), MovieDetailActivity.class).putExtra("movie_id", String.valueOf(video.getId()));
        } else {
            intent = new Intent(getActivity(), SeriesDetailActivity.class).putExtra("series_id", String.valueOf(video.getId()));
        }
        startActivity(intent);
    }
}
