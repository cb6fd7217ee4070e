/*
 * Opens with no layout of its own and closes itself three seconds later through a handler posted
 * on the main thread's looper.
 */
package com.garvimex.canlitv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SleepMode extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                finish();
            }
        }, 3000);
    }
}
