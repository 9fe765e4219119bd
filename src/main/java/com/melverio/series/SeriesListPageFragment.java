package com.melverio.series;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
 * One page of the series browse screen: header 0 shows the favourites, 1 the recently viewed, 2
 * the recently added, any other the category with that id.
 */
public class SeriesListPageFragment extends VerticalGridFragment implements BrowseFragment.MainFragmentAdapterProvider {

    private final SeriesGridFragment.PageFragmentAdapterImpl mainFragmentAdapter = new SeriesGridFragment.PageFragmentAdapterImpl(this);
    private HeaderItem headerItem;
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
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new SeriesCardPresenter());
        setAdapter(adapter);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> openSeries(getActivity(), (Series) item));

        SeriesViewModel viewModel = new SeriesViewModel(getActivity());
        long page = headerItem.getId();
        Single<List<Series>> series;
        if (page == 0) {
            series = Single.just(viewModel.getAllFavoriteSeries());
        } else if (page == 1) {
            series = Single.just(viewModel.getSeriesViewed());
        } else if (page == 2) {
            series = viewModel.getSeriesList();
        } else {
            series = viewModel.getCategorySeriesList(String.valueOf(page));
        }
        disposable = series.observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
            adapter.addAll(0, list);
            mainFragmentAdapter.getFragmentHost().notifyDataReady(mainFragmentAdapter);
        }, throwable -> { });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposable.dispose();
    }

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
            card.setMainImageDimensions(200, 300);
            card.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ImageCardView card = (ImageCardView) viewHolder.view;
            Series series = (Series) item;
            card.setTitleText(series.getTitle());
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
