/*
 * Lists Main's shared category items in a vertical RecyclerView through a CategoryAdapter, themed
 * by the "UseDarkTheme" setting in "DB". The adapter is given Main's favorite and hidden-category
 * lists and a view to show when empty. A filter from the host only logs the text and redraws the
 * adapter; the text itself is not passed on.
 */
package com.garvimex.canlitv.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listing.CategoryAdapter;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Main;

public class CategoryFragment extends BaseTabFragment  {
    private CategoryAdapter categoryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.maintab_fragment_category, container, false);
        // Without an attached activity, the bare layout is returned and the adapter stays null.
        if(activity!=null) {
            SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);

            TextView emptyView = rootView.findViewById(R.id.categoryRecyclerEmpty);
            categoryAdapter = new CategoryAdapter(activity,Main.categoryItems,prefs.getBoolean("UseDarkTheme",false));
            categoryAdapter.setEmptyView(emptyView);
            categoryAdapter.setFavorites(Main.favoriteNos);
            categoryAdapter.setHiddenItems(Main.hiddenCategoryNos);

            RecyclerView recyclerView = rootView.findViewById(R.id.categoryRecyclerView);
            recyclerView.setAdapter(categoryAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        return rootView;
    }

    @Override
    public void applyFilter(String filter) {
        super.applyFilter(filter);
        Log.i("exportCategory",filter);
        // The adapter is null until onCreateView has run with an activity, and then the call is
        // skipped.
        if(categoryAdapter!=null){
            categoryAdapter.notifyDataSetChanged();
        }
    }
}
