package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.Splash;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashReachesMainWithChannels() throws Exception {
        servers();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null, 20000));
        assertNull(ShadowDialog.getLatestDialog());
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main main = c.get();
        assertTrue(waitFor(() -> Main.mediaItems.size() > 0, 20000));
        waitFor(() -> false, 1000);
        RecyclerView rv = main.findViewById(R.id.pager).findViewById(R.id.mediaRecyclerView);
        System.out.println("channels " + Main.mediaItems.size() + " rv " + rv);
    }
}
