/*
 * Robolectric test that Main's horoscope list fills with 12 signs and that tapping the third sign
 * opens Horoscope for it. The opened screen must load a reading that begins with the sign's name.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.garvimex.canlitv.activity.Horoscope;
import com.garvimex.canlitv.activity.Main;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {
    @Test
    public void signTapOpensItsGeneralReading() throws Exception {
        servers();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The list is filled after startup, so the test waits for the view and for its adapter to
        // hold 12 items.
        assertTrue(waitFor(() -> main.findViewById(R.id.horoscopeList) != null
                && ((ListView) main.findViewById(R.id.horoscopeList)).getCount() == 12, 20000));
        ListView signs = main.findViewById(R.id.horoscopeList);
        // The item count alone is not enough: rows must be laid out before getChildAt(2) can be
        // used.
        assertTrue(waitFor(() -> signs.getChildCount() > 2, 5000));
        assertEquals("İkizler", ((TextView) signs.getChildAt(2).findViewById(R.id.HoroscopeName)).getText().toString());
        // Position and id 2 select the third sign; the started intent is captured and then used to
        // build Horoscope by hand.
        signs.performItemClick(signs.getChildAt(2), 2, 2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Horoscope.class.getName(), next.getComponent().getClassName());

        Horoscope sign = Robolectric.buildActivity(Horoscope.class, next).setup().get();
        assertEquals("İkizler", ((TextView) sign.findViewById(R.id.HoroscopeName)).getText().toString());
        TextView reading = sign.findViewById(R.id.HoroscopeDescription);
        assertTrue(waitFor(() -> reading.getText().length() > 0, 20000));
        // The first argument makes a failure show the reading actually loaded.
        assertTrue(reading.getText().toString(), reading.getText().toString().startsWith("İkizler burcu için"));
    }
}
