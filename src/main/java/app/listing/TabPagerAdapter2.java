package app.listing;

import androidx.fragment.app.Fragment;

import com.garvimex.canlitv.fragment.ScheduleFragment2;

public class TabPagerAdapter2 extends androidx.fragment.app.n {
    private int pageCount;

    public TabPagerAdapter2(androidx.fragment.app.i_2 fm, int numOfTabs) {
        super(fm, numOfTabs);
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
