package app.listing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garvimex.canlitv.fragment.ScheduleFragment2;

public class TabPagerAdapter2 extends FragmentStatePagerAdapter {
    private int pageCount;

    public TabPagerAdapter2(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.pageCount = numOfTabs;
    }

    /**
     * Each call builds a new ScheduleFragment2 for that tab index. The page count is fixed at
     * construction.
     */
    @Override
    public Fragment getItem(int position) {
        return new ScheduleFragment2(position);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
