/*
 * Checks the two channel lists on Main and the Schedule screen they lead to. The now list shows
 * what each channel is playing and the schedule list shows the channels. Each list is expected to
 * fill with three rows from the server, and tapping a row starts Schedule with the channel's name
 * and list position as extras. Schedule shows one tab per day with the middle one selected and a
 * ViewPager page per day listing its programmes, and it keeps the shown page when the orientation
 * changes.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.Schedule;
import com.google.android.material.tabs.TabLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private Main main;

    @Before
    public void setUp() throws Exception {
        servers();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private ListView list(int id) throws Exception {
        // Rows load asynchronously, so this waits up to 20 s for the list view to exist and hold
        // exactly three rows.
        assertTrue(waitFor(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getChildCount() == 3, 20000));
        return main.findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent tap(ListView list, int position) {
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Schedule.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void nowTabShowsNowPlayingAndOpensSchedule() throws Exception {
        ListView now = list(R.id.nowList);
        assertEquals("Haber İki", text(now.getChildAt(1), R.id.MediaName));
        assertEquals("Gün Ortası", text(now.getChildAt(1), R.id.ContentName));
        assertEquals("12:00", text(now.getChildAt(1), R.id.ContentTime));
        Intent next = tap(now, 1);
        assertEquals("Haber İki", next.getStringExtra("MediaName"));
        // MediaPosition is the tapped row index: 1 here and 2 in the next test.
        assertEquals(1, next.getIntExtra("MediaPosition", -1));
    }

    @Test
    public void scheduleTabShowsChannelsAndOpensSchedule() throws Exception {
        ListView channels = list(R.id.scheduleList);
        assertEquals("Spor Üç", text(channels.getChildAt(2), R.id.MediaName));
        Intent next = tap(channels, 2);
        assertEquals("Spor Üç", next.getStringExtra("MediaName"));
        assertEquals(2, next.getIntExtra("MediaPosition", -1));
    }

    @Test
    public void scheduleScreenShowsDaysWithActiveDaySelected() throws Exception {
        Intent next = tap(list(R.id.scheduleList), 1);
        ActivityController<Schedule> controller = Robolectric.buildActivity(Schedule.class, next).setup();
        Schedule schedule = controller.get();
        TabLayout tabs = schedule.findViewById(R.id.tab_layout);
        // Three day tabs are expected, with selection starting at index 1, the middle tab, and the
        // pager on the same page.
        assertTrue(waitFor(() -> tabs.getTabCount() == 3, 20000));
        assertEquals("Dün", tabs.getTabAt(0).getText().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
        ViewPager pager = schedule.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(waitFor(() -> shown(pager, "Gün Ortası (Bugün)"), 5000));
        tabs.getTabAt(2).select();
        // Selecting tab 2 moves the pager, and that day's programme list must then be showing.
        assertTrue(waitFor(() -> shown(pager, "Gece Kuşağı (Yarın)"), 5000));
        assertEquals("Haber İki", schedule.getTitle().toString());

        Configuration turned = new Configuration(schedule.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same instance after the change means Schedule handles the rotation itself instead of
        // being recreated, and the selected day is still shown.
        controller.configurationChange(turned);
        assertSame(schedule, controller.get());
        assertTrue(waitFor(() -> shown(pager, "Gece Kuşağı (Yarın)"), 5000));
    }

    private static boolean shown(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Only the page on screen counts: its left edge equals the current item times the
            // pager width, for example 960 for item 2 on a 480-pixel pager.
            if (page.getLeft() != pager.getCurrentItem() * pager.getWidth()) continue;
            ListView list = page.findViewById(R.id.scheduleList);
            for (int j = 0; j < list.getChildCount(); j++) {
                if (text(list.getChildAt(j), R.id.ContentName).equals(title)) return true;
            }
        }
        return false;
    }
}
