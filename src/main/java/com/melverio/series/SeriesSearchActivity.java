/*
 * Hosts the series search screen, with a title field, a description field and a tag spinner, each
 * of which hands SeriesSearchFragment a new search Single from SeriesViewModel. Typing in one text
 * field clears the other, so only one text query is active at a time, and picking any spinner
 * entry but the placeholder starts a tag search. Tags load asynchronously and fill the spinner
 * when they arrive on the main thread. Because the fragment's view is not ready during onCreate,
 * focus handling is hooked in later by retrying every 250 ms, so that pressing up from the results
 * moves focus to the title field.
 */
package com.melverio.series;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.BrowseFrameLayout;

import com.melverio.R;
import com.melverio.data.observable.SeriesViewModel;
import com.melverio.model.Series;
import com.melverio.model.Tag;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SeriesSearchActivity extends FragmentActivity {


    private final String TAG = "showtv";

    private SeriesViewModel viewModel;
    private SeriesSearchFragment fragment;
    private EditText searchTitle;
    private EditText searchDescription;
    private Spinner spinner;

    /**
     * Caps the retries made while the fragment view exists but holds no BrowseFrameLayout yet;
     * hookIntoFocusTries counts them.
     */
    private final int maxHookIntoFocusTries = 5;
    private int hookIntoFocusTries = 0;


    private Single<List<Series>> seriesListSingle;
    private List<Series> seriesList;
    private Disposable seriesDisposable;
    private Disposable tagDisposable;


    @Override
    public void onStop() {
        super.onStop();

        // Ends the subscriptions so their results are no longer delivered after the activity
        // stops.
        if ( seriesDisposable != null )
            seriesDisposable.dispose();

        if ( tagDisposable != null )
            tagDisposable.dispose();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_series_search );

        searchTitle = findViewById( R.id.search_title );
        searchDescription = findViewById( R.id.search_description );
        spinner = findViewById( R.id.spinner_tags );

        viewModel = new SeriesViewModel( this );
        fragment = new SeriesSearchFragment();
        // The replace transaction is committed asynchronously, so the fragment's view may not
        // exist yet when initFocusManagement runs below.
        showFragment( fragment );

        // Delivered on the main thread because setTagList builds and attaches the spinner adapter.
        tagDisposable = viewModel.getTagList().observeOn( AndroidSchedulers.mainThread() ).subscribe( this::setTagList, this::handleTagError );


        initFocusManagement();

        searchTitle.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
                // Clearing the other field fires that field's watcher with empty text; this check
                // makes it return without starting a search or clearing this field in turn.
                if ( charSequence.toString().equals( "" ) ) {
                    return;
                }

                // Clears the other search field
                clearSearchField( searchDescription );

                // Each change hands the fragment a new Single for the whole current text, e.g.
                // typing "abc" sends searches for "a", "ab" and "abc".
                fragment.setSeriesListSingle( viewModel.searchSeriesByTitle( charSequence.toString() ) );
            }

            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void afterTextChanged( Editable editable ) {

            }
        } );

        searchDescription.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

                // Same guard as the title watcher: empty text, including the empty text that
                // clearSearchField produces, starts no search.
                if ( charSequence.toString().equals( "" ) ) {
                    return;
                }

                // Clears the other search field
                clearSearchField( searchTitle );

                fragment.setSeriesListSingle( viewModel.searchSeriesByDescription( charSequence.toString() ) );
            }

            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void afterTextChanged( Editable editable ) {

            }
        } );
    }

    private void setTagList( List<Tag> tags ) {

        List<String> tagsString = new ArrayList<>();

        // The placeholder takes position 0, so the spinner's initial selection names no tag.
        tagsString.add( getString( R.string.select_tag ) );

        tagsString.addAll( convertTagListToStringList( tags ) );

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>( this, R.layout.spinner_tag_item, tagsString );
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l ) {

                String seletedTag = (String) adapterView.getItemAtPosition( i );

                // Matching is by text, so a tag whose display name equals the placeholder string
                // is also skipped.
                if ( seletedTag.equals( getString( R.string.select_tag ) ) ) {
                    return;
                }

                fragment.setSeriesListSingle( viewModel.searchSeriesByTag( seletedTag ) );
            }

            @Override
            public void onNothingSelected( AdapterView<?> adapterView ) {

            }
        };

        arrayAdapter.setDropDownViewResource( R.layout.spinner_dropdown_tag_item );
        spinner.setPromptId( R.string.tags );
        spinner.setAdapter( arrayAdapter );

        // Set after the adapter; the spinner then reports its initial selection at position 0,
        // which the placeholder check turns into a no-op.
        spinner.setOnItemSelectedListener( onItemSelectedListener );
    }

    private void handleTagError( Throwable throwable ) {
        Toast.makeText( this, R.string.message_tags_failure, Toast.LENGTH_SHORT ).show();
    }


    /**
     * Keeps the tag order; the language "ar" selects getNameAr and any other value getName. These
     * display strings are what searchSeriesByTag later receives, and an empty tag list gives an
     * empty result.
     */
    public List<String> convertTagListToStringList( List<Tag> tags ) {

        List<String> seriesTags = new ArrayList<>();

        for ( int i = 0; i < tags.size(); i++ ) {
            if ( viewModel.getLanguage().equals( "ar" ) )
                seriesTags.add( tags.get( i ).getNameAr() );

            else
                seriesTags.add( tags.get( i ).getName() );
        }

        return seriesTags;
    }

    private class CustomOnFocusSearchListener implements BrowseFrameLayout.OnFocusSearchListener {

        /**
         * Only FOCUS_UP is redirected, to the title field; returning null for other directions
         * leaves the choice to BrowseFrameLayout's normal focus search.
         */
        @Override
        public View onFocusSearch( View focused, int direction ) {

            View result = null;

            switch ( direction ) {
                case View.FOCUS_UP: {
                    result = searchTitle;
                    break;
                }
                default: {
                    // By default, let the framework decide which view will gain focus
                }
            }

            return result;
        }
    }


    /**
     * Called from onCreate and then again from retries posted to the main thread.
     */
    private void initFocusManagement() {

        View fragmentView = fragment.getView();
        final Handler handler = new Handler();

        // If fragment view is null, post delay 250ms and then try to hook again
        if ( null == fragmentView ) {
            // A null view schedules another attempt without using up a try; the instanceof check
            // below is false for null, so only this one retry is posted.
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    initFocusManagement();
                }
            }, 250 );
        }
        if ( fragmentView instanceof ViewGroup ) {
            // Retry a limited number of times until a BrowseFrameLayout can be hooked
            if ( hookIntoFocusSearch( (ViewGroup) fragmentView ) ) {
                Timber.d( "Successfully fixed focus" );
            } else if ( hookIntoFocusTries < maxHookIntoFocusTries ) {
                ++hookIntoFocusTries;
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        initFocusManagement();
                    }
                }, 250 );
            }
        }
    }


    /**
     * Searches the child views depth first; the first BrowseFrameLayout found gets the listener
     * and the search stops with true. A tree with none returns false.
     */
    private boolean hookIntoFocusSearch( ViewGroup parent ) {
        boolean hooked = false;
        for ( int index = 0; index < parent.getChildCount(); ++index ) {
            View child = parent.getChildAt( index );
            if ( child instanceof BrowseFrameLayout ) {
                BrowseFrameLayout browseFrameLayout = (BrowseFrameLayout) child;
                browseFrameLayout.setOnFocusSearchListener( new CustomOnFocusSearchListener() );
                hooked = true;
                break;
            } else if ( ( child instanceof ViewGroup ) &&
                    ( hookIntoFocusSearch( ( (ViewGroup) child ) ) ) ) {
                hooked = true;
                break;
            }
        }
        return hooked;
    }


    private void showFragment( Fragment fragment ) {
        getSupportFragmentManager().beginTransaction().replace( R.id.vertical_grid_fragment, fragment, "fragment_movie_search" ).commit();
    }

    private void clearSearchField( EditText view ) {
        view.getText().clear();
    }
}
