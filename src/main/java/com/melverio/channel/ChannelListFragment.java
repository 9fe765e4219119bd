/*
 * Shows the channels of one category in a RecyclerView and forwards row clicks and long clicks to
 * the host activity. Each onResume picks a source from the "category_id" argument (favorites, all
 * channels or one category) and subscribes to the matching ChannelViewModel stream on the main
 * thread. Results go to setChannelList, which stamps ids and creates or refreshes the adapter, and
 * onPause disposes the subscription. The view model is built in onCreate and the recycler in
 * onCreateView, so both exist before the first list arrives. scrollRecycler and smoothScrollTo let
 * the host move to a row and highlight it once a list is loaded.
 */
package com.melverio.channel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.melverio.R;
import com.melverio.data.observable.ChannelViewModel;
import com.melverio.model.Channel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class ChannelListFragment extends Fragment
        implements
        ChannelClickListener {

    private static final String TAG = "showtv";

    /**
     * Stays null until the first list arrives; getItemCount, smoothScrollTo and
     * clearPreviousPositions dereference it, so they need a loaded list.
     */
    private ChannelAdapter adapter;
    private RecyclerView channelRecycler;
    /**
     * The list last passed to setChannelList; scrollRecycler bounds-checks against it, so it needs
     * a prior load.
     */
    private ArrayList<Channel> channelList;
    private ChannelViewModel viewModel;
    /**
     * Subscription from the most recent load, replaced by each onResume and disposed in onPause.
     */
    private Disposable disposable;
    /**
     * The category of the current load; loadFavoriteList overwrites it with the favorites label.
     */
    private String categoryId;
    /**
     * Receives forwarded clicks; onAttach overwrites it with the activity, so a value set before
     * attach is lost.
     */
    private ChannelClickListener listener;

    /**
     * Kept empty so the framework can recreate the fragment through the public no-argument
     * constructor.
     */
    public ChannelListFragment(){

    }

    public ChannelAdapter getAdapter(){
        return adapter;
    }

    public RecyclerView getChannelRecycler(){
        return channelRecycler;
    }

    public ArrayList<Channel> getChannelList(){
        return channelList;
    }

    public void setChannelClickListener(ChannelClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes ChannelHomeActivity the only host that can attach; any other context
        // throws ClassCastException here.
        listener = (ChannelHomeActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        if (args != null) {
            // The default applies only when arguments exist but lack the key; with no arguments at
            // all, the else branch loads favorites instead.
            categoryId = args.getString("category_id", "Sport الرياضية");
            // Compared with localized string resources, so the caller must pass the same resource
            // text to select favorites or all; any other value is treated as a category id.
            if(categoryId.equals(getString(R.string.favorites))){
                loadFavoriteList();
            }
            else if(categoryId.equals(getString(R.string.all))){
                // Delivery is moved to the main thread because setChannelList touches the recycler
                // and adapter.
                disposable = viewModel.getChannelList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::setChannelList,
                                this::handleError
                        );
            }
            else{
                disposable = viewModel.getCategoryChannels(categoryId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::setChannelList,
                                this::handleError
                        );
            }

        }
        else{
            Log.i(TAG, "No args");
            loadFavoriteList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every branch of onResume assigns disposable, so it is set here; disposing keeps a late
        // result from reaching setChannelList after the fragment leaves the foreground.
        disposable.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onResume subscribes.
        viewModel = new ChannelViewModel(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_channel_list, container, false);
        channelRecycler = rootView.findViewById(R.id.recycler_channels);
        channelRecycler.addItemDecoration(new DividerItemDecoration(channelRecycler.getContext(), DividerItemDecoration.HORIZONTAL));
        return rootView;
    }

    @Override
    public void handleChannelClick(Channel channel, int position) {
        listener.handleChannelClick(channel, position);
    }

    @Override
    public void handleChannelLongClick(Channel channel) {
        listener.handleChannelLongClick(channel);
    }

    /**
     * With 10 channels, positions 0 to 9 proceed and -1 or 10 return early. Highlights are cleared
     * first, then the list scrolls and the row is highlighted 100 ms later, once layout has
     * produced its view.
     */
    public void scrollRecycler(int channelPos){

        if( channelPos < 0 || channelPos >= channelList.size()) {
            Log.i(TAG, "Returning without scrolling");
            return;
        }

        clearPreviousPositions();
        channelRecycler.scrollToPosition(channelPos);

        // If the row is still not laid out after the delay, selectChannel throws and the exception
        // is only logged.
        new Handler().postDelayed(() -> {
            try {
                selectChannel(channelPos);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }, 100);
    }

    // changing the text appearance of the currently selected channel to make it more visible
    private void selectChannel(int channelPos){
        // findViewByPosition returns a view only for rows currently laid out, so an off-screen
        // position fails here with a NullPointerException.
        TextView tv = channelRecycler.getLayoutManager()
                .findViewByPosition(channelPos)
                .findViewById(R.id.channel_name);
        tv.setTextAppearance(getActivity(), R.style.selectedCategoryStyle);
    }

    // clearing the list so that the previous selected channels are not highlighted
    private void clearPreviousPositions() {
        // Walks every adapter position, but only laid-out rows have views; the others throw and
        // are skipped, which is harmless because recycled rows are rebound.
        for(int i = 0; i < adapter.getItemCount(); i++){
            try {
                TextView tv = channelRecycler.getLayoutManager()
                        .findViewByPosition(i)
                        .findViewById(R.id.channel_name);
                tv.setTextAppearance(getActivity(), R.style.categoryStyle);
            }
            catch (Exception ex){
                // positions without a laid out view are skipped
            }
        }
    }

    /**
     * Each channel's id is set to the last path segment of its url, so a url ending in "/live/42"
     * yields "42". The passed list is changed in place and kept. The first call creates the
     * adapter with this fragment as its click listener; later calls swap the list and redraw every
     * row.
     */
    public void setChannelList(ArrayList<Channel> channelList){
        for(int i = 0; i < channelList.size(); i++) {
            channelList.get(i).setId(Uri.parse(channelList.get(i).getUrl()).getLastPathSegment());
        }

        this.channelList = channelList;

        if(adapter == null) {
            adapter = new ChannelAdapter(this, this.channelList, true);
            channelRecycler.setAdapter(adapter);
        }

        else{
            adapter.setChannelList(channelList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * String.valueOf turns a null message into the text "null", so Log gets a non-null string.
     */
    public void handleError(Throwable e){
        Log.i(TAG, "Failed to get channel list");
        Log.i(TAG, String.valueOf(e.getMessage()));
        Toast.makeText(getActivity(), R.string.message_channel_failure, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets categoryId to the favorites label so the state matches what is shown. Because the
     * view model wraps favorites in Single.just, the repository read has already run on this
     * thread before subscribe.
     */
    public void loadFavoriteList(){
        categoryId = getString(R.string.favorites);
        disposable = viewModel.getChannelFavoriteList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::setChannelList,
                        this::handleError
                );
    }

    public void smoothScrollTo(int position){
        // With 5 items, positions 0 to 4 scroll and anything else does nothing; getAdapter() must
        // already be non-null.
        if(getAdapter().getItemCount() > position && position >= 0){
            channelRecycler.smoothScrollToPosition(position);
            // The row itself takes focus where it is laid out already, else the list does
            RecyclerView.ViewHolder row = channelRecycler.findViewHolderForAdapterPosition(position);
            // findViewHolderForAdapterPosition returns null while the target row is still
            // off-screen during the smooth scroll.
            if (row != null) row.itemView.requestFocus(); else channelRecycler.requestFocus();
        }
    }

    /**
     * Delegates to the adapter, so it needs a list to have been delivered first.
     */
    public int getItemCount(){
        return adapter.getItemCount();
    }
}
