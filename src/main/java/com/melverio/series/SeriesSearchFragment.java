package com.melverio.series;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.melverio.model.Series;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * The results of the latest series search in a grid; choosing one opens its details.
 */
public class SeriesSearchFragment extends VerticalGridSupportFragment {

    private final ArrayObjectAdapter adapter = new ArrayObjectAdapter(new SeriesListPageFragment.SeriesCardPresenter());
    private Disposable disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(5);
        setGridPresenter(gridPresenter);
        setAdapter(adapter);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) ->
                SeriesListPageFragment.openSeries(getActivity(), (Series) item));
    }

    /**
     * The grid's own view is a BrowseFrameLayout; it is wrapped so that the search screen finds it
     * among the children and hooks its focus search into it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout wrapper = new FrameLayout(inflater.getContext());
        wrapper.addView(super.onCreateView(inflater, wrapper, savedInstanceState));
        return wrapper;
    }

    /**
     * Shows what this search finds, in place of the last search's results.
     */
    public void setSeriesListSingle(Single<List<Series>> seriesListSingle) {
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = seriesListSingle.observeOn(AndroidSchedulers.mainThread())
                .subscribe(series -> {
                    adapter.clear();
                    adapter.addAll(0, series);
                }, throwable -> adapter.clear());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
