/*
 * Parses the JSON array in Main.scheduleData into ProgramItems and lists them in a ListView
 * through a ProgramAdapter, passing on the compact flag given to the constructor. Each array
 * element must have the string fields name, img, prog_name, prog_time and prog_dur. Any parse
 * failure is printed and caught. Tapping a row stores its row index on the item and hands the item
 * to Main.showSchedule.
 */
package com.garvimex.canlitv.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Main;

import app.listing.ProgramAdapter;
import app.listing.ProgramItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NowFragment extends BaseTabFragment {
    private List<ProgramItem> nowItems = new ArrayList<ProgramItem>();
    private boolean compact;

    /**
     * compact is only passed on to the ProgramAdapter.
     */
    public NowFragment(boolean compact){
        this.compact = compact;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.maintab_fragment_now, container, false);
        if(activity!=null) {

            ProgramAdapter adapterNow = new ProgramAdapter(activity, nowItems, compact);
            ListView mainListViewNow = rootView.findViewById(R.id.nowList);
            mainListViewNow.setAdapter(adapterNow);
            mainListViewNow.setOnItemClickListener((parent, view, position, id) -> {
                ProgramItem item = nowItems.get(position);
                item.setPosition(position);
                ((Main)activity).showSchedule(item);
            });
            try {
                // The values "" and "error" mean no schedule is available, and the list is then
                // left as it was.
                if(!Main.scheduleData.equals("")&&!Main.scheduleData.equals("error")){
                    JSONArray programArray = new JSONArray(Main.scheduleData);
                    // The list is cleared only after the top-level array parses. An element
                    // missing a field throws mid-loop, which leaves the items added so far and
                    // skips notifyDataSetChanged.
                    nowItems.clear();
                    for(int i = 0; i < programArray.length(); i++) {
                        JSONObject programObject = programArray.getJSONObject(i);
                        nowItems.add(new ProgramItem(programObject.getString("name"), programObject.getString("img"), programObject.getString("prog_name"), programObject.getString("prog_time"),programObject.getString("prog_dur")));
                    }
                    adapterNow.notifyDataSetChanged();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return rootView;
    }
}
