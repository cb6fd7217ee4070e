/*
 * Plays a stream as a foreground service that has no window. Each start command that carries an
 * intent reads the media details from its extras, broadcasts a "started" status, posts a
 * notification and builds a fresh ExoPlayer, which it hands to MediaHelper for preparation. A
 * timer then polls the stream title every 10 seconds through StreamFetcher on worker threads and
 * broadcasts "playing" updates. Two receivers react to the notification's stop broadcast and to
 * phone call states. Player errors, the end of a non-.bin/.ts stream and the stop broadcast all
 * call stopService; onDestroy then releases the player, cancels polling, unregisters both
 * receivers and broadcasts "stopped". Every status broadcast uses one package-prefixed action with
 * MediaNo, MediaName, FullTitle and Status extras.
 */
package com.garvimex.canlitv.playertype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.garvimex.canlitv.R;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import app.media.launch.StreamFetcher;
import app.media.launch.MediaHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background media player service that plays a stream with a foreground notification.
 *
 */
public class BackgroundPlayer extends Service
{
    // media information holders
    private String mediaNo;
    private String mediaType;
    /**
     * Static and public, so any class in the process can read the name and current title. Every
     * start with a non-null intent overwrites both, and each successful poll overwrites fullTitle.
     */
    public static String mediaName = "";
    public static String fullTitle = "";


    // media URL and headers
    private String mediaUrl;
    /**
     * Headers and user agent are passed unchanged to MediaHelper.prepareMediaPlayer; this class
     * never parses them.
     */
    private String headers;
    private String userAgent;

    // media player instance
    private SimpleExoPlayer player;

    // notification objects
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;

    // status update timer and state
    private Timer statusTimer = new Timer();
    /**
     * A timer tick sets this before it spawns its worker thread, and that thread's finally block
     * clears it. A tick that lands while a fetch is still running is skipped, so it never starts a
     * second fetch.
     */
    private boolean statusUpdating = false;


    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered; the service is driven only by start commands and broadcasts.
        return null;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // player stays null when no start command with an intent has run, and then the release is
        // skipped.
        if (player != null)
        {
            player.stop();
            player.release();
        }

        // Setting the field to null marks polling as stopped. The worker's catch block and
        // scheduleStatusPolling both check for null before they cancel.
        if (statusTimer != null)
        {
            statusTimer.cancel();
            statusTimer = null;
        }

        // The last phone state is static, so resetting it lets the next run react to its first
        // state even if that state equals the last one seen here, for example IDLE.
        if (lastPhoneState != null && !lastPhoneState.equals(""))
        {
            lastPhoneState = "";
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered. That happens when the service is destroyed without a start command that
        // carried an intent, and the exception is only logged.
        try
        {
            unregisterReceiver(stopReceiver);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Passing true removes the notification together with the foreground state.
        stopForeground(true);

        // The stopped status sends an empty FullTitle, while the started broadcast sends the app
        // name.
        Intent backgroundPlayerIntent = new Intent();
        backgroundPlayerIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        backgroundPlayerIntent.putExtra("MediaNo", mediaNo);
        backgroundPlayerIntent.putExtra("MediaName", mediaName);
        backgroundPlayerIntent.putExtra("FullTitle", "");
        backgroundPlayerIntent.putExtra("Status", "stopped");
        sendBroadcast(backgroundPlayerIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent skips all setup, and the method only returns the restart mode.
        if (intent != null)
        {
            // get media information from intent extras
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            // AutoStart is a string flag passed through to MediaHelper; a missing extra becomes
            // "false".
            String autoStart = intent.getStringExtra("AutoStart");
            if (autoStart == null) autoStart = "false";


            // The title starts as the app name and keeps it until a successful poll replaces it.
            fullTitle = getString(R.string.app_name);
            Intent backgroundPlayerIntent = new Intent();
            backgroundPlayerIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            backgroundPlayerIntent.putExtra("MediaNo", mediaNo);
            backgroundPlayerIntent.putExtra("MediaName", mediaName);
            backgroundPlayerIntent.putExtra("FullTitle", fullTitle);
            backgroundPlayerIntent.putExtra("Status", "started");
            sendBroadcast(backgroundPlayerIntent);


            // pending intent for stopping the background player service
            PendingIntent pendingSelfIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.BackgroundPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the notification fires the stop broadcast that stopReceiver listens for
            // below, so a tap stops the service. Request code 0 with FLAG_UPDATE_CURRENT reuses
            // one PendingIntent across starts.
            notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer");
            notificationBuilder.setTicker(getString(R.string.playerservice_Ticker));
            notificationBuilder.setContentTitle(mediaName);
            notificationBuilder.setContentText(getString(R.string.playerservice_ContentText));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_backgroudplayer);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(pendingSelfIntent);
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setWhen(System.currentTimeMillis());
            // Public visibility shows the full notification on the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // From Android O on, a notification must name an existing channel, so the channel is
            // created before build. Creating it again with the same id on a later start is
            // harmless, and IMPORTANCE_MIN keeps it quiet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null)
                {
                    NotificationChannel mNotificationChannel = new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN);
                    mNotificationManager.createNotificationChannel(mNotificationChannel);
                }
            }
            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Foreground id 1 differs from PopupPlayer's id 2, so both services can each hold a
            // notification at the same time.
            startForeground(1, notification);

            // The bandwidth meter feeds the adaptive factory, which lets the track selector switch
            // quality by measured throughput.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            // A start while playing replaces the player of the start before it
            if (player != null)
            {
                player.stop();
                player.release();
            }
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(trackSelectionFactory));
            player.addListener(new Player.EventListener()
            {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
                {
                }


                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
                {
                }


                @Override
                public void onLoadingChanged(boolean isLoading)
                {
                }


                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
                {
                    // playback ended
                    if (playbackState == Player.STATE_ENDED)
                    {
                        // guessFileName builds a name from the URL path. A name ending in .bin or
                        // .ts is prepared again with autostart "true", so playback goes on; any
                        // other name stops the service. For example, .../live.ts reloads and
                        // .../song.mp3 stops.
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts"))
                        {
                            MediaHelper.prepareMediaPlayer(BackgroundPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                        }
                        else
                        {
                            Intent backgroundPlayerIntent = new Intent(BackgroundPlayer.this, BackgroundPlayer.class);
                            stopService(backgroundPlayerIntent);
                        }
                    }
                }


                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
                {
                }


                @Override
                public void onPlayerError(ExoPlaybackException error)
                {
                    // Any playback error ends the service, and onDestroy then releases the player
                    // and broadcasts "stopped".
                    Intent backgroundPlayerIntent = new Intent(BackgroundPlayer.this, BackgroundPlayer.class);
                    stopService(backgroundPlayerIntent);
                }


                @Override
                public void onRepeatModeChanged(int repeatMode)
                {
                }


                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
                {
                }


                @Override
                public void onSeekProcessed()
                {
                }


                @Override
                public void onPositionDiscontinuity(int reason)
                {
                }
            });

            MediaHelper.prepareMediaPlayer(this, player, mediaUrl, mediaType, headers, userAgent, autoStart);

            // schedule periodic updates of the stream title and notification
            scheduleStatusPolling();

            // register receiver to handle notification stop button click
            IntentFilter stopReceiverIntentFilter = new IntentFilter();
            stopReceiverIntentFilter.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");
            // The action matches the PendingIntent built above, so notification taps arrive here.
            registerReceiver(stopReceiver, stopReceiverIntentFilter);

            // register receiver to handle phone call state changes
            IntentFilter phoneStateIntentFilter = new IntentFilter();
            phoneStateIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, phoneStateIntentFilter);
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing the
        // process unless a new start command comes.
        return START_NOT_STICKY;
    }


    /**
     * Schedule periodic status updates to get stream title and update notification.
     * <p>
     * Every 10 seconds a separate thread fetches the current stream title,
     * broadcasts the player status and rebuilds the notification.
     * Polling stops when fetching the title fails.
     * </p>
     */
    private void scheduleStatusPolling()
    {
        // A new start stops the polling of the start before it
        if (statusTimer != null)
        {
            // cancel discards the earlier tasks, and a cancelled Timer cannot schedule again, so a
            // new one is created below.
            statusTimer.cancel();
        }
        // check if media URL is valid before starting polling
        boolean isUrlVerified = URLUtil.isValidUrl(mediaUrl) && (URLUtil.isHttpUrl(mediaUrl) || URLUtil.isHttpsUrl(mediaUrl)) && Patterns.WEB_URL.matcher(mediaUrl).matches();
        // Polling runs only for http or https URLs that also match the web URL pattern. For any
        // other URL no timer runs, and fullTitle keeps the app name.
        if (isUrlVerified)
        {
            // A failed poll clears the timer, so each start polls on a new one
            statusTimer = new Timer();
            // create stream fetcher to get title information
            StreamFetcher icyFetcher = new StreamFetcher(mediaUrl);
            // With delay 0 and period 10000 ms, the first fetch starts at once and later ones
            // every 10 seconds while the flag is clear.
            statusTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The TimerTask runs on the timer's single thread. Handing the network fetch
                    // to a new thread keeps that thread free, and the flag makes later ticks skip
                    // until the worker finishes.
                    if (!statusUpdating)
                    {
                        // set flag to prevent multiple updates running simultaneously
                        statusUpdating = true;

                        // update routine in a separate thread
                        new Thread(() ->
                        {
                            try
                            {
                                // The network read happens here. Any exception in it or in the
                                // decoding below drops into the catch and ends polling.
                                icyFetcher.fetch();

                                fullTitle = icyFetcher.getTitle();
                                if (!fullTitle.equals(""))
                                {
                                    // choose the decoding that fits the title better
                                    String utf8Title = new String(fullTitle.getBytes("ISO-8859-1"), "UTF-8");
                                    String turkishTitle = new String(fullTitle.getBytes("ISO-8859-1"), "ISO-8859-9");
                                    // Both candidates treat the title's chars as ISO-8859-1 bytes.
                                    // If those bytes hold UTF-8 multibyte sequences, UTF-8
                                    // decoding merges them and the result gets shorter: "Ã¼"
                                    // (bytes C3 BC) becomes "ü", 2 chars to 1, so the UTF-8 form
                                    // wins. Otherwise the bytes are decoded as ISO-8859-9.
                                    if (utf8Title.length() < fullTitle.length())
                                    {
                                        fullTitle = utf8Title;
                                    }
                                    else
                                    {
                                        fullTitle = turkishTitle;
                                    }
                                }
                                else
                                {
                                    // An empty title is shown as the localized Playing string.
                                    fullTitle = getString(R.string.playerservice_Playing);
                                }

                                Intent backgroundPlayerIntent = new Intent();
                                backgroundPlayerIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
                                backgroundPlayerIntent.putExtra("MediaNo", mediaNo);
                                backgroundPlayerIntent.putExtra("MediaName", mediaName);
                                backgroundPlayerIntent.putExtra("FullTitle", fullTitle);
                                backgroundPlayerIntent.putExtra("Status", "playing");
                                sendBroadcast(backgroundPlayerIntent);
                            }
                            catch (Exception | OutOfMemoryError ex)
                            {
                                // stop polling timer on error
                                Timer timer = BackgroundPlayer.this.statusTimer;
                                if (timer != null)
                                {
                                    timer.cancel();
                                    BackgroundPlayer.this.statusTimer = null;
                                }
                            }
                            finally
                            {
                                // The finally block runs after both success and failure. It
                                // rebuilds the notification and posts it again under foreground id
                                // 1, and only then clears the flag so the next tick can start a
                                // worker.
                                BackgroundPlayer.this.notificationBuilder.setContentText(getString(R.string.playerservice_ContentText));
                                BackgroundPlayer.this.notification = BackgroundPlayer.this.notificationBuilder.build();
                                BackgroundPlayer.this.notification.flags |= Notification.FLAG_NO_CLEAR;
                                BackgroundPlayer.this.startForeground(1, BackgroundPlayer.this.notification);

                                // reset update flag
                                BackgroundPlayer.this.statusUpdating = false;
                            }

                        }).start();
                    }
                }
            }, 0, 10000);
        }
    }


    // broadcast receiver for stop button clicks
    BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Stopping through the receiving context leads to onDestroy, which unregisters this
            // receiver.
            Intent backgroundPlayerIntent = new Intent(context, BackgroundPlayer.class);
            context.stopService(backgroundPlayerIntent);
        }
    };


    // last known phone state to avoid repeat triggers
    private static String lastPhoneState;

    /**
     * Static, so the value outlives a single instance until onDestroy resets it. PopupPlayer keeps
     * its own separate copy.
     */
    static String getLastPhoneState()
    {
        return lastPhoneState;
    }

    static String setLastPhoneState(String phoneState)
    {
        lastPhoneState = phoneState;
        return lastPhoneState;
    }

    // broadcast receiver for phone call state changes
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        // True while the call holds playback paused that was playing
        private boolean pausedByCall = false;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    String phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);
                    // A repeat broadcast of the same state is ignored; only a change updates the
                    // stored state and acts on the player.
                    if (phoneState != null && !phoneState.equals(getLastPhoneState()))
                    {
                        setLastPhoneState(phoneState);
                        // The state is recorded even without a player, so that change is not acted
                        // on later.
                        if (player != null)
                        {
                            // Ringing calls setPlayWhenReady(false) only when getPlayWhenReady() is
                            // true, and only then shows the paused toast. OFFHOOK always calls
                            // setPlayWhenReady(false), and IDLE resumes only what the call paused.
                            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                            {
                                if (player.getPlayWhenReady())
                                {
                                    player.setPlayWhenReady(false);
                                    pausedByCall = true;
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                            {
                                // Outgoing call while playing: OFFHOOK sets the flag through |=,
                                // and IDLE resumes. Incoming call: RINGING has already set the
                                // flag, and OFFHOOK keeps it.
                                pausedByCall |= player.getPlayWhenReady();
                                player.setPlayWhenReady(false);
                            }
                            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
                            {
                                // If playback was paused before the call, the flag stays false and
                                // IDLE leaves it paused.
                                if (pausedByCall)
                                {
                                    player.setPlayWhenReady(true);
                                }
                                pausedByCall = false;
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure while reading the extras or driving the player is logged, and the
                // broadcast is otherwise ignored.
                ex.printStackTrace();
            }
        }
    };

}
