/*
 * Shows a channel's program schedule as one tab per day, fetched from the schedule API using the
 * channel position passed in the intent. A worker thread downloads a JSON array. On the UI thread
 * each element becomes a tab labelled by its "name", plus a ProgramGuide of hour/name entries
 * appended to the static schedules list, so tab index i and schedules index i describe the same
 * day. A ViewPager adapter sized to the tab count is then linked to the tabs in both directions,
 * and the tab flagged active is selected.
 */
package com.garvimex.canlitv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garvimex.canlitv.R;

import app.listing.ProgramEntry;
import app.listing.ProgramGuide;
import app.listing.DaySchedulePagerAdapter;
import app.media.launch.HttpClient;
import app.media.launch.MediaHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Schedule extends AppCompatActivity
{
    private SharedPreferences prefs;
    private TabLayout tabLayout;
    /**
     * Index of the tab to select after loading. It stays 0 when no element is flagged active or
     * the load fails.
     */
    private int activeTab = 0;
    /**
     * Static, so it is shared by every instance and outlives the activity. Each successful parse
     * clears and refills it.
     */
    public static List<ProgramGuide> schedules = new ArrayList<>();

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

        setContentView(R.layout.activity_schedule);

        Intent intent = getIntent();
        final String mediaName = intent.getStringExtra("MediaName");
        final int mediaPosition = intent.getIntExtra("MediaPosition", 0);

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

        final ProgressBar progressBar = findViewById(R.id.progressBar);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient httpClient = new HttpClient();
                // The position is appended as the c query parameter; it is 0 when the extra is
                // missing.
                String responseString = httpClient.sendRequest(
                        "http://backend.example/canlitv/yayin_api.php?c=" + mediaPosition, null, null,
                        MediaHelper.getUserAgent(Schedule.this, prefs));

                // Turns the HTML apostrophe entity into a plain apostrophe before JSON parsing, so
                // titles show the character itself.
                final String responseStr = responseString.replace("&#39;", "'");

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isFinishing() == false)
                        {
                            progressBar.setVisibility(View.GONE);

                            // An empty body or the "error" marker skips parsing, but the tab
                            // selection below still runs and finds no tab.
                            if (!responseStr.equals("") && !responseStr.equals("error"))
                            {
                                try
                                {
                                    JSONArray responseArray = new JSONArray(responseStr);
                                    // Cleared only after the outer array parsed, so a body that is
                                    // not a JSON array leaves the previous contents in place.
                                    schedules.clear();

                                    for (int i = 0; i < responseArray.length(); i++)
                                    {
                                        JSONObject jsonObject = responseArray.getJSONObject(i);
                                        tabLayout.addTab(tabLayout.newTab().setText(jsonObject.getString("name")));
                                        List<ProgramEntry> programList = new ArrayList<>();

                                        JSONArray progArray = jsonObject.getJSONArray("prog");
                                        for (int j = 0; j < progArray.length(); j++)
                                        {
                                            JSONObject progObject = progArray.getJSONObject(j);
                                            programList.add(new ProgramEntry(progObject.getString("hour"),
                                                    progObject.getString("name")));
                                        }

                                        schedules.add(new ProgramGuide(programList));

                                        // If several elements are flagged active, the last one
                                        // wins. An element without an "active" key throws and ends
                                        // the loop.
                                        if (jsonObject.getBoolean("active"))
                                        {
                                            activeTab = i;
                                        }
                                    }

                                    // Built after the loop, so the page count equals the number of
                                    // tabs added. If an exception stops the loop part way, no
                                    // adapter is created, while the tabs already added stay
                                    // visible.
                                    DaySchedulePagerAdapter tabPagerAdapter = new DaySchedulePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

                                    ViewPager viewPager = findViewById(R.id.pager);
                                    viewPager.setAdapter(tabPagerAdapter);
                                    // Pager swipes move the tab indicator here, and the listener
                                    // added below moves the pager when a tab is tapped.
                                    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

                                    tabLayout.addOnTabSelectedListener(new ScheduleTabListener(Schedule.this, viewPager));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // Selection happens after both listeners are attached, so the pager
                            // follows to the active day.
                            TabLayout.Tab tab = tabLayout.getTabAt(activeTab);

                            if (tab != null)
                            {
                                tab.select();
                            }
                        }
                    }
                });
            }
        });

        thread.start();
    }
}
