/*
 * Binds a list of Video items to rows inflated from row_recommended_item. Each row loads its
 * poster with Glide from a URL built on the api_link string resource, shows the title, and passes
 * a click to the RecommendedClickListener with that row's Video. A Movie gets a movie image path;
 * any other Video gets the series path from Util.formatSeriesImageUrl.
 */
package com.melverio.video;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melverio.R;
import com.melverio.model.Movie;
import com.melverio.model.Video;
import com.melverio.util.Util;

import java.util.List;

/**
 * Poster and title of each movie or series; a click goes to the listener.
 */
public class RecommendedAdapter extends RecyclerView.Adapter<RecommendedAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
        }
    }

    private final RecommendedClickListener listener;
    private final List<Video> videoList;

    public RecommendedAdapter(RecommendedClickListener listener, List<? extends Video> videoList) {
        this.listener = listener;
        // The cast keeps a reference to the caller's list, not a copy; the adapter only reads it.
        this.videoList = (List<Video>) videoList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recommended_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Video video = videoList.get(position);
        String apiLink = holder.itemView.getContext().getString(R.string.api_link);
        // If api_link ends in a slash, a Movie with id 5 gives apiLink + "movie/id/5/image".
        String url = video instanceof Movie ? apiLink + "movie/id/" + video.getId() + "/image"
                : Util.formatSeriesImageUrl(apiLink, video.getId());
        // If the poster fails to load, Glide shows default_movie_image.
        Glide.with(holder.itemView.getContext()).load(url)
                .apply(new RequestOptions().error(R.drawable.default_movie_image)).into(holder.image);
        holder.title.setText(video.getTitle());
        // Each bind sets a new listener that captures this position's Video, so a recycled holder
        // never reports a stale item.
        holder.itemView.setOnClickListener(v -> listener.handleRecommendedClick(video));
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }
}
