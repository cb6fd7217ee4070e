/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications through MediaHelper,
 * and saves each new registration token. A data payload is shown only if its optional "package"
 * check passes. A notification payload is shown as a plain title-and-body notification with the
 * fixed URI "startApp". The two payloads are handled one after the other, so a message that
 * carries both can produce two notifications. Any exception while handling a message is printed
 * and swallowed, so a malformed message does not crash the service.
 */
package com.garvimex.canlitv.firebase;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.media.launch.MediaHelper;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getData().size() > 0) {
                // Starts as true, so a data message with no "package" key, or an empty one, is
                // always shown.
                boolean packageExists = true;
                Map<String, String> messageData = remoteMessage.getData();
                String appPackageName = messageData.get("package");
                // Example: package "x" is installed and "packageExists" is "false", so true ==
                // false gives false and nothing is shown. A missing "packageExists" value parses
                // as false, so the notification then appears only when the package is absent.
                if(appPackageName!=null&&!appPackageName.equals("")) {
                    PackageManager packageManager = this.getPackageManager();
                    try {
                        // getPackageInfo throws when the package is not installed, and that
                        // exception is how absence is detected here.
                        packageManager.getPackageInfo(appPackageName, PackageManager.GET_META_DATA);
                    } catch (Exception ignored) {
                        packageExists = false;
                    }
                    // notify only when the install state matches the expected "packageExists" flag
                    packageExists = Boolean.parseBoolean(messageData.get("packageExists")) == packageExists;
                }
                if(packageExists) {
                    // Each flag goes through Boolean.parseBoolean, so a missing or non-"true"
                    // value becomes false; string fields are passed as they are and may be null.
                    MediaHelper.showNotificationWithImage(
                            this,
                            messageData.get("setNotificationID"),
                            messageData.get("setTicker"),
                            messageData.get("setContentIcon"),
                            messageData.get("setContentTitle"),
                            messageData.get("setContentText"),
                            Boolean.parseBoolean(messageData.get("NoClearEnabled")),
                            Boolean.parseBoolean(messageData.get("SoundEnabled")),
                            Boolean.parseBoolean(messageData.get("VibrationEnabled")),
                            Boolean.parseBoolean(messageData.get("openedReport")),
                            Boolean.parseBoolean(messageData.get("receivedReport")),
                            messageData.get("setUri")
                    );
                }
            }
            // Checked separately from the data branch, not as an else.
            if (remoteMessage.getNotification() != null) {
                // The title is used both as ticker text and as content title; the icon and
                // notification ID are empty strings.
                MediaHelper.showNotificationWithImage(
                        this,
                        "",
                        remoteMessage.getNotification().getTitle(),
                        "",//setContentIcon,
                        remoteMessage.getNotification().getTitle(),//setContentTitle,
                        remoteMessage.getNotification().getBody(),//setContentText,
                        false,//NoClearEnabled,
                        true, //SoundEnabled,
                        true,//VibrationEnabled,
                        false,//isOpenedReport,
                        false, //isReceivedReport,
                        "startApp"//setUri
                );
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored under "firebaseToken" in the "DB" preferences file, the same file
        // the fragments read settings from; apply() writes in the background.
        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("firebaseToken",token);
        edit.apply();
    }
}
