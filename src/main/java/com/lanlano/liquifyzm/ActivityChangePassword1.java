/*
 * First step of a password change: it checks the typed password for the current user against the
 * server before the next step may open. onCreate loads the user from the local database and wires
 * the Next button. That button validates the input locally and then calls checkUserPassword, which
 * runs InternetCheck, then an Api request. On a "success" reply it opens ActivityChangePassword2
 * and closes this screen.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.tasks.InternetCheck;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangePassword1 extends AppCompatActivity {

    private ActionBar actionBar;
    private EditText password;
    private Button btnNext;

    private LiquifyDatabase database;
    /**
     * Loaded once in onCreate; only its id is sent with the password check.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password1);

        database = new LiquifyDatabase(this);
        user = database.getCurrentUser();

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        password = findViewById(R.id.password);
        btnNext = findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is trimmed before both checks and sending, so surrounding spaces never
                // form part of the password that is checked.
                String passwordValue = password.getText().toString().trim();
                if (passwordValue.isEmpty()) {
                    Toast.makeText(ActivityChangePassword1.this, "Password can't be empty", Toast.LENGTH_SHORT).show();
                }
                else if (passwordValue.length() < 8) {
                    Toast.makeText(ActivityChangePassword1.this, "Password must be at least 8 characters long", Toast.LENGTH_SHORT).show();
                }
                else {
                    checkUserPassword(user.getId(), passwordValue);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow simply closes this screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog while connectivity and then the password are checked; every branch
     * dismisses it first. An "error" reply shows the server's message and leaves the user here to
     * try again.
     */
    private void checkUserPassword(int userId, final String password) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking...");
        progressDialog.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if (connected) {
                    new Api(ActivityChangePassword1.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean status, JSONObject response) {
                            progressDialog.dismiss();
                            if (status) {
                                try {
                                    if (response.has("success")) {
                                        startActivity(new Intent(ActivityChangePassword1.this, ActivityChangePassword2.class));
                                        // Finishing here means going back from the second step
                                        // does not return to this one.
                                        finish();
                                    }
                                    if (response.has("error")) {
                                        Toast.makeText(ActivityChangePassword1.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Toast.makeText(ActivityChangePassword1.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).checkUserPassword(userId, password);
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(ActivityChangePassword1.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
}
