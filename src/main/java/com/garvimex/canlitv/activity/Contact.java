/*
 * Collects a name, an email and a message, refuses to send while any field is empty, and posts the
 * three values as a form to the contact endpoint. The request runs on a worker thread behind a
 * progress dialog that cannot be cancelled. When the call returns, the UI thread closes the dialog
 * and the screen, whatever the result.
 */
package com.garvimex.canlitv.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garvimex.canlitv.R;

import app.media.launch.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class Contact extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        // The theme has to be applied before setContentView inflates the layout, otherwise the
        // views keep the default theme.
        if (useDarkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_contact);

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

        final EditText name = findViewById(R.id.name);
        final EditText email = findViewById(R.id.email);
        final EditText message = findViewById(R.id.message);

        Button send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String nameStr = name.getText().toString();
                String emailStr = email.getText().toString();
                String messageStr = message.getText().toString();

                // Checks run in field order, so only the first empty field gets focus and nothing
                // is sent. Text made only of spaces counts as filled.
                if (nameStr.equals(""))
                {
                    name.requestFocus();
                    return;
                }

                if (emailStr.equals(""))
                {
                    email.requestFocus();
                    return;
                }

                if (messageStr.equals(""))
                {
                    message.requestFocus();
                    return;
                }

                final ProgressDialog progressDialog = new ProgressDialog(Contact.this);
                // Not cancelable, so the user cannot dismiss the dialog and keep working on the
                // form while the request is in flight.
                progressDialog.setCancelable(false);
                progressDialog.show();

                final Map<String, String> params = new HashMap<>();
                params.put("name", nameStr);
                params.put("email", emailStr);
                params.put("message", messageStr);

                // Network calls are not allowed on the main thread, so the request runs on a plain
                // thread and hands back through runOnUiThread.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final HttpClient httpClient = new HttpClient();
                        // The response is ignored, so success and failure both end the same way.
                        httpClient.sendRequest(
                                "https://backend.example/canlitv/contact.php?app=example_canlitv",
                                params, null, null);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Skips the UI work when the activity is already finishing, for
                                // example after the back arrow was pressed during the request.
                                if (isFinishing() == false)
                                {
                                    progressDialog.dismiss();
                                    finish();
                                }
                            }
                        });
                    }
                });

                thread.start();
            }
        });
    }
}
