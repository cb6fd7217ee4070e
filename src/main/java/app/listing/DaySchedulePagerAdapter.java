package app.listing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garvimex.canlitv.fragment.DayScheduleFragment;

public class DaySchedulePagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount;

    public DaySchedulePagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.pageCount = numOfTabs;
    }

    /**
     * Each call builds a new DayScheduleFragment for that tab index. The page count is fixed at
     * construction.
     */
    @Override
    public Fragment getItem(int position) {
        return new DayScheduleFragment(position);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
