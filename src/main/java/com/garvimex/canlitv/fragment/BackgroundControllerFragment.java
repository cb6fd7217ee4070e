/*
 * Shows a controller bar for the BackgroundPlayer service with the current media name and full
 * title, plus a button that stops the service. While resumed, it listens for the
 * "<package>.receiver.backgroundPlayerStatus" broadcast to show or hide the bar and refresh its
 * texts. On each resume it also reads the player's static fields, so the bar matches the service
 * even if broadcasts went out while paused. The views are bound in onCreateView, which runs before
 * onResume, so the receiver and updateState can use them.
 */
package com.garvimex.canlitv.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.playertype.BackgroundPlayer;

import app.media.launch.ServiceUtils;

public class BackgroundControllerFragment extends Fragment {

    private TextView mediaNameView;
    private TextView descriptionView;
    private RelativeLayout controllerLayout;

    private void updateState(Context context) {
        // Asks whether the service is running rather than relying on the last broadcast; the texts
        // come from BackgroundPlayer's static mediaName and fullTitle.
        if (ServiceUtils.isServiceRunning(context, BackgroundPlayer.class)) {
            mediaNameView.setText(BackgroundPlayer.mediaName);
            descriptionView.setText(BackgroundPlayer.fullTitle);
            controllerLayout.setVisibility(View.VISIBLE);
        }else{
            controllerLayout.setVisibility(View.GONE);
        }
    }
    private BroadcastReceiver statusReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("Status");
            // A missing "Status" extra is treated the same as "stopped"; any other value shows the
            // bar.
            if(state == null || state.equals("stopped")){
                controllerLayout.setVisibility(View.GONE);
            }else{
                controllerLayout.setVisibility(View.VISIBLE);
            }
            // The texts are set even when the bar is hidden; a missing extra leaves the TextView
            // empty.
            mediaNameView.setText(intent.getStringExtra("MediaName"));
            descriptionView.setText(intent.getStringExtra("FullTitle"));
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Context c = this.getContext();
        if(c!=null){
            try {
                // unregisterReceiver throws if the receiver is not registered, for example when
                // onResume had no context, so the error is caught and printed.
                c.unregisterReceiver(statusReceiver);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context c = this.getContext();
        if(c!=null){
            IntentFilter filter = new IntentFilter();
            // The action is built from the package name, and the sender must broadcast exactly
            // this string.
            filter.addAction(c.getPackageName() + ".receiver.backgroundPlayerStatus");
            // Registering before updateState means a status change after the snapshot still
            // reaches the receiver.
            c.registerReceiver(statusReceiver, filter);
            updateState(c);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_backgroundcontroller, container, false);

        controllerLayout = rootView.findViewById(R.id.BackgroundControllerRelativeLayout);

        ImageButton playButton = rootView.findViewById(R.id.playButton);
        playButton.setOnClickListener((view) -> {
            Context c = this.getContext();
            if(c!=null) {
                // Stops the service and hides the bar at once instead of waiting for a status
                // broadcast.
                c.stopService(new Intent(this.getContext(), BackgroundPlayer.class));
            }
            controllerLayout.setVisibility(View.GONE);
        });

        mediaNameView = rootView.findViewById(R.id.MediaName);
        descriptionView = rootView.findViewById(R.id.Description);

        return  rootView;
    }
}
