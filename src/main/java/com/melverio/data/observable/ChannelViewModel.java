/*
 * Passes channel requests through to AppRepository. Lookup and list calls return the repository's
 * Single with subscribeOn(Schedulers.io()), so the work runs on the IO pool and callers choose the
 * delivery thread, as ChannelListFragment does with the main thread. Favorite writes run
 * synchronously on the caller's thread.
 */
package com.melverio.data.observable;

import android.content.Context;
import android.util.Log;

import com.melverio.AppRepository;
import com.melverio.model.Channel;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ChannelViewModel {
    private AppRepository repo;
    private final String TAG = "showtv";

    /**
     * Takes the instance from AppRepository.getInstance; the other constructor accepts any
     * repository directly.
     */
    public ChannelViewModel(Context context){
        repo = AppRepository.getInstance(context);
    }

    public ChannelViewModel(AppRepository repository){
        repo = repository;
    }

    public Single<List<String>> getCategoryList(){
        return repo.getChannelCategoryList()
                .subscribeOn(Schedulers.io());
    }

    public Single<Channel> getChannel(String id){
        return repo.getChannel(id)
                .subscribeOn(Schedulers.io());
    }

    public Single<ArrayList<Channel>> getChannelList(){
        return repo.getChannelList()
                .subscribeOn(Schedulers.io());
    }

    public Single<ArrayList<Channel>> getCategoryChannels(String categoryId){
        return repo.getCategoryChannels(categoryId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Single.just evaluates repo.getChannelFavoriteList() right here on the calling thread, not at
     * subscribe time and not on IO; every subscriber then receives that same snapshot.
     */
    public Single<ArrayList<Channel>> getChannelFavoriteList(){
        return Single.just(repo.getChannelFavoriteList());
    }

    /**
     * A failing insert is caught and logged, so callers never learn that it failed.
     */
    public void insertChannelFavorite(Channel item){
        try {
            repo.insertChannelFavorite(item);
        }
        catch(Exception ex){
            Log.e(TAG, ex.getMessage());
        }
    }

    public void unfavoriteChannel(Channel channel){
        // Unlike insertChannelFavorite, exceptions from this call reach the caller.
        repo.unfavoriteChannel(channel);
    }

}
