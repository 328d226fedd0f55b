/*
 * Lets the signed-in user choose a new password, checks it live as they type, and sends it to the
 * server after a confirmation dialog. Two text watchers feed setPasswordValidity. It redraws one
 * field's message line and icon, writes the shared validity flag, and then calls
 * checkIfFormIsComplete to enable or disable the change button. The button opens a yes/no dialog
 * whose yes runs changeUserPassword. That method checks connectivity first, then calls the API and
 * closes the screen on success. Both back and the up arrow go through a dialog before leaving.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.tasks.InternetCheck;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangePassword2 extends AppCompatActivity {

    private ActionBar ab;

    private User user;

    private LiquifyDatabase db;

    private EditText password, passwordC;
    private TextView passwordMsgView, passwordCMsgView;

    /**
     * Holds a single "password" key that both fields write to, so it follows whichever field's
     * check ran last; checkIfFormIsComplete checks the length rule again.
     */
    private HashMap<String, Boolean> validFields;
    private TextWatcher twPassword, twPasswordC;
    private Button btnChange;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password2);


        db = new LiquifyDatabase(this);
        // The id sent with the new password comes from this user, which is read once here and not
        // reloaded while the screen is open.
        user = db.getCurrentUser();


        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);


        password = findViewById(R.id.password);
        passwordC = findViewById(R.id.passwordC);
        passwordMsgView = findViewById(R.id.passwordMsgView);
        passwordCMsgView = findViewById(R.id.passwordCMsgView);
        btnChange = findViewById(R.id.btnChange);


        // The flag map has to exist before the watchers are attached, because every watcher run
        // calls setPasswordValidity, which writes to it.
        validFields = new HashMap<>();
        initValidFields();
        initTextWatchers();
        // Runs once with the flag false, so the button starts disabled.
        checkIfFormIsComplete();


        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage("Are you sure you want to change your password? This change is irreversible.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the field text untrimmed, while the watchers compare
                                // trimmed text; for example, "  abcdefgh" passes the checks as
                                // "abcdefgh" but is sent with its leading spaces.
                                changeUserPassword(user.getId(), password.getText().toString());
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sends the up arrow through the same exit confirmation as the back key instead of
            // leaving at once.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    private void initValidFields() {
        // Starts invalid, so the button stays off until a check passes.
        validFields.put("password", false);
    }



    private void initTextWatchers() {
        twPassword = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String pass = editable.toString().trim();
                String passC = passwordC.getText().toString().trim();

                // First-field rules: empty clears its message and icon, fewer than 8 trimmed
                // characters shows an error, and anything longer gets the check icon.
                if (TextUtils.isEmpty(pass)) {
                    setPasswordValidity(false, passwordMsgView, null);
                } else if (pass.length() < 8) {
                    setPasswordValidity(false, passwordMsgView, "Password must be at least 8 characters long");
                } else {
                    setPasswordValidity(true, passwordMsgView, null);
                }

                // This call runs last in this watcher, so its result is the value left under
                // "password" and decides the button, with the length rule.
                if (!TextUtils.isEmpty(passC)) {
                    if (TextUtils.isEmpty(pass)) {
                        setPasswordValidity(false, passwordCMsgView, "Password field is empty");
                        // Set after setPasswordValidity has just cleared this field's icon for the
                        // empty case above, so the error icon is what remains.
                        password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    } else if (!passC.equals(pass)) {
                        setPasswordValidity(false, passwordCMsgView, "Password don't match");
                    } else {
                        setPasswordValidity(true, passwordCMsgView, "Password match");
                    }
                } else {
                    // With the confirmation empty the flag always ends false here, so a valid
                    // first field alone never enables the button.
                    setPasswordValidity(false, passwordCMsgView, null);
                }
            }
        };

        twPasswordC = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only compares the two fields; the 8-character rule for the button is left to
                // checkIfFormIsComplete. Typing abcdefg into both stores true, but the button
                // stays off at 7 characters.
                String passC = editable.toString().trim();
                String pass = password.getText().toString().trim();

                if (TextUtils.isEmpty(passC)) {
                    setPasswordValidity(false, passwordCMsgView, null);
                } else if (TextUtils.isEmpty(pass)) {
                    setPasswordValidity(false, passwordCMsgView, "Password field is empty");
                } else if (!passC.equals(pass)) {
                    setPasswordValidity(false, passwordCMsgView, "Passwords don't match");
                } else {
                    setPasswordValidity(true, passwordCMsgView,"Passwords match");
                }
            }
        };

        password.addTextChangedListener(twPassword);
        passwordC.addTextChangedListener(twPasswordC);
    }



    private void setPasswordValidity(boolean valid, View v, String msg) {
        // Each call overwrites the one shared flag whichever field v is, so the button reflects
        // only the latest check.
        validFields.put("password", valid);

        // v picks which field's message line and icon to redraw, matched by view id.
        if (v.getId() == passwordMsgView.getId()) {
            if (msg != null) {
                if (passwordMsgView.getVisibility() == View.GONE) {
                    passwordMsgView.setVisibility(View.VISIBLE);
                }

                // For this field, only failing results come with a message, so this path sets no
                // success colour or icon.
                if (!valid) {
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);

                    passwordMsgView.setTextColor(getResources().getColor(R.color.red));
                }

                passwordMsgView.setText(msg);
            } else {
                if (passwordMsgView.getVisibility() == View.VISIBLE) {
                    passwordMsgView.setVisibility(View.GONE);
                }

                // With no message, a passing field gets the check icon and an empty or failing one
                // loses its icon.
                if (valid) {
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_correct, 0);
                } else {
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                passwordMsgView.setText(null);
            }
        }

        if (v.getId() == passwordCMsgView.getId()) {
            if (msg != null) {
                if (passwordCMsgView.getVisibility() == View.GONE) {
                    passwordCMsgView.setVisibility(View.VISIBLE);
                }

                // The confirmation line shows both outcomes: green with a check icon on a match,
                // red with an error icon otherwise.
                if (valid) {
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_correct, 0);
                    passwordCMsgView.setTextColor(getResources().getColor(R.color.green));
                } else {
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    passwordCMsgView.setTextColor(getResources().getColor(R.color.red));
                }

                passwordCMsgView.setText(msg);
            } else {
                if (passwordCMsgView.getVisibility() == View.VISIBLE) {
                    passwordCMsgView.setVisibility(View.GONE);
                }

                // In this class a null message for the confirmation is always passed with false,
                // so its icon is cleared whenever its message is hidden.
                if (!valid) {
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                passwordCMsgView.setText(null);
            }
        }


        // Re-evaluates the button after every check so the flag and the button state move
        // together.
        checkIfFormIsComplete();
    }


    private void checkIfFormIsComplete() {
        // Counts false flags; with the single key, fails ends as 0 or 1.
        int fails = 0;

        for (Map.Entry<String, Boolean> entry : validFields.entrySet()) {
            // Logs each key and flag at error level on every check.
            Log.e(entry.getKey(), String.valueOf(entry.getValue()));

            if (!entry.getValue()) {
                fails++;
            }
        }

        if (validFields.containsKey("password")) {
            // Needs both the stored flag and a trimmed length of at least 8; for example, a stored
            // true with "abcdefg" leaves the button disabled.
            btnChange.setEnabled(fails <= 0 && password.getText().toString().trim().length() >= 8);
        }
    }



    private void changeUserPassword(final int userId, final String password) {
        // The progress dialog is dismissed on each path below: offline, an invalid response, or
        // any parsed reply.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Changing password...");
        pd.show();

        // Connectivity is checked first; the Api is created and called only when the check reports
        // online.
        InternetCheck internetCheck = new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean online) {
                if (online) {
                    Api api = new Api(ActivityChangePassword2.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean validResponse, JSONObject jsonResponse) {
                            pd.dismiss();

                            if (validResponse) {
                                try {
                                    // success and error are tested separately; on success the
                                    // screen finishes after the toast is queued.
                                    if (jsonResponse.has("success")) {
                                        Toast.makeText(ActivityChangePassword2.this, "Password changed", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }

                                    if (jsonResponse.has("error")) {
                                        // A missing or non-integer status_code makes getInt throw,
                                        // so the catch below skips the error toast and only prints
                                        // the trace.
                                        jsonResponse.getInt("status_code");
                                        String errMsg = jsonResponse.getString("message");

                                        Toast.makeText(ActivityChangePassword2.this, errMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // When the API reports no valid response, a generic message is
                                // shown and the screen stays open for another try.
                                Toast.makeText(ActivityChangePassword2.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    api.changePassword(userId, password);
                } else {
                    pd.dismiss();
                    Toast.makeText(ActivityChangePassword2.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        internetCheck.execute();
    }


    @Override
    public void onBackPressed() {
        // Reached from both the back key and the up arrow; yes closes the screen without sending
        // any request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit without changing your password?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
