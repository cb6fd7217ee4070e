/*
 * Tests the Reminder screen opened from Main's navigation drawer. The user picks a channel from
 * the spinner, a time and a date, types a message and taps add. That schedules an RTC_WAKEUP alarm
 * for the shown time, shows a toast and finishes the activity. When the alarm fires it starts
 * ReminderService, which posts one notification titled with the chosen channel's name and holding
 * the message. Channel names come from the static Main.mediaItems list that Main fills from the
 * server.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import com.garvimex.canlitv.activity.Main;
import com.garvimex.canlitv.activity.Reminder;
import com.garvimex.canlitv.service.ReminderService;
import com.google.android.material.navigation.NavigationView;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Reminder reminder;
    private ShadowAlarmManager alarms;
    /**
     * Wall time taken just before Reminder is created, a lower bound for its default alarm.
     */
    private long before;
    /**
     * The intent that opened Reminder, kept so a second Reminder can be built the same way.
     */
    private Intent next;

    @Before
    public void setUp() throws Exception {
        servers();
        Main main = startMain().setup().get();
        // Up to 20 s is allowed for at least two channels to load, since the tests select spinner
        // index 1.
        assertTrue(waitFor(() -> Main.mediaItems.size() > 1, 20000));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Reminder, 0);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(Reminder.class.getName(), next.getComponent().getClassName());
        before = System.currentTimeMillis();
        reminder = Robolectric.buildActivity(Reminder.class, next).setup().get();
        alarms = shadowOf((AlarmManager) reminder.getSystemService(Context.ALARM_SERVICE));
    }

    private String shown(int id) {
        return ((TextView) reminder.findViewById(id)).getText().toString();
    }

    private void add(String message) {
        ((TextView) reminder.findViewById(R.id.reminderTitle)).setText(message);
        reminder.findViewById(R.id.reminderAdd).performClick();
    }

    private void pickDate(Calendar day) {
        reminder.findViewById(R.id.reminderDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long shownMillis() {
        // Rebuilds the shown day.month.year and hour:minute summaries as local-time millis with
        // zero seconds. The month is reduced by one because Calendar months start at zero, and
        // "07:05" gives hour 7, minute 5.
        String[] d = shown(R.id.reminderDateSummary).split("\\.");
        String[] t = shown(R.id.reminderTimeSummary).split(":");
        return new GregorianCalendar(Integer.parseInt(d[2]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[0]),
                Integer.parseInt(t[0]), Integer.parseInt(t[1])).getTimeInMillis();
    }

    /** Fires the alarm, runs the ReminderService it starts and returns the notification that posts. */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        NotificationManager nm = (NotificationManager) reminder.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes the count of one below belong to this alarm alone.
        nm.cancelAll();
        alarms.fireAlarm(alarm);
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReminderService.class.getName(), fired.getComponent().getClassName());
        // Robolectric only records the started service, so it is built from the fired intent and
        // given one start command to post its notification.
        Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 1);
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void chosenChannelTimeAndThenDateSetAlarmThatNotifies() throws Exception {
        ((Spinner) reminder.findViewById(R.id.reminderChannel)).setSelection(1);
        // A condition that never holds makes waitFor spend its full 100 ms, which serves as a
        // pause after the selection.
        waitFor(() -> false, 100);
        reminder.findViewById(R.id.reminderTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted, so the summary text is
        // updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar day = Calendar.getInstance();
        // Picking a day two days ahead keeps the alarm in the future whatever the current time.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(day);
        assertEquals("07:05", shown(R.id.reminderTimeSummary));
        // The date summary is the day and month, each zero-padded to two digits with the month
        // plus one, then the four-digit year, separated by dots.
        assertEquals(String.format("%02d.%02d.%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.YEAR)), shown(R.id.reminderDateSummary));
        add("Maçı izle");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger is the picked day at 07:05 with zero seconds, so the time picked before the
        // date survives the date choice.
        assertEquals(new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH),
                7, 5).getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(reminder.getString(R.string.reminder_Added), ShadowToast.getTextOfLatestToast());
        // A successful add finishes the screen.
        assertTrue(reminder.isFinishing());

        Notification n = fire(alarm);
        // The notification title is the name of channel 1, the one chosen in the spinner.
        assertEquals(Main.mediaItems.get(1).getName(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Maçı izle", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyMessageSetsNoAlarm() {
        add("");
        // An empty message gives a toast and no alarm, and the screen stays open.
        assertEquals(reminder.getString(R.string.reminder_Message_Required), ShadowToast.getTextOfLatestToast());
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(reminder.isFinishing());
    }

    @Test
    public void defaultAlarmIsTheShownNextMinute() {
        add("x");
        long at = alarms.getNextScheduledAlarm().triggerAtTime;
        // With nothing picked, the alarm time equals the shown summary, which lies after the start
        // and at most one minute ahead: the next whole minute.
        assertEquals(shownMillis(), at);
        assertTrue(at > before && at <= System.currentTimeMillis() + 60000);
    }

    @Test
    public void twoRemindersEachNotifyWithTheirOwnChannelAndMessage() throws Exception {
        add("Bir");
        long first = shownMillis();
        // A second Reminder is built from the same intent and set to channel 1, tomorrow's date
        // and the default time.
        reminder = Robolectric.buildActivity(Reminder.class, next).setup().get();
        ((Spinner) reminder.findViewById(R.id.reminderChannel)).setSelection(1);
        waitFor(() -> false, 100);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(tomorrow);
        add("İki");
        long second = shownMillis();

        // Both alarms stay scheduled, so the second add does not replace the first.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The first reminder, due within a minute, is the earliest; once it fires it no longer
        // comes first, and the second becomes the next alarm.
        assertEquals(first, alarm.triggerAtTime);
        Notification n = fire(alarm);
        assertEquals(Main.mediaItems.get(0).getName(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bir", n.extras.getString(Notification.EXTRA_TEXT));
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(second, alarm.triggerAtTime);
        n = fire(alarm);
        assertEquals(Main.mediaItems.get(1).getName(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("İki", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
