/*
 * Lets the signed-in user delete their account after typing their password and confirming in a
 * dialog. The button handler checks the password locally, and the dialog's Yes button calls
 * checkUserPassword. A server reply containing "success" chains into deleteAccount, so the delete
 * request is sent only after the password check passes. Each step first runs an InternetCheck and
 * then an Api request, each with its own progress dialog. Once the server confirms the deletion,
 * the device leaves its push topic, wipes the local database, preferences and external files, and
 * restarts at the login screen in a fresh task.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDeleteAccount extends AppCompatActivity {

    /**
     * Default shared preferences, cleared entirely once the server confirms the deletion.
     */
    private SharedPreferences prefs;
    private ActionBar ab;
    /**
     * Local database, opened here to read the current user and later used to reset all tables
     * during cleanup.
     */
    private LiquifyDatabase db;
    private EditText password;
    private Button btnDeleteAccount;
    /**
     * Current user, read once in onCreate; its id is sent with both requests and also names the
     * push topic to leave.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        db = new LiquifyDatabase(this);
        user = db.getCurrentUser();

        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        password = findViewById(R.id.password);
        btnDeleteAccount = findViewById(R.id.btnDeleteAccount);
        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a password made only of spaces counts as empty, and leading or
                // trailing spaces are never sent to the server.
                final String sPassword = password.getText().toString().trim();
                if (sPassword.isEmpty()) {
                    Toast.makeText(ActivityDeleteAccount.this, "Password can't be empty", Toast.LENGTH_SHORT).show();
                } else {
                    // Length is counted after trimming; for example "  abc1234 " trims to 7
                    // characters and is rejected here without any request being made.
                    if (sPassword.length() < 8) {
                        Toast.makeText(ActivityDeleteAccount.this, "Password must be at least 8 characters long", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Deletion needs a second, explicit confirmation: only Yes goes on to the
                        // server, while No just closes the dialog.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeleteAccount.this);
                        builder.setMessage(
                                Html.fromHtml(
                                        "Are you sure you want to completely delete your Liquify account and all it's data?<br><br>" +
                                        "<b>CAUTION</b>: This action is irreversible.")
                        ).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // sPassword is final so the anonymous listener can capture it; the
                                // value sent is the text read when the button was tapped, not the
                                // field's current text.
                                checkUserPassword(user.getId(), sPassword);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }
            }
        });

    }

    /**
     * The home (up) arrow closes this screen; the call still falls through to the superclass for
     * every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkUserPassword(final int userId, final String password) {
        // Progress dialog shared by the callbacks below; every path dismisses it: the offline
        // branch directly, and the reply handler before it looks at the body.
        final ProgressDialog pd = new ProgressDialog(ActivityDeleteAccount.this);
        pd.setMessage("Checking...");
        pd.show();
        // The connectivity check runs first, and its callback decides whether the Api request is
        // made at all.
        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if (isConnected) {
                    new Api(ActivityDeleteAccount.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject response) {
                            pd.dismiss();
                            if (success) {
                                try {
                                    // Only the presence of the keys is tested, not their values. A
                                    // reply with "success" starts the deletion and one with
                                    // "error" shows its "message"; a reply with both does both,
                                    // and one with neither shows nothing.
                                    if (response.has("success")) {
                                        deleteAccount(userId);
                                    }

                                    if (response.has("error")) {
                                        Toast.makeText(ActivityDeleteAccount.this, response.getString("message"), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (JSONException e) {
                                    // An error reply with no "message" key lands here and is only
                                    // logged, so the user sees no toast.
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(
                                        ActivityDeleteAccount.this,
                                        "Error occurred while getting response from server.",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }).checkUserPassword(userId, password);
                } else {
                    pd.dismiss();
                    Toast.makeText(
                            ActivityDeleteAccount.this,
                            "No internet connection",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }).execute();
    }

    /**
     * Sends the deletion request and, on success, clears the device's local state before sending
     * the user to the login screen.
     */
    private void deleteAccount(final int userId) {
        // Unlike in checkUserPassword, this dialog stays up on success until the topic
        // unsubscription finishes; each other path dismisses it directly.
        final ProgressDialog pd = new ProgressDialog(ActivityDeleteAccount.this);
        pd.setMessage("Deleting account...");
        pd.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if (isConnected) {
                    new Api(ActivityDeleteAccount.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject response) {
                            if (success) {
                                try {
                                    if (response.has("success")) {
                                        // The topic name is "user_" plus the id, e.g. "user_42"
                                        // for id 42. Cleanup and navigation sit inside the
                                        // completion listener, so they run only after the
                                        // unsubscribe task ends, whether or not it succeeded.
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + user.getId())
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(Task<Void> task) {
                                                        // The outcome is only logged; a failed unsubscribe
                                                        // does not stop the local cleanup below.
                                                        String msg = task.isSuccessful() ? "Successfully unsubscribe from topic" : "Failed to unsubscribe from topic";
                                                        Log.e("Sign Out", msg);
                                                        // delete data from SQLite db
                                                        db.resetTables();
                                                        // delete saved data from shared preferences
                                                        prefs.edit().clear().apply();
                                                        // delete all files in the app's external files directory
                                                        Liquify.deleteRecursive(getExternalFilesDir(null));

                                                        // Dismissed before finish() so the dialog does not
                                                        // outlive this activity.
                                                        pd.dismiss();

                                                        // start login page
                                                        Intent intent = new Intent(ActivityDeleteAccount.this, ActivityLogin.class);
                                                        // CLEAR_TASK together with NEW_TASK starts the login
                                                        // screen in a fresh task and removes the existing
                                                        // activities, so Back cannot return to screens of
                                                        // the deleted account.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });

                                    }

                                    // Error replies must dismiss the dialog here, because the
                                    // success branch leaves dismissal to the unsubscribe listener.
                                    if (response.has("error")) {
                                        pd.dismiss();
                                        Toast.makeText(ActivityDeleteAccount.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    // A malformed reply still closes the dialog, but the user gets
                                    // no message.
                                    pd.dismiss();
                                    e.printStackTrace();
                                }
                            } else {
                                pd.dismiss();
                                Toast.makeText(
                                        ActivityDeleteAccount.this,
                                        "Error occurred while getting response from server.",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }).deleteAccount(userId);
                } else {
                    pd.dismiss();
                    Toast.makeText(
                            ActivityDeleteAccount.this,
                            "No internet connection",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }).execute();
    }

}
