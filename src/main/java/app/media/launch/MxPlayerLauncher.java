package app.media.launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MxPlayerLauncher {
    private static final String[] PACKAGES = {"com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad"};

    /**
     * Opens the address in MX Player (pro, else free) through its public intent interface, with the
     * headers and user agent as its "headers" extra. Without MX Player, opens the free one's store page.
     */
    public static void launch(Context context, String url, String headers, String userAgent) {
        List<String> headerPairs = new ArrayList<>();
        if (userAgent != null && !userAgent.equals("")) {
            headerPairs.add("User-Agent");
            headerPairs.add(userAgent);
        }
        if (headers != null && !headers.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(headers);
                JSONArray names = jsonObject.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    // Range and User-Agent are not taken from the stored headers
                    String name = names.getString(i);
                    if (!name.toLowerCase(Locale.ENGLISH).equals("range") && !name.toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                        headerPairs.add(name);
                        headerPairs.add(jsonObject.get(name).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (String packageName : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception e) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.setPackage(packageName);
            intent.putExtra("headers", headerPairs.toArray(new String[0]));
            context.startActivity(intent);
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGES[1])));
    }
}
