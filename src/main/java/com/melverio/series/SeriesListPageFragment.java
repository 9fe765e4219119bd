/*
 * A four-column grid of series cards for one page of the series browse screen, chosen by the id of
 * the header set through setHeaderItem before onCreate. Ids below RECENTLY_ADDED_PAGE get no
 * network load; instead, onResume fills the favourites and recently viewed pages from the view
 * model each time the page shows. RECENTLY_ADDED_PAGE loads getSeriesList(), and any higher id
 * loads the series of the category with that id, once, in onCreate. Every fill goes through
 * show(), which replaces the cards and tells the browse host through mainFragmentAdapter that data
 * is ready.
 */
package com.melverio.series;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melverio.R;
import com.melverio.data.observable.SeriesViewModel;
import com.melverio.model.Series;
import com.melverio.util.Util;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * One page of the series browse screen: one of SeriesGridFragment's fixed pages (favourites,
 * recently viewed, recently added), or the category whose id its header holds.
 */
public class SeriesListPageFragment extends VerticalGridFragment implements BrowseFragment.MainFragmentAdapterProvider {

    /**
     * The adapter the browse host reaches through getMainFragmentAdapter; its fragment host
     * receives notifyViewCreated and notifyDataReady.
     */
    private final SeriesGridFragment.PageFragmentAdapterImpl mainFragmentAdapter = new SeriesGridFragment.PageFragmentAdapterImpl(this);
    private HeaderItem headerItem;
    private SeriesViewModel viewModel;
    private Disposable disposable;

    public void setHeaderItem(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    @Override
    public BrowseFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(4);
        setGridPresenter(gridPresenter);
        setAdapter(new ArrayObjectAdapter(new SeriesCardPresenter()));
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> openSeries(getActivity(), (Series) item));

        // Created here so that onResume, which runs after onCreate, can read the stored pages.
        viewModel = new SeriesViewModel(getActivity());
        long page = headerItem.getId();
        // The stored pages, favourites and recently viewed, load in onResume
        if (page < SeriesGridFragment.RECENTLY_ADDED_PAGE) return;
        // For a category header with id 7 this calls getCategorySeriesList("7").
        Single<List<Series>> series = page == SeriesGridFragment.RECENTLY_ADDED_PAGE ? viewModel.getSeriesList() : viewModel.getCategorySeriesList(String.valueOf(page));
        // A failed load is dropped: the grid stays empty and notifyDataReady is not sent for this
        // page.
        disposable = series.observeOn(AndroidSchedulers.mainThread()).subscribe(this::show, throwable -> { });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The browse screen's entrance, headers and search orb included, waits for this
        mainFragmentAdapter.getFragmentHost().notifyViewCreated(mainFragmentAdapter);
    }

    /**
     * The favourites and recently viewed pages show what is stored each time they show, also on
     * coming back from a series' details.
     */
    @Override
    public void onResume() {
        super.onResume();
        long page = headerItem.getId();
        if (page == SeriesGridFragment.FAVORITES_PAGE) {
            show(viewModel.getAllFavoriteSeries());
        } else if (page == SeriesGridFragment.RECENTLY_VIEWED_PAGE) {
            show(viewModel.getSeriesViewed());
        }
    }

    private void show(List<Series> list) {
        // Clearing first matters for the stored pages, which call this on every resume and would
        // otherwise pile up duplicates.
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) getAdapter();
        adapter.clear();
        adapter.addAll(0, list);
        mainFragmentAdapter.getFragmentHost().notifyDataReady(mainFragmentAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays null for the stored pages, which subscribe to nothing.
        if (disposable != null) disposable.dispose();
    }

    /**
     * Shared with SeriesSearchFragment; the id travels as a string under "series_id".
     */
    static void openSeries(Context context, Series series) {
        Intent intent = new Intent(context, SeriesDetailActivity.class);
        intent.putExtra("series_id", String.valueOf(series.getId()));
        context.startActivity(intent);
    }

    /**
     * A card with the series' poster and its title, always shown.
     */
    static class SeriesCardPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView card = new ImageCardView(parent.getContext());
            card.setFocusable(true);
            // Every poster is drawn at 200 by 300.
            card.setMainImageDimensions(200, 300);
            card.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ImageCardView card = (ImageCardView) viewHolder.view;
            Series series = (Series) item;
            card.setTitleText(series.getTitle());
            // The poster URL comes from Util.formatSeriesImageUrl with the api_link string and the
            // series id; if the image fails to load, the default movie image shows instead.
            Glide.with(card.getContext())
                    .load(Util.formatSeriesImageUrl(card.getContext().getString(R.string.api_link), series.getId()))
                    .apply(new RequestOptions().error(R.drawable.default_movie_image))
                    .into(card.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
