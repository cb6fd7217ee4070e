package app.listing;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garvimex.canlitv.fragment.BaseTabFragment;
import com.garvimex.canlitv.fragment.CategoryFragment;
import com.garvimex.canlitv.fragment.DefaultTabFragment;
import com.garvimex.canlitv.fragment.FavoriteFragment;
import com.garvimex.canlitv.fragment.HoroscopeFragment;
import com.garvimex.canlitv.fragment.MediaFragment;
import com.garvimex.canlitv.fragment.NowFragment;
import com.garvimex.canlitv.fragment.ScheduleFragment;

/**
 * Main's tabs: Media, Category, Favorite, Horoscope, Now, Schedule; the lite version has only the
 * last three. getItem returns the page the pager holds, so Main's loops reach the live tabs.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount;
    private boolean lite;
    private BaseTabFragment[] pages;

    public TabPagerAdapter(FragmentManager fm, int numOfTabs, boolean lite) {
        super(fm);
        this.pageCount = numOfTabs;
        this.lite = lite;
        this.pages = new BaseTabFragment[numOfTabs];
    }

    /**
     * Builds a tab on first use and hands back the same instance after that. The Now and Schedule
     * rows are compact in the lite version.
     */
    @Override
    public BaseTabFragment getItem(int position) {
        if (pages[position] == null) {
            switch (lite ? position + 3 : position) {
                case 0:
                    pages[position] = new MediaFragment();
                    break;
                case 1:
                    pages[position] = new CategoryFragment();
                    break;
                case 2:
                    pages[position] = new FavoriteFragment();
                    break;
                case 3:
                    pages[position] = new HoroscopeFragment();
                    break;
                case 4:
                    pages[position] = new NowFragment(lite);
                    break;
                case 5:
                    pages[position] = new ScheduleFragment(lite);
                    break;
                default:
                    pages[position] = new DefaultTabFragment();
            }
        }
        return pages[position];
    }

    // Keeps the page the pager actually shows, also one it restored from saved state.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        pages[position] = (BaseTabFragment) super.instantiateItem(container, position);
        return pages[position];
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
