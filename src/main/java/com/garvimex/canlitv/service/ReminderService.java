/*
 * Posts one high-importance notification built from the reminder.channel.title and
 * reminder.user.message extras, then stops itself for that start id. A tap on the notification
 * opens Splash and cancels the notification. On Android O and later the ReminderService channel is
 * created before each post. Creating a channel that already exists does not add a second one.
 */
package com.garvimex.canlitv.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Splash;

/**
 * Started by the alarm that Reminder sets: shows the reminder's notification, which opens the app,
 * then stops.
 */
public class ReminderService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With a null intent nothing is shown, but the service still stops below.
        if (intent != null)
        {
            String channelTitle = intent.getStringExtra("reminder.channel.title");
            String userMessage = intent.getStringExtra("reminder.user.message");

            Intent notificationIntent = new Intent(this, Splash.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one
            // PendingIntent. That is enough here because the intent carries no extras and only
            // opens Splash.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id must match the channel created below for the notification to appear
            // on Android O and later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ReminderService");
            notificationBuilder.setTicker(channelTitle);
            notificationBuilder.setContentTitle(channelTitle);
            notificationBuilder.setContentText(userMessage);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel notificationChannel = new NotificationChannel("ReminderService", "Reminder Service", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // Seconds since a fixed offset serve as a unique notification id
                notificationManager.notify((int) ((System.currentTimeMillis() / 1000L) - 1500000000), notificationBuilder.build());
            }
        }

        // stopSelf(startId) does not stop the service if a later start is still pending, so a
        // reminder arriving meanwhile is still handled.
        stopSelf(startId);
        // If the process is killed, the system does not restart the service to redeliver a null
        // intent.
        return START_NOT_STICKY;
    }
}
