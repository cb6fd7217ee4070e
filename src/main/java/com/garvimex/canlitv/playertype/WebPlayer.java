/*
 * Shows the address from the launching intent in a WebView, with the media name as the activity
 * title. onCreate applies the theme preference and reads the MediaName, MediaUrl, Headers and
 * UserAgent extras. It gives the toolbar a back arrow that finishes the activity and turns on
 * JavaScript and DOM storage. It then loads the URL with request headers built from the Headers
 * JSON object. onDestroy releases the WebView.
 */
package com.garvimex.canlitv.playertype;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garvimex.canlitv.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a web address in a WebView, with the item's headers and user agent.
 */
public class WebPlayer extends AppCompatActivity
{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        // The theme is set before setContentView so the layout is inflated with it.
        if (useDarkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_webplayer);

        Intent intent = getIntent();
        String mediaName = intent.getStringExtra("MediaName");
        String mediaUrl = intent.getStringExtra("MediaUrl");
        String headers = intent.getStringExtra("Headers");
        String userAgent = intent.getStringExtra("UserAgent");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        setTitle(mediaName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // A null or empty agent keeps the WebView's own
        if (userAgent != null && !userAgent.equals(""))
        {
            webSettings.setUserAgentString(userAgent);
        }

        // Links open inside the player, not in a browser
        webView.setWebViewClient(new WebViewClient());

        Map<String, String> extraHeaders = new HashMap<>();
        if (headers != null && !headers.equals(""))
        {
            try
            {
                // Headers is a JSON object of name to value. For example,
                // {"Referer":"a","Range":"b"} yields only Referer. Each value is sent as its
                // toString() text.
                JSONObject jsonObject = new JSONObject(headers);
                JSONArray names = jsonObject.names();
                // An empty object has null names and length 0, so the loop does not run.
                for (int i = 0; i < jsonObject.length(); i++)
                {
                    // Range and User-Agent are not taken from the stored headers
                    if (names != null && !names.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !names.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                    {
                        extraHeaders.put(names.getString(i), jsonObject.get(names.getString(i)).toString());
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // With a null or empty Headers extra the map is empty, so no extra headers are sent.
        webView.loadUrl(mediaUrl, extraHeaders);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The null check covers the case where onCreate ended before webView was assigned.
        if (webView != null)
        {
            webView.destroy();
        }
    }
}
