/*
 * Confirms a new mobile number with an SMS code and then saves it for the signed-in user. onCreate
 * reads the number from the launching intent, loads the current user, starts a three-minute
 * countdown and wires the verify and resend buttons. An SMS receiver, registered in onResume and
 * dropped in onPause, can fill in and submit the code without user input. Each network step runs
 * InternetCheck first, then an Api call whose JSON reply branches on "success" or "error". A
 * verified code leads to updateMobileNumber, which saves the number on the server, then in the
 * local user row, and closes the screen; when the timer runs out, verifying stays disabled until a
 * resend succeeds.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.receivers.SMSVerificationCodeReceiver;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangeNumber2 extends AppCompatActivity implements SMSVerificationCodeReceiver.VerificationCodeReceivedListener{

    /**
     * Countdown length in milliseconds (180000 ms is 3 minutes); it is also the progress bar
     * maximum, so the bar measures elapsed milliseconds directly.
     */
    private static final long VERIFICATION_TIMEOUT = 180000;

    private ActionBar actionBar;
    private TextView msg, timeLeft, resend;
    private EditText code;
    private Button btnVerify;
    private ProgressBar timeProgress;
    private LinearLayout resendContainer;

    private LiquifyDatabase database;
    private User user;

    /**
     * Number under verification, taken from the "mobileNumber" extra; it stays null if the intent
     * lacks that extra, and it is shown, re-sent and saved exactly as given.
     */
    private String mobileNumber;

    /**
     * Shared by onCreate, the resend and update callbacks and the back dialog; calling start()
     * again after a resend runs the full 180000 ms from the beginning.
     */
    private CountDownTimer countDownTimer;

    /**
     * Non-null only between onResume and onPause, so the null check there and the reset in onPause
     * keep at most one registration alive.
     */
    private SMSVerificationCodeReceiver smsVerificationCodeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number2);

        Intent intent = getIntent();
        if (intent != null) {
            mobileNumber = intent.getStringExtra("mobileNumber");
        }

        database = new LiquifyDatabase(this);
        user = database.getCurrentUser();

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        msg = findViewById(R.id.msg);
        timeLeft = findViewById(R.id.timeLeft);
        timeProgress = findViewById(R.id.timeProgress);
        code = findViewById(R.id.code);
        btnVerify = findViewById(R.id.btnVerify);
        resendContainer = findViewById(R.id.resendContainer);
        resend = findViewById(R.id.resend);

        // A "+" is put before the stored value here, so the extra is displayed with that prefix
        // added.
        msg.setText(Html.fromHtml("We have sent a verification code to <b>+" + mobileNumber + "</b> Please enter the code to verify your number."));

        // The maximum matches the timeout so progress can be set to elapsed time with no scaling;
        // 180000 fits in an int, so the cast loses nothing.
        timeProgress.setMax((int) VERIFICATION_TIMEOUT);

        // Ticks every 100 ms, updating the remaining-time label and the bar.
        countDownTimer = new CountDownTimer(VERIFICATION_TIMEOUT, 100) {
            @Override
            public void onTick(long l) {
                timeLeft.setText(Liquify.milliSecondsToTimer(l));
                // Progress is the elapsed time: with l = 120000 ms left, progress is 60000, one
                // third of the bar.
                timeProgress.setProgress((int) (VERIFICATION_TIMEOUT - l));
            }

            @Override
            public void onFinish() {
                Toast.makeText(ActivityChangeNumber2.this, "Time Out! Request again to reset password.", Toast.LENGTH_SHORT).show();
                // After timeout the verify button stays disabled and the resend row is shown; only
                // a successful resend reverses both.
                btnVerify.setEnabled(false);
                resendContainer.setVisibility(View.VISIBLE);
            }
        }.start();

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input made only of whitespace counts as empty, and the trimmed text is what gets
                // sent.
                if (!code.getText().toString().trim().isEmpty()) {
                    verifyCode(code.getText().toString().trim());
                }
                else {
                    Toast.makeText(ActivityChangeNumber2.this, "Code cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendSMSVerificationCode(mobileNumber);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The guard keeps a second onResume without a matching onPause from registering another
        // receiver.
        if (smsVerificationCodeReceiver == null) {
            smsVerificationCodeReceiver = new SMSVerificationCodeReceiver();
            smsVerificationCodeReceiver.setVerificationCodeReceivedListener(this);
            IntentFilter smsVerificationIntentFilter = new IntentFilter();
            smsVerificationIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsVerificationCodeReceiver, smsVerificationIntentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (smsVerificationCodeReceiver != null) {
            unregisterReceiver(smsVerificationCodeReceiver);
            smsVerificationCodeReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is routed through onBackPressed so it shows the same confirmation dialog
        // instead of closing at once.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, checks connectivity, then asks the server to verify the code for
     * mobileNumber. Every branch dismisses the dialog before anything else. The "success" and
     * "error" keys are checked separately, so a reply carrying both would trigger both actions.
     */
    private void verifyCode(final String code) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying...");
        progressDialog.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if (connected) {
                    new Api(ActivityChangeNumber2.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean status, JSONObject response) {
                            progressDialog.dismiss();
                            if (status) {
                                try {
                                    if (response.has("success")) {
                                        // A verified code alone changes nothing stored; the number
                                        // is saved only by this follow-up call, made with the
                                        // current user's id.
                                        updateMobileNumber(user.getId(), mobileNumber);
                                    }
                                    if (response.has("error")) {
                                        // An "error" reply is expected to carry a "message"; if it
                                        // is missing, getString throws and the catch below only
                                        // prints the trace.
                                        Toast.makeText(ActivityChangeNumber2.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Toast.makeText(ActivityChangeNumber2.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).verifySMSVerificationCode(mobileNumber, code);
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(ActivityChangeNumber2.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();

    }

    /**
     * Asks the server to send a new code to the given number; on success it restores the screen to
     * its state before the timeout.
     */
    private void resendSMSVerificationCode(final String mobileNumber) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Resending verification code...");
        progressDialog.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if (connected) {
                    new Api(ActivityChangeNumber2.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean status, JSONObject response) {
                            progressDialog.dismiss();
                            if (status) {
                                try {
                                    if (response.has("success")) {
                                        Toast.makeText(ActivityChangeNumber2.this, "Verification code has been sent to your mobile number", Toast.LENGTH_SHORT).show();
                                        // Restarting the timer sets the countdown back to 3
                                        // minutes and the bar back to zero on the next tick.
                                        countDownTimer.start();
                                        btnVerify.setEnabled(true);
                                        resendContainer.setVisibility(View.GONE);
                                    }
                                    if (response.has("error")) {
                                        Toast.makeText(ActivityChangeNumber2.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Toast.makeText(ActivityChangeNumber2.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).sendSMSVerificationCode(mobileNumber, true);
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(ActivityChangeNumber2.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Saves the number on the server first and copies it into the local user row only after the
     * server accepts it.
     */
    private void updateMobileNumber(final int userId, final String mobileNumber) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Updating mobile number...");
        progressDialog.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if (connected) {
                    new Api(ActivityChangeNumber2.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean status, JSONObject response) {
                            progressDialog.dismiss();
                            if (status) {
                                try {
                                    if (response.has("success")) {
                                        Toast.makeText(ActivityChangeNumber2.this, "Successfully updated mobile number", Toast.LENGTH_SHORT).show();
                                        // The local copy is changed in memory before the database
                                        // write; a failed write is only logged, and the screen
                                        // still closes.
                                        user.setMobileNumber(mobileNumber);
                                        if (database.updateUser(user)) {
                                            Log.e("Number", "Updated");
                                        }
                                        else {
                                            Log.e("Number", "Failed to update");
                                        }
                                        // The timer is cancelled before finishing, so its onFinish
                                        // toast and view changes never run after the screen is
                                        // gone.
                                        countDownTimer.cancel();
                                        finish();
                                    }
                                    if (response.has("error")) {
                                        Toast.makeText(ActivityChangeNumber2.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Toast.makeText(ActivityChangeNumber2.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).updateMobileNumber(userId, mobileNumber);
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(ActivityChangeNumber2.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Leaving before verifying throws away the sent code, and "Yes" ends the countdown with the
     * screen. The user has to confirm, and "No" keeps the screen and the running timer.
     */
    @Override
    public void onBackPressed() {
        // Leaving before verifying throws away the sent code, and "Yes" ends the countdown with
        // the screen. The user has to confirm, and "No" keeps the screen and the running timer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit without verifying your number?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        countDownTimer.cancel();
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Called by SMSVerificationCodeReceiver through the listener set in onResume. It fills the
     * field so the user can see the code, then verifies at once without a button press.
     */
    @Override
    public void onReceiveVerificationCode(String verificationCode) {
        code.setText(verificationCode);
        verifyCode(verificationCode);
    }

}
