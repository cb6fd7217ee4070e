/*
 * Covers the rating dialog that MediaHelper.showRatingDialog puts on Main, driven by the
 * "RatingSessionCount" value in the "DB" preferences. Each call counts a session, and the dialog
 * appears on the 15th. Four or more stars open the app's store page, while three or fewer switch
 * the dialog to a feedback form whose text is posted to a contact address. After ratingPositive
 * the dialog can come back once the count is reseeded; after ratingNegative it stays away.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import app.media.launch.MediaHelper;
import com.garvimex.canlitv.activity.Main;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private SharedPreferences prefs;
    private ActivityController<Main> main;

    @Before
    public void setUp() throws Exception {
        servers();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Only tests that created Main have an activity to wind down.
        if (main != null) main.pause().stop().destroy();
    }

    /** Main on the 15th session: the rating dialog, rated with the given stars. */
    private Dialog rate(float stars) {
        // Seeding 14 makes the call made while Main starts the 15th, so the dialog is already up
        // when setup returns.
        prefs.edit().putInt("RatingSessionCount", 14).apply();
        main = Robolectric.buildActivity(Main.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        return dialog;
    }

    @Test
    public void highRatingOpensStorePage() {
        Dialog dialog = rate(4);
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened through ACTION_VIEW on the store details URL for this package.
        assertEquals("https://play.google.com/store/apps/details?id=com.garvimex.canlitv", store.getDataString());
    }

    @Test
    public void lowRatingPostsFeedback() throws Exception {
        Dialog dialog = rate(3);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // Three stars hide the rating layout and show the feedback layout inside the same dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.ratingLayout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.feedbackLayout).getVisibility());
        ((EditText) dialog.findViewById(R.id.feedbackText)).setText("  Görüntü donuyor ");
        dialog.findViewById(R.id.feedbackSubmit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(main.get().getString(R.string.rating_dialog_feedback_success), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> !StubServers.posts("https://feedback.example/tv/contact.php").isEmpty(), 20000));
        Map<String, String> post = StubServers.posts("https://feedback.example/tv/contact.php").get(0);
        // The message is sent trimmed and under the fixed name "App Rate", and a toast confirms it
        // before the post arrives.
        assertEquals("Görüntü donuyor", post.get("message"));
        assertEquals("App Rate", post.get("name"));
    }

    @Test
    public void sessionCountMaybeLaterAndNever() {
        main = Robolectric.buildActivity(Main.class).setup();
        // Starting Main was the first session, so the thirteen calls for i from 2 to 14 bring the
        // count to 14 with no dialog, and the next call is the 15th.
        for (int i = 2; i < 15; i++) MediaHelper.showRatingDialog(main.get(), prefs);
        assertNull(ShadowDialog.getLatestDialog());
        MediaHelper.showRatingDialog(main.get(), prefs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.ratingPositive).performClick();
        assertFalse(dialog.isShowing());
        MediaHelper.showRatingDialog(main.get(), prefs);
        // No new dialog follows ratingPositive: the latest dialog is still the closed one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        prefs.edit().putInt("RatingSessionCount", 14).apply();
        MediaHelper.showRatingDialog(main.get(), prefs);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ratingNegative).performClick();
        // After ratingNegative, even a count of 100 brings no new dialog.
        prefs.edit().putInt("RatingSessionCount", 100).apply();
        MediaHelper.showRatingDialog(main.get(), prefs);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
