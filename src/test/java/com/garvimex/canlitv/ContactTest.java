/*
 * Robolectric test of the Contact form opened from Main's navigation drawer. For each of the three
 * fields in turn, the test leaves that field empty, focuses the next one and taps send. It expects
 * focus to move to the empty field and the activity to stay open. It then fills the last field and
 * sends, expecting the activity to finish after exactly one post of name, email and message to the
 * contact endpoint.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.garvimex.canlitv.activity.Contact;
import com.garvimex.canlitv.activity.Main;
import com.google.android.material.navigation.NavigationView;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    @Test
    public void emptyFieldGetsFocusAndFilledFormIsSent() throws Exception {
        servers();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Contact, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Contact.class.getName(), next.getComponent().getClassName());
        Contact contact = Robolectric.buildActivity(Contact.class, next).setup().get();
        EditText[] fields = {contact.findViewById(R.id.name), contact.findViewById(R.id.email), contact.findViewById(R.id.message)};
        String[] values = {"Ayşe", "ayse@example.com", "Merhaba"};

        // For example, with empty = 1 the email is cleared and the message field focused, so the
        // check proves that send moved focus back to email.
        for (int empty = 0; empty < 3; empty++) {
            for (int i = 0; i < 3; i++) fields[i].setText(i == empty ? "" : values[i]);
            fields[(empty + 1) % 3].requestFocus();
            contact.findViewById(R.id.send).performClick();
            assertTrue(fields[empty].isFocused());
            assertFalse(contact.isFinishing());
        }
        // The loop ends with the message as the empty field, so only it needs refilling.
        fields[2].setText(values[2]);
        contact.findViewById(R.id.send).performClick();
        assertTrue(waitFor(contact::isFinishing, 20000));
        List<Map<String, String>> posts = StubServers.posts("https://backend.example/canlitv/contact.php");
        assertEquals(1, posts.size());
        assertEquals(Map.of("name", values[0], "email", values[1], "message", values[2]), posts.get(0));
    }
}
