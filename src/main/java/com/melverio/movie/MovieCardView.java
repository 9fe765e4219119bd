/*
 * Renders a Movie inside a bindable card. After the superclass constructor runs, ButterKnife binds
 * the four views, and bind fills them with a poster that Glide fetches from the API plus the
 * movie's rating, title and content rating. getLayoutResource picks the layout from the card width
 * and the TV flag.
 */
package com.melverio.movie;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melverio.R;
import com.melverio.model.Movie;

public class MovieCardView extends BindableCardView<Movie> {

    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.rating)
    TextView rating;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.content_rating)
    TextView contentRating;

    public MovieCardView(Context context, int cardWidth, boolean isTv) {
        super(context, cardWidth, isTv);
        // Runs after super(...), so the annotated fields are bound only once the superclass
        // constructor has finished.
        ButterKnife.bind(this);
    }

    @Override
    protected void bind(Movie movie) {
        // A failed load shows the default movie image, and ALL keeps both the original and the
        // transformed image in the disk cache.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.default_movie_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // The poster URL comes from the api_link string and the movie id, so id 42 gives api_link
        // + "movie/id/42/image".
        String url = getContext().getString(R.string.api_link) + "movie/id/" + movie.getId() + "/image";
        Glide.with(getContext()).load(url).apply(options).into(image);

        // Card text
        rating.setText(movie.getRating());
        title.setText(movie.getTitle());
        contentRating.setText(movie.getContentRating());
    }

    public ImageView getPosterIv() {
        return image;
    }

    @Override
    protected int getLayoutResource(int cardWidth, boolean isTv) {
        // Only a TV screen with cardWidth 3 gets the TV layout; every other width, on TV or not,
        // uses card_movie.
        if(isTv && cardWidth == 3) {
            // Separate layout for tv screens
            return R.layout.card_movie_tv;
        }
        return R.layout.card_movie;
    }
}
