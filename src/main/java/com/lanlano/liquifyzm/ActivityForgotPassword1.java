/*
 * First step of a password reset. It reads a mobile number from the launching intent, validates
 * the typed email, and asks the server whether a user matches that number and email. On a match it
 * requests that a reset code be emailed, then opens ActivityForgotPassword2 with the email and
 * number and finishes. Each server step runs InternetCheck first and shows a progress dialog that
 * is dismissed on every outcome.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgotPassword1 extends AppCompatActivity {

    private NestedScrollView nsv;
    private EditText email;
    private Button btnNext;
    /**
     * Comes from the "mobileNumber" extra and stays null when the extra is missing; it is sent
     * with the existence check and passed on to the next screen.
     */
    private String mobileNumber;

    // <editor-fold defaultstate="collapsed" desc="Lifecycle overrides">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content draw under the status bar, which is made transparent; the top margin set
        // below pushes the scroll view back beneath it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_forgot_password1);

        /*Initialize objects*/
        Intent intent = getIntent();
        if (intent != null) mobileNumber = intent.getStringExtra("mobileNumber");

        nsv = findViewById(R.id.main);
        email = findViewById(R.id.email);
        btnNext = findViewById(R.id.btnNext);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nsv.getLayoutParams();
        // The top margin equals the status bar height, so the content starts just below the bar.
        params.setMargins(0, Liquify.getStatusBarHeight(this), 0, 0);
        nsv.setLayoutParams(params);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredEmail = email.getText().toString();
                if (enteredEmail.trim().isEmpty()) {
                    Toast.makeText(ActivityForgotPassword1.this, "Email can't be empty", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (!Patterns.EMAIL_ADDRESS.matcher(enteredEmail.trim()).matches()) {
                        Toast.makeText(ActivityForgotPassword1.this, "Typed email is not valid", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    checkIfUserExists(mobileNumber, enteredEmail.trim());
                }
            }
        });

    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Event handlers">
    private void checkIfUserExists(String mobileNumber, String email) {

        final ProgressDialog[] pd = {new ProgressDialog(this)};
        pd[0].setMessage("Checking...");
        pd[0].show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if (isConnected) {
                    new Api(ActivityForgotPassword1.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean responseReceived, JSONObject jsonResult) {
                            // This dialog is dismissed before sendPasswordResetVerificationCode
                            // shows its own, so the two never stack.
                            pd[0].dismiss();
                            if (responseReceived) {
                                try {
                                    if (jsonResult.has("success")) {
                                        sendPasswordResetVerificationCode(email);
                                    }
                                    if (jsonResult.has("error")) {
                                        Toast.makeText(ActivityForgotPassword1.this, jsonResult.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityForgotPassword1.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).checkIfUserExists(mobileNumber, email);
                } else {
                    pd[0].dismiss();
                    Toast.makeText(ActivityForgotPassword1.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }

        }).execute();
    }
    /**
     * Asks the server to email a reset code. On success it hands the email and the mobileNumber
     * field to ActivityForgotPassword2 and finishes, so pressing back there does not return here.
     */
    private void sendPasswordResetVerificationCode(String email) {

        final ProgressDialog[] pd = {new ProgressDialog(this)};
        pd[0].setMessage("Sending reset code...");
        pd[0].show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if (isConnected) {
                    new Api(ActivityForgotPassword1.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean responseReceived, JSONObject jsonResult) {
                            pd[0].dismiss();
                            if (responseReceived) {
                                try {
                                    if (jsonResult.has("success")) {
                                        Toast.makeText(ActivityForgotPassword1.this, "Reset code has been sent to your email", Toast.LENGTH_SHORT).show();

                                        Intent intent = new Intent(ActivityForgotPassword1.this, ActivityForgotPassword2.class);
                                        intent.putExtra("email", email);
                                        intent.putExtra("mobileNumber", mobileNumber);
                                        startActivity(intent);
                                        finish();
                                    }
                                    if (jsonResult.has("error")) {
                                        Toast.makeText(ActivityForgotPassword1.this, jsonResult.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A reply with "error" but no "message" only prints the stack
                                    // trace, leaving the user on this screen with no toast.
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityForgotPassword1.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).sendPasswordResetCode(email);
                } else {
                    pd[0].dismiss();
                    Toast.makeText(ActivityForgotPassword1.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
    // </editor-fold>


}
