/*
 * Shows all of Main's media items in a grid of CardAdapter cards, with three columns in portrait
 * and six in landscape, themed by "UseDarkTheme". Tapping a card calls Main.showMedia. Search text
 * from the host is run through the adapter's search filter. The text is kept in a field so that a
 * recreated view applies it again. refreshData only resets the empty-state view.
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
import androidx.recyclerview.widget.RecyclerView;

import app.listing.CardAdapter;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Main;

public class MediaFragment extends BaseTabFragment  {
    private CardAdapter mediaAdapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * The last search text; empty means no filtering.
     */
    private String filter = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.maintab_fragment_media, container, false);
        if(activity!=null) {
            SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);

            int columns = 3;
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columns = 6;
            }

            emptyView = rootView.findViewById(R.id.mediaRecyclerEmpty);
            mediaAdapter = new CardAdapter(activity, Main.mediaItems,prefs.getBoolean("UseDarkTheme",false));
            // The cast requires the host activity to be Main.
            mediaAdapter.setListener((channelItem) -> {
                ((Main)activity).showMedia(channelItem);
            });
            mediaAdapter.setEmptyView(emptyView);
            mediaAdapter.setFavorites(Main.favoriteNos);
            // Applies the stored search text again after the view is recreated.
            mediaAdapter.getSearchFilter().filter(filter);
            recyclerView = rootView.findViewById(R.id.mediaRecyclerView);
            recyclerView.setAdapter(mediaAdapter);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),columns));
        }
        return rootView;
    }

    @Override
    public void applyFilter(String filter) {
        super.applyFilter(filter);
        Log.i("exportMedia",filter);
        this.filter = filter;
        if(mediaAdapter!=null) {
            // Skipped before the adapter exists; the stored text is applied when onCreateView
            // runs.
            mediaAdapter.getSearchFilter().filter(filter);
        }
    }

    public void refreshData(){
        super.refreshData();
        // emptyView is null before onCreateView; otherwise it is hidden and its text is reset to
        // the default empty message.
        if(emptyView!=null) {
            emptyView.setVisibility(View.GONE);
            emptyView.setText(R.string.main_MediaRecyclerEmpty);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int columns = 3;
        int orientation = getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 6;
        }
        // Rebuilds the grid with 3 or 6 columns for the new orientation, using the same rule as
        // onCreateView.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),columns));
    }
}
