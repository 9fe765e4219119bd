/*
 * Builds the leanback browse screen for series, a header list whose entries each open a page
 * fragment. onCreate subscribes to the view model's category list, sets up the title, colours and
 * search button, and attaches an empty row adapter. When categories arrive on the main thread,
 * three fixed page rows and one row per category are appended. The factory registered for PageRow
 * turns a selected row into a SeriesListPageFragment carrying that row's header. The subscription
 * is disposed in onStop.
 */
package com.melverio.series;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;

import com.melverio.R;
import com.melverio.data.observable.SeriesViewModel;
import com.melverio.model.Category;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class SeriesGridFragment extends BrowseFragment {

    /**
     * Header ids of the fixed pages, clear of the category ids that the category headers use.
     */
    static final long FAVORITES_PAGE = -3, RECENTLY_VIEWED_PAGE = -2, RECENTLY_ADDED_PAGE = -1;

    private final String TAG = "showtv";
    private ArrayObjectAdapter rowsAdapter;

    private List<Category> categoryList;
    private SeriesViewModel viewModel;
    private Disposable categoryDisposable;


    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        viewModel = new SeriesViewModel( getActivity() );
        // Results are posted to the main thread, so they arrive after onCreate returns, by which
        // point loadData has set rowsAdapter for setCategoryList to fill.
        categoryDisposable = viewModel.getSeriesCategoryList().observeOn( AndroidSchedulers.mainThread() ).subscribe( this::setCategoryList, this::handleCategoryError );

        setupUi();
        loadData();

        // Lets the browse fragment build the content pane for any PageRow header through
        // PageRowFragmentFactory.
        getMainFragmentRegistry().registerFragment( PageRow.class, new PageRowFragmentFactory() );
    }

    @Override
    public void onStop() {
        super.onStop();

        // The subscription is made only in onCreate, so no further category lists reach this
        // instance after it stops.
        categoryDisposable.dispose();
    }

    private void setupUi() {
        setHeadersState( HEADERS_ENABLED );
        setHeadersTransitionOnBackEnabled( true );
        setBrandColor( getResources().getColor( R.color.gray_dark_1 ) );
        setTitle( getString( R.string.series ) );
        setSearchAffordanceColor( getResources().getColor( R.color.colorAccent ) );

        setOnSearchClickedListener( ( view ) -> {
            Intent intent = new Intent( getActivity(), SeriesSearchActivity.class );
            startActivity( intent );
        } );

        // Paired with startEntranceTransition in loadData, which runs after this call.
        prepareEntranceTransition();
    }


    private void loadData() {

        ListRowPresenter lrp = new ListRowPresenter();

        // Starts empty; rows are added only by setCategoryList.
        rowsAdapter = new ArrayObjectAdapter( lrp );

        setAdapter( rowsAdapter );

        startEntranceTransition();
    }

    private void setCategoryList( List<Category> categories ) {

        this.categoryList = categories;

        HeaderItem headerItemFavorites = new HeaderItem( FAVORITES_PAGE, getString( R.string.favorites ) );
        HeaderItem headerItemRecentlyViewed = new HeaderItem( RECENTLY_VIEWED_PAGE, getString( R.string.recently_viewed ) );
        HeaderItem headerItemRecentlyAdded = new HeaderItem( RECENTLY_ADDED_PAGE, getString( R.string.recently_added ) );

        PageRow pageRowFavorites = new PageRow( headerItemFavorites );
        PageRow pageRowRecentlyViewed = new PageRow( headerItemRecentlyViewed );
        PageRow pageRowRecentlyAdded = new PageRow( headerItemRecentlyAdded );

        // Added in this order, so the headers read Recently Added, Recently Viewed, Favorites,
        // then the categories in list order.
        rowsAdapter.add( pageRowRecentlyAdded );
        rowsAdapter.add( pageRowRecentlyViewed );
        rowsAdapter.add( pageRowFavorites );


        for ( int i = 0; i < categoryList.size(); i++ ) {
            // getName is used only when the language is exactly "en"; any other value uses
            // getNameAr. An empty category list leaves just the three fixed pages.
            HeaderItem headerItemCategory = viewModel.getLanguage().equals( "en" ) ? new HeaderItem( categoryList.get( i ).getId(), categoryList.get( i ).getName() )
                    : new HeaderItem( categoryList.get( i ).getId(), categoryList.get( i ).getNameAr() );


            PageRow pageRow = new PageRow( headerItemCategory );
            rowsAdapter.add( pageRow );
        }
    }


    private void handleCategoryError( Throwable e ) {
        Toast.makeText( getActivity(), R.string.message_category_failure, Toast.LENGTH_SHORT ).show();

        // If logging the message throws, the throwable's toString is logged instead.
        try {
            Log.e( TAG, e.getMessage() );

        } catch ( Exception ex ) {
            Log.e( TAG, e.toString() );

        }
    }


    private static class PageRowFragmentFactory extends FragmentFactory {

        PageRowFragmentFactory() {
        }

        @Override
        public Fragment createFragment( Object row ) {
            SeriesListPageFragment seriesListPageFragment = new SeriesListPageFragment();
            // The row's header, with its fixed-page or category id, is what the page fragment gets
            // to decide its content.
            seriesListPageFragment.setHeaderItem( ( (Row) row ).getHeaderItem() );

            return seriesListPageFragment;
        }
    }


    public static class PageFragmentAdapterImpl extends MainFragmentAdapter<SeriesListPageFragment> {
        public PageFragmentAdapterImpl( SeriesListPageFragment fragment ) {
            super( fragment );
        }
    }
}
