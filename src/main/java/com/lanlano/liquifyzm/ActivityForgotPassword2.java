/*
 * Second step of a password reset: the user types a code that was sent to the email address passed
 * in the launching Intent, and a three-minute countdown limits how long the code can be entered.
 * The countdown drives a time label and a progress bar. When it runs out, the verify button is
 * disabled and a resend link appears. Verifying and resending both run an InternetCheck first and
 * then an Api call, with a ProgressDialog shown until a callback dismisses it. A successful verify
 * cancels the timer and passes the email on to ActivityForgotPassword3; a successful resend
 * restarts the timer.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgotPassword2 extends AppCompatActivity {

    /**
     * Three minutes is 3 × 60 × 1000 = 180,000 ms. The same value is the progress bar's maximum,
     * so progress is counted in milliseconds.
     */
    private static final long VERIFICATION_TIMEOUT = 3 * 60 * 1000L;

    private TextView msg, timeLeft, resend;
    private EditText code;
    private ProgressBar timeProgress;
    private Button btnVerify;

    private LinearLayout resendContainer;

    private NestedScrollView nsv;

    /**
     * Both values are read from Intent extras and are null when the extra is absent. mobileNumber
     * is only used to return to the first step.
     */
    private String email, mobileNumber;

    /**
     * The same timer instance is started here, restarted after a resend, and cancelled on a
     * successful verify or on back.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is drawn under a transparent status bar, so the scroll view below gets a top
        // margin equal to the status bar height to keep content from sitting beneath it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_forgot_password2);

        Intent intent = getIntent();
        if (intent != null) {
            mobileNumber = intent.getStringExtra("mobileNumber");
            email = intent.getStringExtra("email");
        }

        nsv = findViewById(R.id.main);
        msg = findViewById(R.id.msg);
        timeLeft = findViewById(R.id.timeLeft);
        timeProgress = findViewById(R.id.timeProgress);
        code = findViewById(R.id.code);
        btnVerify = findViewById(R.id.btnVerify);
        resendContainer = findViewById(R.id.resendContainer);
        resend = findViewById(R.id.resend);

        // The cast requires the parent of R.id.main to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nsv.getLayoutParams();
        params.setMargins(0, Liquify.getStatusBarHeight(this), 0, 0);
        nsv.setLayoutParams(params);

        // A null email is concatenated as the text "null".
        msg.setText(Html.fromHtml("Please enter the verification code we have sent a to <b>" + email + "</b>"));

        timeProgress.setMax((int) VERIFICATION_TIMEOUT);

        // The timer ticks every 100 ms, and onTick receives the milliseconds remaining.
        countDownTimer = new CountDownTimer(VERIFICATION_TIMEOUT, 100) {
            @Override
            public void onTick(long l) {
                timeLeft.setText(Liquify.milliSecondsToTimer(l));
                // Progress shows elapsed time. With 60,000 ms left it is 180,000 − 60,000 =
                // 120,000, which fills two thirds of the bar.
                timeProgress.setProgress((int) (VERIFICATION_TIMEOUT - l));
            }

            @Override
            public void onFinish() {
                Toast.makeText(ActivityForgotPassword2.this,
                        "Time Out! Request again to reset password.", Toast.LENGTH_SHORT).show();
                // The verify button stays disabled until a successful resend enables it again.
                btnVerify.setEnabled(false);
                resendContainer.setVisibility(View.VISIBLE);
            }
        }.start();

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so a code made only of spaces counts as empty.
                if (!code.getText().toString().trim().isEmpty()) {
                    verifyCode(code.getText().toString().trim());
                } else {
                    Toast.makeText(ActivityForgotPassword2.this, "Code cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendPasswordResetVerificationCode(email);
            }
        });
    }

    /**
     * The parameter code hides the EditText field of the same name inside this method.
     */
    private void verifyCode(final String code) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Verifying...");
        pd.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean status) {
                if (status) {
                    new Api(ActivityForgotPassword2.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject response) {
                            // The dialog is dismissed before the response is inspected, so it
                            // closes on every server reply.
                            pd.dismiss();
                            if (success) {
                                try {
                                    // The "success" and "error" keys are checked independently. A
                                    // response with neither key shows nothing, and one with both
                                    // runs both branches.
                                    if (response.has("success")) {
                                        // The timer is cancelled before leaving the screen so that
                                        // its onTick and onFinish stop touching this screen's
                                        // views.
                                        countDownTimer.cancel();
                                        Intent intent = new Intent(ActivityForgotPassword2.this, ActivityForgotPassword3.class);
                                        intent.putExtra("email", email);
                                        startActivity(intent);
                                        finish();
                                    }
                                    if (response.has("error")) {
                                        // getString throws JSONException when "message" is
                                        // missing, and the catch below only prints the stack
                                        // trace.
                                        Toast.makeText(ActivityForgotPassword2.this, response.getString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityForgotPassword2.this,
                                        "Error occurred while getting response from server.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).verifyPasswordResetCode(email, code);
                } else {
                    pd.dismiss();
                    Toast.makeText(ActivityForgotPassword2.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * The parameter email hides the field of the same name; the caller passes the field itself.
     */
    private void resendPasswordResetVerificationCode(final String email) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Sending reset code...");
        pd.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean status) {
                if (status) {
                    new Api(ActivityForgotPassword2.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject response) {
                            pd.dismiss();
                            if (success) {
                                try {
                                    if (response.has("success")) {
                                        Toast.makeText(ActivityForgotPassword2.this,
                                                "Reset code has been sent to your email", Toast.LENGTH_SHORT).show();
                                        // Calling start() again restarts the countdown from the
                                        // full 180,000 ms, and the next tick resets the label and
                                        // progress bar.
                                        countDownTimer.start();
                                        btnVerify.setEnabled(true);
                                        resendContainer.setVisibility(View.GONE);
                                    }
                                    if (response.has("error")) {
                                        Toast.makeText(ActivityForgotPassword2.this, response.getString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityForgotPassword2.this,
                                        "Error occurred while getting response from server.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).sendPasswordResetCode(email);
                } else {
                    pd.dismiss();
                    Toast.makeText(ActivityForgotPassword2.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();

    }

    /**
     * The system back behaviour is replaced: the first step is opened again with the saved mobile
     * number, and the timer is cancelled before this screen finishes.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActivityForgotPassword1.class);
        intent.putExtra("mobileNumber", mobileNumber);
        startActivity(intent);
        countDownTimer.cancel();
        finish();
    }

}
