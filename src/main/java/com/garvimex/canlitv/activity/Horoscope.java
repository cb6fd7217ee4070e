/*
 * Shows one horoscope sign whose name, image resource and source page URL arrive as intent extras.
 * It then downloads that page on a worker thread and fills the description with the text pulled
 * out by a regular expression. The progress bar hides when the download ends, even if nothing
 * matched.
 */
package com.garvimex.canlitv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garvimex.canlitv.R;

import app.media.launch.HttpClient;
import app.media.launch.MediaHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Horoscope extends AppCompatActivity
{
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        if (useDarkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_horoscope);

        Intent intent = getIntent();
        final String name = intent.getStringExtra("HoroscopeName");
        // Defaults to 0 when the extra is missing; 0 is not a valid resource id, so no image is
        // shown then.
        final int logo = intent.getIntExtra("HoroscopeLogo", 0);
        final String url = intent.getStringExtra("HoroscopeUrl");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        // Blank title because the sign name is shown in its own text view below.
        setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        final ProgressBar loadingBar = findViewById(R.id.LoadingBar);

        TextView horoscopeName = findViewById(R.id.HoroscopeName);
        horoscopeName.setText(name);

        ImageView horoscopeLogo = findViewById(R.id.HoroscopeLogo);
        horoscopeLogo.setImageResource(logo);

        final TextView horoscopeContent = findViewById(R.id.HoroscopeDescription);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient httpClient = new HttpClient();
                final String responseString = httpClient.sendRequest(
                        url, null, null, MediaHelper.getUserAgent(Horoscope.this, prefs));

                // The non-greedy group stops at the first closing paragraph tag after the heading
                // markup. Because dot does not match line breaks, text spread over several lines
                // is not captured.
                final Pattern regularExpressionPattern = Pattern.compile("Genel Durum </h3><p>(.*?)</p>");
                final Matcher matcher = regularExpressionPattern.matcher(responseString);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If the user left while the page was loading, the views are not touched.
                        if (isFinishing() == false)
                        {
                            loadingBar.setVisibility(View.GONE);

                            // find() takes the first match only; with no match the description
                            // keeps its layout text.
                            if (matcher.find())
                            {
                                horoscopeContent.setText(matcher.group(1));
                            }
                        }
                    }
                });
            }
        });

        thread.start();
    }
}
