/*
 * Shows a compact summary of one series inside a host screen. The host calls setSeries with an id,
 * and the result fills the poster, text fields and favourite icon, while the cover url goes back
 * to the host through OnSeriesLoadedListener. The play button opens SeriesDetailActivity for the
 * loaded series, and the favourite button toggles the stored flag. Each new setSeries replaces the
 * pending load, and onStop disposes it.
 */
package com.melverio.series;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melverio.R;
import com.melverio.data.observable.SeriesViewModel;
import com.melverio.model.Category;
import com.melverio.model.Series;
import com.melverio.model.Tag;
import com.melverio.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;

public class SeriesDetailFragment extends Fragment  {

    private final String TAG = "showtv";

    private SeriesViewModel viewModel;

    private ImageView image;
    private TextView title;
    private TextView rating;
    private TextView categoryList;
    private TextView tagList;
    private TextView contentRating;
    private TextView description;
    private AppCompatImageButton favoriteButton;
    private Button playButton;

    private Series series;

    private int selectedSeasonPosition;
    private int selectedEpisodePosition;

    private Disposable seriesDisposable;

    /**
     * The host receives each loaded series' cover url through this and decides how to show it.
     */
    OnSeriesLoadedListener onSeriesLoadedListener;

    /**
     * The listener and the view model are fixed here, before any view exists.
     */
    public SeriesDetailFragment(OnSeriesLoadedListener listener, Context context) {
        onSeriesLoadedListener = listener;
        viewModel = new SeriesViewModel(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Public entry point; the host passes the id as a String, and the private setSeries(Series)
     * overload handles the result.
     */
    public void setSeries(String seriesId) {
        // A newer featured series replaces one still loading, so a late answer can't show over it
        if (seriesDisposable != null) seriesDisposable.dispose();
        seriesDisposable = viewModel.getSeries(seriesId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeries, this::handleSeriesError);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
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
        playButton = view.findViewById(R.id.button_play);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favorite(v);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full detail screen once a series has loaded, sending the id as a
                // String under the key that screen reads.
                if (series == null) return;
                Intent seriesDetailIntent = new Intent(getActivity(), SeriesDetailActivity.class);
                seriesDetailIntent.putExtra("series_id", String.valueOf(series.getId()));
                startActivity(seriesDetailIntent);
            }
        });
    }

    @Override
    public void onStop() {
        // Disposes the pending load, so its result is not applied after the fragment stops.
        super.onStop();
        if (seriesDisposable != null) {
            seriesDisposable.dispose();
        }
    }

    /**
     * The images load only while attached to a context, but the text and the icon are set either
     * way. Each branch sets the icon because one fragment shows series after series, and otherwise
     * an earlier series' icon would remain.
     */
    private void setSeries(Series seriesResult) {
        RequestOptions errorOption = new RequestOptions().error(R.drawable.default_movie_image);
        series = seriesResult;
        if (getContext() != null) {
            Glide.with(getContext()).load(Util.formatSeriesImageUrl(getContext().getString(R.string.api_link), series.getId()))
                    .apply(errorOption).into(image);

            // Same cover address format as SeriesDetailActivity; Locale.ENGLISH keeps the id in
            // Western digits under Arabic.
            String coverUrl = String.format(Locale.ENGLISH, "%sseries/id/%d/cover", getContext().getString(R.string.api_link), series.getId());
            onSeriesLoadedListener.loadImage(coverUrl);
        }
        if (series != null) {
            title.setText(series.getTitle());
            description.setText(series.getDescription());
            rating.setText(series.getRating());
            contentRating.setText(series.getContentRating());
            categoryList.setText(formatCategoryString(series.getCategoryList()));
            tagList.setText(formatTagString(series.getTagList()));

            // Unseen series are stored with an empty heart, and a stored favourite copies its flag
            // onto this copy.
            Series storedSeries = viewModel.getSeries(series.getId());
            if (storedSeries == null) {
                viewModel.insert(series);
                favoriteButton.setImageResource(R.drawable.ic_fav);
            } else if (storedSeries.isFavorite()) {
                series.setIsFavorite(true);
                favoriteButton.setImageResource(R.drawable.ic_fav_filled);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_fav);
            }
        }
    }

    /**
     * Joins names with " | " and no trailing separator, using Arabic names for language "ar"; tags
     * A and B give "A | B".
     */
    public String formatTagString(List<Tag> tagList){
        StringBuilder result = new StringBuilder();

        for (int i=0; i < tagList.size() ; i++) {
            if (viewModel.getLanguage().equals("ar")) {
                result.append(tagList.get(i).getNameAr());
            } else {
                result.append(tagList.get(i).getName());
            }

            if (i == tagList.size() -1) break;

            result.append(" | ");
        }
        return result.toString();
    }

    /**
     * Same join as formatTagString, applied to category names.
     */
    public String formatCategoryString(List<Category> categories){
        StringBuilder result = new StringBuilder();

        for (int i=0; i < categories.size() ; i++) {
            if (viewModel.getLanguage().equals("ar")) {
                result.append(categories.get(i).getNameAr());
            } else {
                result.append(categories.get(i).getName());
            }
            if (i == categories.size() -1) break;
            result.append(" | ");
        }
        return result.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Changes the stored flag and the in-memory copy together and keeps the icon in step.
     */
    public void favorite(View v) {
        if (series == null) return;
        if (series.isFavorite()) {
            viewModel.unfavorite(series);
            series.setIsFavorite(false);
            favoriteButton.setImageResource(R.drawable.ic_fav);
        } else {
            viewModel.favorite(series);
            series.setIsFavorite(true);
            favoriteButton.setImageResource(R.drawable.ic_fav_filled);
        }
    }

    /**
     * Errors are ignored; the fields and series keep the previous result.
     */
    private void handleSeriesError(Throwable throwable) {
    }

    /**
     * Implemented by the host to receive the cover image url of each loaded series.
     */
    public interface OnSeriesLoadedListener {
        void loadImage(String imageUrl);
    }
}
