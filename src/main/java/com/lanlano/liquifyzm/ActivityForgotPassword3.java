/*
 * Final step of a password reset: the user enters a new password twice, the input is checked live
 * while typing, and after confirmation the email and new password are sent to the server. Two
 * TextWatchers call setPasswordValidity, which updates the message views and end-of-field icons.
 * It also records a single "password" entry in validFields and then calls checkIfFormIsComplete to
 * enable or disable the reset button. Both resetting and going back ask for confirmation in an
 * AlertDialog. The server call runs after an InternetCheck, and a success opens ActivityLogin.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen relies on the email extra from the previous step, which is what the server call
 * identifies the account by.
 */
public class ActivityForgotPassword3 extends AppCompatActivity {

    private EditText password, passwordC;
    private TextView passwordMsgView, passwordCMsgView;

    private Button btnReset;

    private NestedScrollView nsv;

    /**
     * The only key ever written is "password", and both watchers write it. The map therefore holds
     * whichever validity was set last.
     */
    private HashMap<String, Boolean> validFields;

    private TextWatcher twPassword;
    private TextWatcher twPasswordC;

    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_forgot_password3);

        Intent intent = getIntent();
        if (intent != null) {
            email = intent.getStringExtra("email");
        }

        nsv = findViewById(R.id.main);
        password = findViewById(R.id.password);
        passwordC = findViewById(R.id.passwordC);
        passwordMsgView = findViewById(R.id.passwordMsgView);
        passwordCMsgView = findViewById(R.id.passwordCMsgView);
        btnReset = findViewById(R.id.btnReset);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nsv.getLayoutParams();
        params.setMargins(0, Liquify.getStatusBarHeight(this), 0, 0);
        nsv.setLayoutParams(params);

        // The map must exist before initValidFields fills it. The first checkIfFormIsComplete then
        // sees false and starts with the reset button disabled.
        validFields = new HashMap<>();

        initValidFields();
        initTextWatchers();
        checkIfFormIsComplete();

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping Yes sends the raw field text. The length and match checks work on
                // trimmed copies.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage("Are you sure you want to reset your password? This change is irreversible.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetPassword(password.getText().toString());
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed so that it shows the same exit
        // confirmation. It then also falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initValidFields() {
        validFields.put("password", false);
    }

    private void initTextWatchers() {
        twPassword = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Editing the first field can change whether the two fields match, so this watcher
                // updates its own message first and then the confirm field's message.
                String pass = editable.toString().trim();
                String passC = passwordC.getText().toString().trim();

                if (TextUtils.isEmpty(pass)) {
                    setPasswordValidity(false, passwordMsgView, null);
                } else {
                    // For example, "abc1234" (7 characters) shows the length message, while
                    // "abc12345" (8 characters) shows the correct icon.
                    if (pass.length() < 8) {
                        setPasswordValidity(false, passwordMsgView, "Password must be at least 8 characters long");
                    } else {
                        setPasswordValidity(true, passwordMsgView, null);
                    }
                }

                // Because the confirm-field call comes second, the shared map entry ends up
                // holding the match result, or false when the confirm field is empty.
                if (!TextUtils.isEmpty(passC)) {
                    if (TextUtils.isEmpty(pass)) {
                        setPasswordValidity(false, passwordCMsgView, "Password field is empty");
                        // The earlier call with a null message cleared this field's icon. This
                        // line sets the error icon again, because an empty first field with a
                        // filled confirm field is an error.
                        password.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_error, 0);
                    } else {
                        if (!passC.equals(pass)) {
                            setPasswordValidity(false, passwordCMsgView, "Password don't match");
                        } else {
                            setPasswordValidity(true, passwordCMsgView, "Password match");
                        }
                    }
                } else {
                    setPasswordValidity(false, passwordCMsgView, null);
                }

            }
        };

        twPasswordC = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // This watcher does not check length. For example, "abc" typed in both fields
                // records a match as true, but checkIfFormIsComplete still keeps the button
                // disabled because 3 < 8.
                String passC = editable.toString().trim();
                String pass = password.getText().toString().trim();

                if (TextUtils.isEmpty(passC)) {
                    setPasswordValidity(false, passwordCMsgView, null);
                } else {
                    if (TextUtils.isEmpty(pass)) {
                        setPasswordValidity(false, passwordCMsgView, "Password field is empty");
                    } else {
                        if (!passC.equals(pass)) {
                            setPasswordValidity(false, passwordCMsgView, "Passwords don't match");
                        } else {
                            setPasswordValidity(true, passwordCMsgView, "Passwords match");
                        }
                    }
                }
            }
        };

        password.addTextChangedListener(twPassword);
        passwordC.addTextChangedListener(twPasswordC);
    }

    /**
     * The view argument picks which field's message and icon to update, compared by id. With a
     * null message the text is hidden and the icon follows isValid. With a message, the text is
     * shown, and a red error icon is applied when isValid is false.
     */
    private void setPasswordValidity(boolean isValid, View view, String msg) {
        validFields.put("password", isValid);

        // Comparison is by view id, so the two message views need distinct ids.
        if (view.getId() == passwordMsgView.getId()) {
            if (msg != null) {
                if (passwordMsgView.getVisibility() == View.GONE) passwordMsgView.setVisibility(View.VISIBLE);
                if (!isValid) {
                    password.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_error,0);
                    passwordMsgView.setTextColor(getResources().getColor(R.color.red));
                }
                passwordMsgView.setText(msg);
            } else {
                if (passwordMsgView.getVisibility() == View.VISIBLE) passwordMsgView.setVisibility(View.GONE);
                if (isValid)
                    password.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_correct,0);
                else
                    password.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                passwordMsgView.setText(null);
            }
        }

        if (view.getId() == passwordCMsgView.getId()) {
            if (msg != null) {
                if (passwordCMsgView.getVisibility() == View.GONE) passwordCMsgView.setVisibility(View.VISIBLE);
                if (isValid) {
                    // Only the confirm field gets a green colour and a correct icon for a valid
                    // message such as "Passwords match".
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_correct,0);
                    passwordCMsgView.setTextColor(getResources().getColor(R.color.green));
                } else {
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_error,0);
                    passwordCMsgView.setTextColor(getResources().getColor(R.color.red));
                }
                passwordCMsgView.setText(msg);
            } else {
                if (passwordCMsgView.getVisibility() == View.VISIBLE)
                    passwordCMsgView.setVisibility(View.GONE);
                if (!isValid)
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                passwordCMsgView.setText(null);
            }
        }
        // Every validity change rechecks the form, so the button state tracks each keystroke.
        checkIfFormIsComplete();
    }

    /**
     * validFields has a single entry, so the button is enabled only when that entry is true and
     * the trimmed password has at least 8 characters. For example, a matching pair of "password1"
     * enables it, and a matching pair of "pass" does not.
     */
    private void checkIfFormIsComplete() {
        int invalidCount = 0;

        for (Map.Entry<String, Boolean> entry : validFields.entrySet()) {
            // Each entry is written to the error log on every check.
            Log.e(entry.getKey(), String.valueOf(entry.getValue()));
            if (!entry.getValue()) {
                invalidCount++;
            }
        }

        // If the key were absent, the button would keep its current state.
        if (validFields.containsKey("password")) {
            if (invalidCount <= 0 && password.getText().toString().trim().length() >= 8) {
                btnReset.setEnabled(true);
            } else {
                btnReset.setEnabled(false);
            }
        }

    }

    /**
     * The parameter password hides the EditText field of the same name inside this method.
     */
    private void resetPassword(String password) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Changing password...");
        pd.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean status) {
                if (status) {
                    new Api(ActivityForgotPassword3.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject response) {
                            pd.dismiss();
                            if (success) {
                                try {
                                    // finish() after starting ActivityLogin removes this screen,
                                    // so pressing back from login does not return here.
                                    if (response.has("success")) {
                                        Toast.makeText(ActivityForgotPassword3.this, "Password changed", Toast.LENGTH_SHORT).show();
                                        Intent login = new Intent(ActivityForgotPassword3.this, ActivityLogin.class);
                                        startActivity(login);
                                        finish();
                                    }
                                    if (response.has("error")) {
                                        // getInt throws JSONException when "status_code" is
                                        // absent. That skips the message toast and lands in the
                                        // catch, which only prints the stack trace.
                                        int status_code = response.getInt("status_code");
                                        Toast.makeText(ActivityForgotPassword3.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityForgotPassword3.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).changePassword(email, password);
                } else {
                    pd.dismiss();
                    Toast.makeText(ActivityForgotPassword3.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Unlike the previous step, a confirmed exit only finishes this screen and does not open
     * another one.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Are you sure exit without resetting your password?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog ad = alert.create();
        ad.show();
    }
}
