/*
 * Startup gate that decides whether the app can open its main screen. It runs one worker thread
 * that first fetches an update notice for this package. If that notice is a JSON object, it is
 * stored and control jumps straight to checkForUpdate. Otherwise the thread registers the device
 * with the config endpoint and caches the returned identity, update, ad and server settings in the
 * "DB" preferences. The worker's paths end in checkForUpdate on the UI thread, which either
 * launches or offers another package or calls proceedToMain. proceedToMain opens Main only when a
 * device number, hash and media server URL are all present, and several dialogs restart Splash
 * itself to retry.
 */
package com.garvimex.canlitv.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvimex.canlitv.R;

import app.media.launch.HttpClient;
import app.media.launch.ServiceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Splash extends Activity
{
    private SharedPreferences prefs;
    /**
     * One editor is reused by onCreate and both network callbacks, so values put in one place are
     * written by whichever apply or commit runs next.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Cached from preferences at start and overwritten by a successful config response;
     * proceedToMain treats 0 as not registered.
     */
    private long deviceNo;
    private String deviceHash;
    private String mediaServerUrl;
    private String reportServerUrl;

    /**
     * Stores the flag and restarts this activity instead of continuing, so the next onCreate takes
     * the accepted path from the top.
     */
    private void acceptLicense()
    {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        prefsEdit.apply();

        Intent intent = new Intent(Splash.this, Splash.class);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing once the activity is finishing. When an update is flagged, it first tries to
     * launch the named package, and shows the update dialog only when no name is stored or no
     * launch intent exists.
     */
    private void checkForUpdate()
    {
        if (isFinishing() == false)
        {
            boolean updateStatus = prefs.getBoolean("UpdateStatus", false);

            if (updateStatus)
            {
                String updatePackageName = prefs.getString("UpdatePackageName", "");

                if (!updatePackageName.equals(""))
                {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(updatePackageName);

                    if (launchIntent != null)
                    {
                        // NEW_TASK starts the other app in its own task; this screen then closes.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        finish();
                    }
                    else
                    {
                        showUpdateDialog();
                    }
                }
                else
                {
                    showUpdateDialog();
                }
            }
            else
            {
                proceedToMain();
            }
        }
    }

    private void showLicenseDialog()
    {
        DialogInterface.OnClickListener acceptButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                acceptLicense();
            }
        };

        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        };

        // Not cancelable, so the only ways out are the two buttons: accept, or close the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.license_agreement_Title));
        builder.setView(R.layout.dialog_license_agreement);
        builder.setPositiveButton(getString(R.string.license_agreement_Continue), acceptButtonListener);
        builder.setNegativeButton(getString(R.string.license_agreement_Exit), cancelButtonListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The text is set after show(), because the custom view's children only exist once the
        // dialog has been created and shown.
        TextView licenseAgreementTextView = alertDialog.findViewById(R.id.message);
        if (licenseAgreementTextView != null)
        {
            licenseAgreementTextView.setText(getString(R.string.license_agreement_Message));
        }
    }

    /**
     * Offers the stored update message. The update button opens UpdateServer in a viewer and
     * closes, or falls through to proceedToMain when no server is stored. "Not now" and cancel
     * both close the activity.
     */
    private void showUpdateDialog()
    {
        final String updateServer = prefs.getString("UpdateServer", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(prefs.getString("UpdateMessage", ""));

        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.main_Update), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (!updateServer.equals(""))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(updateServer));
                    startActivity(intent);
                    finish();
                }
                else
                {
                    proceedToMain();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.main_NotNow), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Needs all three values from a past or current config response. Otherwise it shows a server
     * error dialog whose retry restarts Splash for a new round of requests.
     */
    private void proceedToMain()
    {
        if (deviceNo > 0 && !deviceHash.equals("") && !mediaServerUrl.equals(""))
        {
            Intent intent = new Intent(Splash.this, Main.class);
            startActivity(intent);
            finish();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.servererror_Title);
            builder.setMessage(R.string.servererror_Message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.servererror_TryAgain, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Splash.this, Splash.class);
                    startActivity(intent);
                    finish();
                }
            });

            builder.setNegativeButton(R.string.servererror_Cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    finish();
                }
            });

            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Mode 0 is MODE_PRIVATE, the same file the other screens read.
        prefs = getSharedPreferences("DB", 0);

        prefsEditor = prefs.edit();
        // apply() updates the in-memory preferences at once, so the read of this flag below sees
        // true.
        prefsEditor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        prefsEditor.apply();

        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");
        mediaServerUrl = prefs.getString("MediaServerUrl", "");
        reportServerUrl = prefs.getString("ReportServerUrl", "");

        boolean licenseIsOk = prefs.getBoolean(
                getString(R.string.license_agreement_LastUpdate), false);

        if (licenseIsOk)
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    HttpClient httpClient = new HttpClient();
                    // ServiceUtils encodes the package name before it is appended to the path.
                    // trim removes surrounding whitespace so "ok" compares equal even with a
                    // trailing newline.
                    String responseString = httpClient.sendRequest(
                            "https://raw.githubusercontent.com/example-org/license/master/" +
                                    ServiceUtils.encodePackageName(Splash.this.getPackageName()), null, null, null)
                            .trim();

                    // A valid update notice skips the config request; a malformed one falls through to it
                    if (!responseString.equals("") && !responseString.equals("error") &&
                            !responseString.equals("ok"))
                    {
                        try
                        {
                            // Anything that is not a JSON object throws here and falls through to
                            // the config request.
                            JSONObject responseJsonObject = new JSONObject(responseString);

                            prefsEditor.putString("UpdateMessage", responseJsonObject.getString("updateMessage"));
                            prefsEditor.putString("UpdatePackageName", responseJsonObject.getString("updatePackageName"));
                            prefsEditor.putString("UpdateServer", responseJsonObject.getString("updateServer"));
                            // Set to true so that checkForUpdate takes the update branch for this
                            // notice.
                            prefsEditor.putBoolean("UpdateStatus", true);

                            // commit() writes synchronously and reports success, and the UI step
                            // runs only if it succeeded. The return below skips the config request
                            // either way.
                            if (prefsEditor.commit())
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        checkForUpdate();
                                    }
                                });
                            }

                            // Reached only when every key of the notice parsed; a missing key
                            // throws before this point and falls through to the config request.
                            return;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Null Build fields are replaced with empty strings, so every form value is a
                    // string.
                    String manufacturer = Build.MANUFACTURER;
                    if (manufacturer == null)
                    {
                        manufacturer = "";
                    }

                    String model = Build.MODEL;
                    if (model == null)
                    {
                        model = "";
                    }

                    String osVersion = Build.VERSION.RELEASE;
                    if (osVersion == null)
                    {
                        osVersion = "";
                    }

                    String appName = "";

                    try
                    {
                        PackageManager packageManager = getPackageManager();
                        appName = packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(getPackageName(), 0))
                                .toString();
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("DeviceNo", String.valueOf(deviceNo));
                    params.put("DeviceHash", deviceHash);
                    params.put("Token", ServiceUtils.getToken(Splash.this));
                    params.put("UserID", ServiceUtils.getUserId(Splash.this));
                    params.put("DeviceManufacturer", manufacturer);
                    params.put("DeviceModel", model);
                    params.put("OsLanguage", Locale.getDefault().toString());
                    params.put("OsVersion", osVersion);
                    // Seconds since the epoch, so 1,700,000,000,123 ms becomes 1,700,000,000.
                    params.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                    params.put("TimeZone", ServiceUtils.getTimeZone());
                    params.put("AppName", appName);
                    params.put("PackageName", getPackageName());
                    // Fixed values sent as the version code and name, not read from the installed
                    // package's metadata.
                    params.put("VersionCode", String.valueOf(4));
                    params.put("VersionName", "1.2");

                    // The host comes from a string resource, so the config endpoint follows the
                    // build's resources.
                    String scriptUrl = "https://" + getString(R.string.app_host) + "/api/config.php";

                    HttpClient serverHttp = new HttpClient();
                    final String serverString = serverHttp.sendRequest(scriptUrl, params, null, null);

                    final String finalResponseStr;

                    // Attempt request twice if first attempt fails
                    if (serverString.equals("error"))
                    {
                        // Only the "error" marker triggers the single retry; an empty response is
                        // passed on unchanged.
                        finalResponseStr = new HttpClient().sendRequest(scriptUrl,
                                params, null, null);
                    }
                    else
                    {
                        finalResponseStr = serverString;
                    }

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Without a usable response, the cached values read in onCreate decide
                            // the outcome, so a device registered earlier can still reach Main.
                            if (finalResponseStr.equals("") || finalResponseStr.equals("error"))
                            {
                                checkForUpdate();
                            }
                            else
                            {
                                try
                                {
                                    JSONObject responseJsonObject = new JSONObject(finalResponseStr);

                                    // The in-memory fields are updated along with the editor
                                    // because proceedToMain reads the fields, not the preferences.
                                    deviceNo = responseJsonObject.getLong("deviceNo");
                                    deviceHash = responseJsonObject.getString("deviceHash");
                                    prefsEditor.putLong("DeviceNo", deviceNo);
                                    prefsEditor.putString("DeviceHash", deviceHash);

                                    prefsEditor.putBoolean("isLiteVersion", responseJsonObject.getBoolean("isLiteVersion"));

                                    prefsEditor.putString("UpdateMessage", responseJsonObject.getString("updateMessage"));
                                    prefsEditor.putString("UpdatePackageName", responseJsonObject.getString("updatePackageName"));
                                    prefsEditor.putString("UpdateServer", responseJsonObject.getString("updateServer"));
                                    prefsEditor.putBoolean("UpdateStatus", responseJsonObject.getBoolean("updateStatus"));

                                    prefsEditor.putInt("AdsPeriod", responseJsonObject.getInt("adsPeriod"));
                                    prefsEditor.putInt("AdsTimeout", responseJsonObject.getInt("adsTimeout"));

                                    prefsEditor.putBoolean("AdMobBannerAds", responseJsonObject.getBoolean("adMobBannerAds"));
                                    prefsEditor.putBoolean("AdMobInterstitialAds", responseJsonObject.getBoolean("adMobInterstitialAds"));
                                    prefsEditor.putString("AdMobBannerAdUnitId", responseJsonObject.getString("AdMobBannerAdUnitId"));
                                    prefsEditor.putString("AdMobBannerAdUnitId2", responseJsonObject.getString("AdMobBannerAdUnitId2"));
                                    prefsEditor.putString("AdMobInterstitialAdUnitId", responseJsonObject.getString("AdMobInterstitialAdUnitId"));

                                    mediaServerUrl = responseJsonObject.getString("mediaServerUrl");
                                    reportServerUrl = responseJsonObject.getString("reportServerUrl");
                                    prefsEditor.putString("MediaServerUrl", mediaServerUrl);
                                    prefsEditor.putString("ReportServerUrl", reportServerUrl);

                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk later, so checkForUpdate already reads the new
                                    // update settings.
                                    prefsEditor.apply();

                                    checkForUpdate();
                                }
                                catch (Exception e)
                                {
                                    // A missing or mistyped key lands here. Puts made before it
                                    // stay pending in the shared editor until a later apply or
                                    // commit, and any fields already assigned keep their new
                                    // values.
                                    checkForUpdate();
                                }
                            }
                        }
                    });
                }
            });

            thread.start();
        }
        else
        {
            // Shown when the flag is unset; accepting stores it and restarts the activity.
            showLicenseDialog();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
