/*
 * Sends device status reports and socket events. sendDeviceReport reads the report URL from the
 * "DB" preferences and posts six form fields through HttpClient on a new background thread,
 * ignoring the reply. It returns early, sending nothing, when no URL is stored or ServiceUtils
 * reports no network. sendEvent emits a JSON payload over the shared Main.socket.
 */
package app.media.launch;

import android.content.Context;

import com.garvimex.canlitv.activity.Main;

import java.util.HashMap;

import org.json.JSONObject;

import io.socket.client.Socket;

public class Reporter
{
  public static void sendDeviceReport(final Context context, final long deviceNo, final String deviceHash, final String userId, final String mediaNo, final String status, final String message)
  {
    final String reportUrl = context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("ReportServerUrl", "");
    if ((reportUrl.equals("")) || (!ServiceUtils.isNetworkAvailable(context))) {
      return;
    }
    // HttpClient.sendRequest blocks, so each report gets its own thread and the caller returns at
    // once.
    new Thread(new Runnable()
    {
      public void run()
      {
        HashMap<String, String> fields = new HashMap<String, String>();
        // The numeric device number is sent as its decimal string.
        fields.put("DeviceNo", String.valueOf(deviceNo));
        fields.put("DeviceHash", deviceHash);
        fields.put("UserID", userId);
        fields.put("MediaNo", mediaNo);
        fields.put("Status", status);
        fields.put("Message", message);
        new HttpClient().sendRequest(reportUrl, fields, null, null);
      }
    }).start();
  }
  
  /**
   * Does nothing until Main.socket is set and its connected() returns true.
   */
  public static void sendEvent(String event, JSONObject data)
  {
    Socket sender = Main.socket;
    if (sender == null) {
      return;
    }
    if (sender.connected()) {
      // Nothing is queued or retried, and there is no acknowledgement.
      Main.socket.emit(event, data);
    }
  }
}
