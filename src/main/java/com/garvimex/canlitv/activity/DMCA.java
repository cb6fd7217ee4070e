/*
 * Shows a static page from its layout, in the dark theme when the shared "UseDarkTheme" preference
 * is set, with a back arrow that closes it.
 */
package com.garvimex.canlitv.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garvimex.canlitv.R;

public class DMCA extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        // The theme must be set before setContentView so the inflated views pick it up.
        if (useDarkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_dmca);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
