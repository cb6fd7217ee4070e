package com.garvimex.canlitv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Schedule;

import app.listing.DayScheduleAdapter;

/**
 * Schedule Fragment to display the schedule list of a single tab.
 * <p>
 * The list data is taken from the schedules of the Schedule activity
 * at this fragment's tab index.
 * </p>
 */
public class DayScheduleFragment extends Fragment
{
    // index of the schedule shown by this fragment
    private int tabIndex;

    /**
     * Constructor for fragment with a specific tab.
     *
     * @param tabIndex index of the schedule to display
     */
    public DayScheduleFragment(int tabIndex)
    {
        this.tabIndex = tabIndex;
    }


    /**
     * Builds the list for the schedule at tabIndex. tabIndex must be a valid position in
     * Schedule.schedules, or get() throws IndexOutOfBoundsException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // get activity reference
        FragmentActivity activity = getActivity();

        // inflate the schedule fragment layout
        View view = inflater.inflate(R.layout.maintab_fragment_schedule, container, false);
        // Without an activity no adapter is built, so the inflated layout is returned with an
        // empty list.
        if (activity != null)
        {
            // create adapter and populate list view
            BaseAdapter adapter = new DayScheduleAdapter(activity, Schedule.schedules.get(tabIndex).getEntries());
            ((ListView) view.findViewById(R.id.scheduleList)).setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        return view;
    }
}
