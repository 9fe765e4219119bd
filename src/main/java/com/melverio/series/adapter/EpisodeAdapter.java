/*
 * Shows a season's episodes as a RecyclerView list, each row labelled by its 1-based position with
 * a bar for how much of it was watched. Clicking a row makes that episode the only selected one,
 * rebinds every row so the selected row takes focus, and then tells the EpisodeClickListener.
 * Watch progress comes from the saved episode that SeriesViewModel returns for the row's id.
 */
package com.melverio.series.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melverio.R;
import com.melverio.data.observable.SeriesViewModel;
import com.melverio.model.Episode;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    /**
     * Provide a reference to the views for each data item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView episodeTitle;
        public View mainView;
        public ProgressBar pbWatchedDuration;

        public ViewHolder( View v ) {
            super( v );
            mainView = v;
            episodeTitle = v.findViewById( R.id.episode_title );
            pbWatchedDuration = v.findViewById( R.id.pb_watched_duration );
        }
    }

    private EpisodeClickListener listener;
    private List<Episode> episodeList;
    private SeriesViewModel viewModel;

    public EpisodeAdapter( EpisodeClickListener listener, List<Episode> episodeList, SeriesViewModel viewModel ) {
        this.listener = listener;
        this.episodeList = episodeList;
        this.viewModel = viewModel;
    }

    public void setEpisodeList( List<Episode> episodeList ) {
        // Only swaps the list reference; the rows change once the adapter is notified.
        this.episodeList = episodeList;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // Create a new view.
        View v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.row_episode_item, parent, false );

        return new ViewHolder( v );
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder( ViewHolder holder, final int position ) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        final Episode episode = episodeList.get( position );
        // Looked up on every bind, so the bar reflects the saved state at the time the row is
        // bound.
        Episode watchedEpisode = viewModel.getEpisode( episode.getId() );

        // The label is the position, not a field of the episode: the first row shows "1".
        holder.episodeTitle.setText( String.valueOf( position + 1 ) );

        holder.mainView.setOnClickListener( view -> {
            // Clears every flag before setting this one, so at most one episode is selected;
            // notifyDataSetChanged then rebinds all rows, and the bind step gives the selected row
            // focus.
            for ( Episode e : episodeList ) {
                e.setSelected( false );
            }

            episode.setSelected( true );
            notifyDataSetChanged();

            listener.handleEpisodeClick( episode, position );
        } );

        if ( episode.isSelected() ) {
            holder.mainView.requestFocus();

        }

        if ( watchedEpisode != null ) {

            // A zero total would divide by zero, and a saved episode with a different id belongs
            // to another row; both show no progress.
            if ( watchedEpisode.getTotalDuration().longValue() == 0 || watchedEpisode.getId() != episode.getId() ) {
                holder.pbWatchedDuration.setProgress( 0 );
            } else {
                // Computed in double and truncated, e.g. 450 viewed of 1800 gives 0.25 × 100 = 25.
                int progress = (int) ( ( (double) watchedEpisode.getDurationViewed() / watchedEpisode.getTotalDuration() ) * 100 );
                holder.pbWatchedDuration.setProgress( progress );
            }

        } else {
            holder.pbWatchedDuration.setProgress( 0 );
        }
    }

    @Override
    public int getItemCount() {
        return episodeList.size();
    }


    public ArrayList<Episode> getItems() {
        // A copy, so callers can change the list without changing the adapter's; the episode
        // objects themselves are shared.
        return new ArrayList<>( episodeList );
    }
}
