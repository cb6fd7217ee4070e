/*
 * Parses the same Main.scheduleData JSON array as the now-playing list, but reads only name and
 * img per element into ScheduleItems shown in a ListView. compact is passed on to the
 * ScheduleAdapter. Tapping a row stores its row index on the item and hands the item to
 * Main.showNowPlaying.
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

import app.listing.ScheduleAdapter;
import app.listing.ScheduleItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleFragment extends BaseTabFragment {
	private List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
	private boolean compact;

	public ScheduleFragment(boolean compact){
		this.compact = compact;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		View rootView = inflater.inflate(R.layout.maintab_fragment_schedule, container, false);
		if(activity!=null) {
			ScheduleAdapter adapter = new ScheduleAdapter(activity,scheduleItems,compact);
			ListView mainListView = rootView.findViewById(R.id.scheduleList);
			mainListView.setAdapter(adapter);
			mainListView.setOnItemClickListener((parent, view, position, id) -> {
				// The position indexes scheduleItems directly, matching the adapter's order; the
				// cast requires the host to be Main.
				ScheduleItem item = scheduleItems.get(position);
				item.setPosition(position);
				((Main)activity).showNowPlaying(item);
			});
			try {
				// The values "" and "error" mean there is no schedule data, so the existing items
				// stay.
				if(!Main.scheduleData.equals("")&&!Main.scheduleData.equals("error")){
					JSONArray channelsArray = new JSONArray(Main.scheduleData);
					// The list is cleared only after the array parses. An element without "name"
					// or "img" stops the loop, leaving a partial list without a
					// notifyDataSetChanged call.
					scheduleItems.clear();
					for(int i = 0; i < channelsArray.length(); i++) {
						JSONObject channelObject = channelsArray.getJSONObject(i);
						scheduleItems.add(new ScheduleItem(channelObject.getString("name"), channelObject.getString("img")));
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return rootView;
	}
}
