/*
 * Shows Main's media items in a grid ordered by their place in Main.favoriteNos, with three
 * columns in portrait and six in landscape. The CardAdapter's favorite filter narrows the grid. An
 * ItemTouchHelper built on ChannelTouchCallback is attached only while the filter text is empty.
 * The last filter is kept in a field so that a recreated view applies it again. refreshData
 * repeats the same ordering and passes the result to the adapter.
 */
package com.garvimex.canlitv.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.listing.CardAdapter;
import app.listing.ChannelItem;
import app.listing.ChannelTouchCallback;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Main;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteFragment extends BaseTabFragment {
    private CardAdapter favoriteAdapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    /**
     * The last filter text; empty means unfiltered, and drag handling is attached only in that
     * state.
     */
    private String filter = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.maintab_fragment_favorite, container, false);
        if(activity!=null) {
            int columns = 3;
            SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columns = 6;
            }

            TextView emptyView = rootView.findViewById(R.id.favoriteRecyclerEmpty);

            // Only the list is new: the ChannelItem objects are shared with Main.mediaItems, so
            // setPosition changes those items as well.
            ArrayList<ChannelItem> favorites = new ArrayList<>(Main.mediaItems);
            for (int i = 0; i < favorites.size(); i++) {
                int position = Main.favoriteNos.indexOf(favorites.get(i).getCode());
                if(position < 0) {
                    // Items not in favoriteNos get 1000000, so they sort after every favorite.
                    // Example: with favoriteNos [7, 3], code 7 gets 0, code 3 gets 1, and all
                    // others get 1000000, so the order is 7, 3, then the rest.
                    position = 1000000;
                }
                favorites.get(i).setPosition(position);
            }
            // Collections.sort is stable, so the non-favorites keep their order from
            // Main.mediaItems.
            Collections.sort(favorites, (a1, a2) -> {
                return Integer.compare(a1.getPosition(), a2.getPosition());
            });

            favoriteAdapter = new CardAdapter(activity,favorites,useDarkTheme);
            favoriteAdapter.setListener((channelItem) -> ((Main)activity).showMedia(channelItem));
            favoriteAdapter.setEmptyView(emptyView);
            favoriteAdapter.setFavorites(Main.favoriteNos);
            // Applies the stored filter again, so a recreated view shows the same subset as
            // before.
            favoriteAdapter.getFavoriteFilter().filter(filter);

            ChannelTouchCallback cb = new ChannelTouchCallback(favoriteAdapter);
            touchHelper = new ItemTouchHelper(cb);

            recyclerView = rootView.findViewById(R.id.favoriteRecyclerView);
            recyclerView.setAdapter(favoriteAdapter);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),columns));
            // Drag handling is attached only when no filter is active.
            if(filter.equals("")){
                touchHelper.attachToRecyclerView(recyclerView);
            }
        }
        return rootView;
    }

    @Override
    public void applyFilter(String filter) {
        super.applyFilter(filter);
        Log.i("exportFavorite",filter);
        this.filter = filter;
        if(favoriteAdapter!=null) {
            // Skipped before onCreateView has built the adapter; the text is still stored for
            // later.
            favoriteAdapter.getFavoriteFilter().filter(filter);
        }
        if(touchHelper != null){
            if(filter.equals("")){
                touchHelper.attachToRecyclerView(recyclerView);
            }else{
                // Attaching to null detaches the helper, which turns off touch gestures while a
                // filter is active.
                touchHelper.attachToRecyclerView(null);
            }
        }
    }

    /**
     * Does nothing until the adapter exists. Otherwise it builds the same favorite-first ordering
     * as onCreateView from the current Main lists and hands it to setAllItems.
     */
    public void refreshData(){
        super.refreshData();

        if(favoriteAdapter!=null) {
            ArrayList<ChannelItem> newFavorites = new ArrayList<>(Main.mediaItems);
            for (int i = 0; i < newFavorites.size(); i++) {
                int position = Main.favoriteNos.indexOf(newFavorites.get(i).getCode());
                if(position < 0) {
                    position = 1000000;
                }
                newFavorites.get(i).setPosition(position);
            }
            Collections.sort(newFavorites, (a1, a2) -> {
                return Integer.compare(a1.getPosition(), a2.getPosition());
            });
            favoriteAdapter.setAllItems(newFavorites);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int columns = 3;
        int orientation = getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 6;
        }
        // Replaces the layout manager so the column count follows the new orientation, using the
        // same 3-or-6 rule as onCreateView.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),columns));
    }
}
