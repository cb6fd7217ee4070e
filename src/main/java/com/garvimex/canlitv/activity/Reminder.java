/*
 * Lets the user pick a channel, a date, a time and a message, then schedules a one-shot alarm that
 * starts ReminderService with those values at the chosen moment. The target moment is kept in
 * reminderMillis as the chosen day's local midnight (selectedDate) plus the time of day, so the
 * date and time listeners each update one part without losing the other. Defaults come from
 * nowCalendar, which resetNowCalendar sets to one minute from the present. The channel list is a
 * copy of Main.mediaItems, with its first entry preselected.
 */
package com.garvimex.canlitv.activity;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.garvimex.canlitv.R;
import com.garvimex.canlitv.service.ReminderService;

import app.listing.ChannelItem;
import app.listing.ChannelSpinnerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Reminder extends AppCompatActivity
{
    /**
     * Empty until a channel is known. It stays empty when the channel list is empty, and the alarm
     * extras then carry empty strings.
     */
    private String channelId = "";
    private String channelTitle = "";
    /**
     * Epoch milliseconds of the reminder, derived from selectedDate plus hour and minute offsets.
     */
    private long reminderMillis = 0;
    private Calendar nowCalendar;
    /**
     * Always a midnight value built from year, month and day only, used as the base for
     * reminderMillis.
     */
    private Calendar selectedDate;

    /**
     * Zero-pads both parts before handing them to the localized format string, so hour 9 and
     * minute 5 become "09" and "05". Locale.ENGLISH keeps the digits ASCII whatever the device
     * locale.
     */
    private String formatTime(int hour, int min)
    {
        return getString(
                R.string.reminder_Time,
                String.format(Locale.ENGLISH, "%02d", hour),
                String.format(Locale.ENGLISH, "%02d", min));
    }

    // month is zero-based as in Calendar and DatePicker
    private String formatDate(int year, int month, int day)
    {
        // For example, month 0 and day 7 give "07" for the day and "01" for the month.
        return getString(
                R.string.reminder_Date,
                String.format(Locale.ENGLISH, "%02d", day),
                String.format(Locale.ENGLISH, "%02d", month + 1),
                String.valueOf(year));
    }

    private void resetNowCalendar()
    {
        nowCalendar = Calendar.getInstance();
        // One minute ahead so the default time is still in the future when the user confirms
        // quickly.
        nowCalendar.setTimeInMillis(System.currentTimeMillis() + 60 * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        if (useDarkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_reminder);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        resetNowCalendar();

        // Copied into a new list so the spinner and its listener index the same fixed snapshot,
        // even if the shared list changes later.
        final List<ChannelItem> items = new ArrayList<>(Main.mediaItems);

        // Seeds the channel values so they are set even before any selection callback arrives.
        if (items.size() > 0)
        {
            channelId = items.get(0).getCode();
            channelTitle = items.get(0).getName();
        }

        ChannelSpinnerAdapter channelAdapter = new ChannelSpinnerAdapter(this, items);
        AppCompatSpinner channelSpinner = findViewById(R.id.reminderChannel);
        channelSpinner.setAdapter(channelAdapter);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                channelId = items.get(position).getCode();
                channelTitle = items.get(position).getName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        final TextInputEditText reminderTitle = findViewById(R.id.reminderTitle);
        final TextView reminderDateSummary = findViewById(R.id.reminderDateSummary);
        final TextView reminderTimeSummary = findViewById(R.id.reminderTimeSummary);

        reminderDateSummary.setText(formatDate(
                nowCalendar.get(Calendar.YEAR),
                nowCalendar.get(Calendar.MONTH),
                nowCalendar.get(Calendar.DAY_OF_MONTH)));

        reminderTimeSummary.setText(formatTime(
                nowCalendar.get(Calendar.HOUR_OF_DAY),
                nowCalendar.get(Calendar.MINUTE)));

        selectedDate = new GregorianCalendar(
                nowCalendar.get(Calendar.YEAR),
                nowCalendar.get(Calendar.MONTH),
                nowCalendar.get(Calendar.DAY_OF_MONTH));

        // Example: if nowCalendar reads 14:30, the offset is (14*3600 + 30*60) * 1000 = 52,200,000
        // ms added to midnight. The int arithmetic stays below 86,400,000, well inside int range.
        reminderMillis = selectedDate.getTimeInMillis() + ((nowCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) +
                (nowCalendar.get(Calendar.MINUTE) * 60)) * 1000;

        LinearLayout reminderDate = findViewById(R.id.reminderDate);
        reminderDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Refreshed on every open so the picker starts at the current date rather than the
                // time the screen was created.
                resetNowCalendar();

                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                    {
                        Calendar newDate = new GregorianCalendar(year, month, dayOfMonth);
                        // Shifts by the difference between the old and new midnights, so the
                        // chosen time of day carries over to the new date.
                        reminderMillis += newDate.getTimeInMillis() - selectedDate.getTimeInMillis();
                        // Must follow the subtraction above, which needs the old midnight.
                        selectedDate = newDate;
                        reminderDateSummary.setText(formatDate(year, month, dayOfMonth));
                    }
                };

                DatePickerDialog dialog = new DatePickerDialog(
                        Reminder.this,
                        dateSetListener,
                        nowCalendar.get(Calendar.YEAR),
                        nowCalendar.get(Calendar.MONTH),
                        nowCalendar.get(Calendar.DAY_OF_MONTH));

                // Passing the dialog itself as the click listener keeps the framework's default
                // button handling, which delivers the picked values to the listener, while the
                // labels come from app strings.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.reminder_Select), dialog);

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.reminder_Cancel), dialog);

                dialog.show();
            }
        });

        LinearLayout reminderTime = findViewById(R.id.reminderTime);
        reminderTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetNowCalendar();

                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        // Rebuilt from the midnight base instead of adjusted, so repeated time
                        // picks do not pile up.
                        reminderMillis = selectedDate.getTimeInMillis() + ((hourOfDay * 60 * 60) +
                                (minute * 60)) * 1000;

                        reminderTimeSummary.setText(formatTime(hourOfDay, minute));
                    }
                };

                // The last argument selects the 24-hour clock, so hourOfDay arrives in the range 0
                // to 23.
                TimePickerDialog dialog = new TimePickerDialog(
                        Reminder.this,
                        timeSetListener,
                        nowCalendar.get(Calendar.HOUR_OF_DAY),
                        nowCalendar.get(Calendar.MINUTE),
                        true);

                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.reminder_Select), dialog);

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.reminder_Cancel), dialog);

                dialog.show();
            }
        });

        Button reminderAdd = findViewById(R.id.reminderAdd);
        reminderAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Editable messageEditable = reminderTitle.getText();

                // An empty title blocks scheduling, and the user stays on the screen with focus on
                // the field.
                if (messageEditable == null || messageEditable.toString().equals(""))
                {
                    Toast.makeText(Reminder.this, getString(R.string.reminder_Message_Required),
                            Toast.LENGTH_SHORT).show();

                    reminderTitle.requestFocus();
                }
                else
                {
                    Intent alarmIntent = new Intent(Reminder.this, ReminderService.class);
                    alarmIntent.putExtra("reminder.channel.id", channelId);
                    alarmIntent.putExtra("reminder.channel.title", channelTitle);
                    alarmIntent.putExtra("reminder.user.message", messageEditable.toString());

                    // The request code is the reminder time in seconds, so reminders at different
                    // seconds get separate pending intents. A second reminder at the same time
                    // reuses the first one's pending intent, and FLAG_UPDATE_CURRENT replaces its
                    // extras.
                    PendingIntent alarmPending = PendingIntent.getService(Reminder.this, (int) (reminderMillis / 1000), alarmIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    if (alarmManager != null)
                    {
                        // From KitKat on, set() may be deferred by the system, so setExact keeps
                        // the reminder on time. RTC_WAKEUP reads the time as wall-clock epoch
                        // milliseconds and wakes the device.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderMillis, alarmPending);
                        }
                        else
                        {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderMillis, alarmPending);
                        }
                    }

                    Toast.makeText(Reminder.this, getString(R.string.reminder_Added),
                            Toast.LENGTH_LONG).show();

                    finish();
                }
            }
        });
    }
}
