/*
 * Keeps a ViewPager in step with a TabLayout: selecting a tab moves the pager to the page at the
 * same index, and reselect and unselect events do nothing.
 */
package com.garvimex.canlitv.activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

class ScheduleTabListener implements TabLayout.OnTabSelectedListener {
    final Schedule schedule;
    final ViewPager pager;

    ScheduleTabListener(Schedule schedule, ViewPager pager) {
        this.schedule = schedule;
        this.pager = pager;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab index is used directly as page index, so tabs and pages must be added in the same
        // order.
        pager.setCurrentItem(tab.getPosition());
    }
}
