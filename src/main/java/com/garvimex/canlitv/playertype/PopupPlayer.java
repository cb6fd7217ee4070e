/*
 * Shows a stream in a draggable floating window above other apps and runs as a foreground service.
 * Each start command that carries an intent reads the media details from the "DB" shared
 * preferences and posts a notification whose tap broadcasts a stop action. It replaces any earlier
 * overlay with a freshly inflated window two thirds as wide as the shorter screen side. It then
 * builds a new ExoPlayer bound to the window's PlayerView and hands it to MediaHelper with
 * autostart "true". The close button, the notification tap, playback errors, the end of a
 * non-.bin/.ts stream and a missing URL or inflater all call stopService. onDestroy then releases
 * the player, removes the window and unregisters the receivers, while a phone state receiver
 * pauses playback during calls.
 */
package com.garvimex.canlitv.playertype;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ui.PlayerView;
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
import app.media.launch.MediaHelper;

/**
 * Popup media player service for playing stream overlay.
 *
 */
public class PopupPlayer extends Service
{
    // window manager for overlay
    private WindowManager windowManager;
    /**
     * The drag listener shares this object: it changes x and y in place and applies them through
     * updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;

    // overlay view containing player
    private View overlayView;

    // UI elements for player control
    private ProgressBar progressBar;
    /**
     * The controller visibility listener shows the close and drag buttons only while the playback
     * controls are visible.
     */
    private ImageButton dragButton;
    private ImageButton closeButton;


    // media URL and headers
    private String mediaUrl;
    /**
     * Loaded from preferences on each start and used again when a .bin or .ts stream ends and is
     * prepared once more.
     */
    private String mediaType;
    private String headers;
    private String userAgent;

    private SimpleExoPlayer player;


    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered; the service is driven only by start commands and broadcasts.
        return null;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // player stays null when the URL was empty or no start command ran.
        if (player != null)
        {
            player.stop();
            player.release();
        }

        // A window added through WindowManager stays on screen after the service ends unless it is
        // removed here.
        if (windowManager != null && overlayView != null)
        {
            windowManager.removeView(overlayView);
        }

        // The last phone state is static, so resetting it lets the next run react to its first
        // state even if it equals the last one seen.
        if (lastPhoneState != null && !lastPhoneState.equals(""))
        {
            lastPhoneState = "";
        }

        // unregisterReceiver throws for a receiver that was never registered, as after a start
        // without an intent; the exception is only logged.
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

        // Passing true also removes the notification. Unlike BackgroundPlayer, this service
        // broadcasts no stopped status.
        stopForeground(true);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Media details come from the "DB" preferences under PopupPlayer_ keys, not from the
            // intent, so they must be stored before the start. A missing key becomes an empty
            // string, and an empty URL stops the service below.
            SharedPreferences prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
            String mediaName = prefs.getString("PopupPlayer_MediaName", "");
            mediaUrl = prefs.getString("PopupPlayer_MediaUrl", "");
            mediaType = prefs.getString("PopupPlayer_MediaType", "");
            headers = prefs.getString("PopupPlayer_Headers", "");
            userAgent = prefs.getString("PopupPlayer_UserAgent", "");

            // pending intent for stopping the popup player service
            PendingIntent pendingSelfIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.PopupPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the notification sends the stop broadcast that stopReceiver handles, so a
            // tap closes the popup.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PopupPlayer");
            notificationBuilder.setContentTitle(mediaName);
            notificationBuilder.setContentText(getString(R.string.standoutplayer_NotificationMessage));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_popupplayer);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(pendingSelfIntent);
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setWhen(System.currentTimeMillis());
            // Public visibility shows the full notification on the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // From Android O on, the notification needs an existing channel, so the channel is
            // created before build. Creating it again with the same id is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null)
                {
                    NotificationChannel mNotificationChannel = new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN);
                    mNotificationManager.createNotificationChannel(mNotificationChannel);
                }
            }
            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 2 keeps this notification apart from BackgroundPlayer's id 1.
            startForeground(2, notification);


            // get layout inflater and create overlay view from layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater no overlay can be built, so the else branch stops the service.
            if (inflater != null)
            {
                // A start while the popup shows replaces its window
                if (windowManager != null && overlayView != null)
                {
                    // Removing the old view first keeps a second start from leaving behind a
                    // window whose only reference is about to be overwritten.
                    windowManager.removeView(overlayView);
                }
                overlayView = inflater.inflate(R.layout.popup_player, null);

                // get window manager service for overlay display
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                // set window layout parameters based on android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // From O on, TYPE_APPLICATION_OVERLAY is the window type for overlays; older
                    // versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the app
                    // underneath and lets touches outside the window pass through.
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }
                else
                {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }
                // TOP|START makes x and y offsets from the top-left corner, here 5 px in from each
                // edge.
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                layoutParams.x = 5;
                layoutParams.y = 5;

                // calculate two-thirds of the shorter screen side for popup width
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                // Example: a 1080x1920 portrait screen gives 2*1080/3 = 720 px. Multiplying before
                // dividing keeps more precision, so 1001 gives 667 rather than 666. The height
                // stays WRAP_CONTENT.
                if (screenWidth > screenHeight)
                {
                    layoutParams.width = (2 * screenHeight / 3);
                }
                else
                {
                    layoutParams.width = (2 * screenWidth / 3);
                }

                // add overlay view to window manager
                windowManager.addView(overlayView, layoutParams);

                // setup close button
                closeButton = overlayView.findViewById(R.id.closeButton);
                // Close stops the service, and onDestroy then removes the window and releases the
                // player.
                closeButton.setOnClickListener(v ->
                {
                    Intent popupPlayerIntent = new Intent(PopupPlayer.this, PopupPlayer.class);
                    stopService(popupPlayerIntent);
                });

                // setup drag button with touch listener for manual positioning
                dragButton = overlayView.findViewById(R.id.dragButton);
                // Dragging works from raw screen coordinates, which do not shift when the window
                // moves, so the offset stays steady while the window follows the finger.
                dragButton.setOnTouchListener(new View.OnTouchListener()
                {
                    // variables to track initial touch position
                    private int startX;
                    private int startY;
                    private float touchX;
                    private float touchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            // when finger first touches the screen, start drag operation
                            case MotionEvent.ACTION_DOWN:
                            {
                                // The window position and finger position at touch-down are the
                                // reference for every later move.
                                startX = layoutParams.x;
                                startY = layoutParams.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                return true;
                            }

                            // when finger is released, stop drag operation
                            case MotionEvent.ACTION_UP:
                            {
                                // Consuming UP ends the gesture, and the window keeps its last
                                // position.
                                return true;
                            }

                            // when finger is moved on the screen, update overlay position
                            case MotionEvent.ACTION_MOVE:
                            {
                                // Example: with the window at x=5 and the finger down at rawX 100,
                                // moving to 160 gives x = 5 + 60 = 65. The float delta is cut to
                                // whole pixels.
                                layoutParams.x = (startX + (int) (event.getRawX() - touchX));
                                layoutParams.y = (startY + (int) (event.getRawY() - touchY));
                                windowManager.updateViewLayout(overlayView, layoutParams);
                                return true;
                            }
                            default:
                                // Other actions, such as CANCEL, are not consumed.
                                return false;
                        }
                    }
                });

                // An empty URL skips the player entirely and stops the service, and onDestroy
                // takes down the window.
                if (!mediaUrl.equals(""))
                {
                    // get references to UI elements
                    progressBar = overlayView.findViewById(R.id.progressBar);
                    PlayerView playerView = overlayView.findViewById(R.id.playerView);
                    playerView.requestFocus();
                    // The buttons follow the controller, so they appear and hide together with the
                    // playback controls.
                    playerView.setControllerVisibilityListener(visibility ->
                    {
                        if (visibility == View.VISIBLE)
                        {
                            closeButton.setVisibility(View.VISIBLE);
                            dragButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            closeButton.setVisibility(View.GONE);
                            dragButton.setVisibility(View.GONE);
                        }
                    });

                    // create adaptive track selection factory and player
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                    // A start while playing replaces the player of the start before it
                    if (player != null)
                    {
                        player.stop();
                        player.release();
                    }
                    // The old player is stopped and released before the field is replaced, so only
                    // one player is held at a time.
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
                            // ready: hide progress while playing
                            if (playbackState == Player.STATE_READY)
                            {
                                // READY with playWhenReady hides the spinner, and READY while
                                // paused leaves it as it was. Buffering and idle states go to the
                                // else branch and show it.
                                if (playWhenReady) progressBar.setVisibility(View.GONE);
                            }
                            // ended
                            else if (playbackState == Player.STATE_ENDED)
                            {
                                // guessFileName builds a name from the URL path. A name ending in
                                // .bin or .ts is prepared again with autostart "true", and any
                                // other name stops the service. For example, .../live.ts reloads
                                // and .../clip.mp4 stops.
                                String extension = URLUtil.guessFileName(mediaUrl, null, null);
                                if (extension.endsWith(".bin") || extension.endsWith(".ts"))
                                {
                                    MediaHelper.prepareMediaPlayer(PopupPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                                }
                                else
                                {
                                    Intent popupPlayerIntent = new Intent(PopupPlayer.this, PopupPlayer.class);
                                    stopService(popupPlayerIntent);
                                }
                            }
                            else
                            {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }


                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
                        {
                        }


                        @Override
                        public void onPlayerError(ExoPlaybackException error)
                        {
                            // Any playback error ends the service, and onDestroy then cleans up
                            // the window and the player.
                            Intent popupPlayerIntent = new Intent(PopupPlayer.this, PopupPlayer.class);
                            stopService(popupPlayerIntent);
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
                    // Binding the player to the PlayerView renders video into the popup and drives
                    // its controller, whose visibility toggles the buttons.
                    playerView.setPlayer(player);

                    // Popup playback always passes autostart "true", while BackgroundPlayer passes
                    // the AutoStart extra.
                    MediaHelper.prepareMediaPlayer(PopupPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                }
                else
                {
                    // After this stopService call, the method still goes on to register both
                    // receivers below for this start.
                    Intent popupPlayerIntent = new Intent(PopupPlayer.this, PopupPlayer.class);
                    stopService(popupPlayerIntent);
                }
            }
            else
            {
                Intent popupPlayerIntent = new Intent(PopupPlayer.this, PopupPlayer.class);
                stopService(popupPlayerIntent);
            }

            // register receiver to handle notification stop button click
            IntentFilter stopReceiverIntentFilter = new IntentFilter();
            stopReceiverIntentFilter.addAction(getPackageName() + ".receiver.PopupPlayerStop");
            // The action matches the notification's PendingIntent, so taps arrive in stopReceiver.
            registerReceiver(stopReceiver, stopReceiverIntentFilter);

            // register receiver to handle phone call state changes
            IntentFilter phoneStateIntentFilter = new IntentFilter();
            phoneStateIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, phoneStateIntentFilter);
        }

        // return start not sticky flag
        return START_NOT_STICKY;
    }


    // broadcast receiver for stop button clicks
    BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent popupPlayerIntent = new Intent(context, PopupPlayer.class);
            // Stopping through the receiving context leads to onDestroy, which unregisters this
            // receiver.
            context.stopService(popupPlayerIntent);
        }
    };


    // last known phone state to avoid repeat triggers
    private static String lastPhoneState;

    /**
     * Static, so the value outlives a single instance until onDestroy resets it. BackgroundPlayer
     * keeps its own separate copy.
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
                        // The state is recorded even without a player, for example after an empty
                        // URL, so that change is not acted on later.
                        if (player != null)
                        {
                            // Ringing calls setPlayWhenReady(false) and shows the toast only when
                            // getPlayWhenReady() is true. OFFHOOK always calls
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
