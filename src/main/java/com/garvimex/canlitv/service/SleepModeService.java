/*
 * Runs the sleep timer as a foreground service. onStartCommand posts an ongoing minimal-importance
 * notification and schedules closeRunnable on handler after Time minutes. When it fires,
 * closeRunnable stops both player services, opens SleepMode in a fresh task and stops this
 * service. onDestroy removes the pending runnable, so stopping the service earlier cancels the
 * shutdown. The handler and runnable are shared by the start and destroy paths.
 */
package com.garvimex.canlitv.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.SleepMode;
import com.garvimex.canlitv.playertype.BackgroundPlayer;
import com.garvimex.canlitv.playertype.PopupPlayer;

/**
 * Foreground timer started by SleepModeDialog with the extra Time in minutes. When the time runs
 * out it stops the players and closes the app through SleepMode. Stopping the service cancels it.
 */
public class SleepModeService extends Service
{
    /**
     * Built with the no-argument constructor when the service object is created on the main
     * thread, so closeRunnable runs on the main looper.
     */
    private final Handler handler = new Handler();

    private final Runnable closeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            stopService(new Intent(SleepModeService.this, BackgroundPlayer.class));
            stopService(new Intent(SleepModeService.this, PopupPlayer.class));

            // A new task that clears the app's task; SleepMode then finishes itself
            Intent sleepModeIntent = new Intent(SleepModeService.this, SleepMode.class);
            sleepModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(sleepModeIntent);

            // onDestroy then removes the notification; removing the already-run callback does
            // nothing.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Without this, a service stopped before its time ran out would still close the app later.
        handler.removeCallbacks(closeRunnable);
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // A missing extra gives 0, which schedules the shutdown with no delay.
            int time = intent.getIntExtra("Time", 0);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "SleepModeService");
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(getString(R.string.sleepmode_message_Ok, String.valueOf(time)));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null)
                {
                    NotificationChannel mNotificationChannel = new NotificationChannel("SleepModeService", "Sleep Mode", NotificationManager.IMPORTANCE_MIN);
                    mNotificationManager.createNotificationChannel(mNotificationChannel);
                }
            }
            // BackgroundPlayer uses id 1 and PopupPlayer id 2
            startForeground(3, notificationBuilder.build());

            // Minutes become milliseconds, and the 1000L makes the product long. For example, 30
            // minutes gives 30 * 60 * 1000 = 1,800,000 ms.
            handler.postDelayed(closeRunnable, time * 60 * 1000L);
        }
        else
        {
            // Without an intent there is no time to wait for, so the service stops at once without
            // going to the foreground.
            stopSelf(startId);
        }

        return START_NOT_STICKY;
    }
}
