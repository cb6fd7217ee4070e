package com.garvimex.canlitv.activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

class ScheduleTabListener implements TabLayout.d_2 {
    final Schedule schedule;
    final ViewPager pager;

    ScheduleTabListener(Schedule schedule, ViewPager pager) {
        this.schedule = schedule;
        this.pager = pager;
    }

    @Override
    public void a(TabLayout.Tab tab) {

    }

    @Override
    public void b(TabLayout.Tab tab) {

    }

    @Override
    public void c(TabLayout.Tab tab) {
        pager.setCurrentItem(tab.c());
    }
}
