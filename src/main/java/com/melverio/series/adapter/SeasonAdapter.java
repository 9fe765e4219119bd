package com.melverio.series.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melverio.R;
import com.melverio.model.Season;

import java.util.List;

/**
 * Shows one "Season N" label per season, with a marker on the selected one.
 */
public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.ViewHolder> {

    private final String TAG = "showtv";
    private SeasonClickListener listener;
    private List<Season> seasonList;
    private Context context;

    public SeasonAdapter( List<Season> seasonList ) {
        this.seasonList = seasonList;
    }

    public SeasonAdapter( SeasonClickListener listener, List<Season> seasonList ) {
        this.listener = listener;
        this.seasonList = seasonList;
    }

    /**
     * Provide a reference to the views for each data item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView seasonNumber;
        public View isSelectedView;

        public ViewHolder( View v ) {
            super( v );
            seasonNumber = v.findViewById( R.id.season_number );
            isSelectedView = v.findViewById( R.id.is_selected_view );
        }

        public void bindView( boolean isSelected ) {

            // INVISIBLE keeps the marker's space, so labels do not shift when the selection
            // changes.
            if ( isSelected )
                isSelectedView.setVisibility( View.VISIBLE );
            else
                isSelectedView.setVisibility( View.INVISIBLE );
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // Create a new view.
        context = parent.getContext();
        // The context is kept for onBindViewHolder, which needs it to read the season string.
        View v = LayoutInflater.from( context ).inflate( R.layout.row_season_item, parent, false );

        return new ViewHolder( v );
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder( ViewHolder holder, final int position ) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element

        Season season = seasonList.get( position );
        // With a season string of "Season" and number 2, this gives "Season 2".
        holder.seasonNumber.setText( String.format( "%s %s", context.getString( R.string.season ), season.getNumber() ) );
        holder.bindView( season.isSelected() );

        // The listener, where one was given, is told first; handleSelectedSeason then moves the
        // marker and rebinds every row.
        holder.seasonNumber.setOnClickListener( v -> {

            if ( listener != null ) listener.handleSeasonClick( season, position );
            handleSelectedSeason( position );
        } );
    }


    /**
     * Afterwards exactly one season is selected, the one at position.
     */
    private void handleSelectedSeason( int position ) {

        for ( Season season : seasonList ) {
            season.setSelected( false );
        }

        seasonList.get( position ).setSelected( true );
        this.notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return seasonList.size();
    }
}
