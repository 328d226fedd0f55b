/*
 * Final screen of account creation. It collects a password and its confirmation and requires both
 * legal checkboxes to be ticked. It then sends the whole sign-up record to the server. The user
 * details Bundle arrives in the intent, gets the password added once the confirm dialog is
 * accepted, and is passed back to ActivityNewAccountEmailAddress on back. Text watchers and
 * checkbox listeners write pass/fail flags into validFields, and every write ends in
 * checkIfFormIsComplete, which toggles the sign-up button.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class ActivityNewAccountPassword extends AppCompatActivity {

    private NestedScrollView nsv;
    private EditText password, passwordC;
    private TextView passwordMsgView, passwordCMsgView;
    private Button btnSignUp;
    private CheckBox checkBoxTermsAndConditions, checkBoxPrivacyPolicy;
    private TextView termsAndConditions, privacyPolicy;
    private TextWatcher twPassword, twPasswordC;
    /**
     * Holds exactly three flags, under the keys "password", "termsAndConditions" and
     * "privacyPolicy"; the sign-up button is enabled only while all are true.
     */
    private HashMap<String, Boolean> validFields;
    /**
     * Details gathered on earlier screens under keys such as "first_name" and "email"; "password"
     * is added here just before sign-up.
     */
    private Bundle userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is laid out under the transparent status bar, so the scroll view is pushed down
        // by the status bar height further below.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_new_account_password);

        Intent intent = getIntent();
        if(intent != null) {
            userDetails = intent.getBundleExtra("user_details");
        }

        nsv = findViewById(R.id.main);
        password = findViewById(R.id.password);
        passwordC = findViewById(R.id.passwordC);
        passwordMsgView = findViewById(R.id.passwordMsgView);
        passwordCMsgView = findViewById(R.id.passwordCMsgView);
        btnSignUp = findViewById(R.id.btnSignUp);
        checkBoxTermsAndConditions = findViewById(R.id.checkBoxTermsAndConditions);
        checkBoxPrivacyPolicy = findViewById(R.id.checkBoxPrivacyPolicy);
        termsAndConditions = findViewById(R.id.termsAndConditions);
        privacyPolicy = findViewById(R.id.privacyPolicy);

        // The cast requires the scroll view's parent to be a RelativeLayout; any other parent type
        // throws ClassCastException here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nsv.getLayoutParams();

        params.setMargins(0,Liquify.getStatusBarHeight(this),0,0);
        nsv.setLayoutParams(params);

        validFields = new HashMap<>();
        // The flags must be seeded before the watchers and listeners run, because
        // checkIfFormIsComplete leaves the button untouched until all three keys exist. No check
        // runs in onCreate, so the button's starting state comes from the layout.
        initValidFields();
        initTextWatchers();

        checkBoxTermsAndConditions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking writes false back, so the button is disabled again at once.
                validFields.put("termsAndConditions", isChecked);
                checkIfFormIsComplete();
            }
        });

        checkBoxPrivacyPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                validFields.put("privacyPolicy", isChecked);
                checkIfFormIsComplete();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-up request is only sent from the "Yes" button; "No" just closes the
                // dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                alertDialogBuilder.setMessage("Are you sure you want to register this account?" )
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                // The password is taken from the field at confirm time, so edits
                                // made after the button was enabled are still picked up.
                                String passwordValue = password.getText().toString();
                                userDetails.putString("password", passwordValue);

                                signUpUser(userDetails);
                            }
                        }).setNegativeButton("No",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Liquify.openLegalDialog(ActivityNewAccountPassword.this,"Terms & Conditions");
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Liquify.openLegalDialog(ActivityNewAccountPassword.this,"Privacy Policy");
            }
        });
    }

    /**
     * Every flag starts false, so a fresh form counts three invalid fields.
     */
    private void initValidFields(){
        validFields.put("password", false);
        validFields.put("termsAndConditions", false);
        validFields.put("privacyPolicy", false);
    }

    /**
     * Each watcher re-validates both fields on every edit, so changing either box updates the
     * match message. Example: typing "abc12345" in both boxes ends with the match shown and the
     * password flag true.
     */
    private void initTextWatchers(){
        twPassword = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Values are trimmed before checking, so "  abcdefg " counts as 7 characters and
                // gets the length message.
                String passwordValue = s.toString().trim();
                String passwordCValue = passwordC.getText().toString().trim();

                if(TextUtils.isEmpty(passwordValue)){
                    setPasswordValidity(false, passwordMsgView,null);
                }else if(passwordValue.length() < 8){
                    setPasswordValidity(false, passwordMsgView,"Password must be at least 8 characters long");
                }else {
                    setPasswordValidity(true, passwordMsgView,null);
                }

                // Both calls below write the same "password" flag and the confirmation call runs
                // last, so the flag ends up as the match result; the length rule is checked again
                // in checkIfFormIsComplete. An empty confirmation always leaves the form incomplete.
                if(!TextUtils.isEmpty(passwordCValue)){

                    if(TextUtils.isEmpty(passwordValue)){
                        setPasswordValidity(false, passwordCMsgView,"Password field is empty");
                        // The confirmation branch of setPasswordValidity never touches the
                        // password field's icon. The earlier null-message call had cleared it, so
                        // the error icon is set again here.
                        password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    }else if(!passwordCValue.equals(passwordValue)){
                        setPasswordValidity(false, passwordCMsgView,"Password don't match");
                    }else {
                        setPasswordValidity(true, passwordCMsgView,"Password match");
                    }
                }else {
                    setPasswordValidity(false, passwordCMsgView,null);
                }
            }
        };

        twPasswordC = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the confirmation view is updated here, and the password flag ends up
                // holding the match result alone; the 8-character minimum is enforced later in
                // checkIfFormIsComplete.
                String passwordCValue = s.toString().trim();
                String passwordValue = password.getText().toString().trim();

                if(TextUtils.isEmpty(passwordCValue)){
                    setPasswordValidity(false, passwordCMsgView,null);
                }else if(TextUtils.isEmpty(passwordValue)){
                    setPasswordValidity(false, passwordCMsgView,"Password field is empty");
                } else if(!passwordCValue.equals(passwordValue)){
                    setPasswordValidity(false, passwordCMsgView,"Passwords don't match");
                }else {
                    setPasswordValidity(true, passwordCMsgView,"Passwords match");
                }
            }
        };

        // Listeners are attached after both watchers exist, since each one reads the other field's
        // text.
        password.addTextChangedListener(twPassword);
        passwordC.addTextChangedListener(twPasswordC);
    }

    /**
     * Overwrites the single "password" flag whichever view is passed in. It then updates the
     * message view and icon of the field that view belongs to, and re-evaluates the form.
     */
    private void setPasswordValidity(boolean validity, View view, String message){
        validFields.put("password", validity);

        // With a message, the password view is shown, and only a failure turns it red with an
        // error icon. Without a message, the view is hidden and the icon becomes a tick if valid
        // or is removed.
        if(view.getId() == passwordMsgView.getId()){
            if(message != null){
                if(passwordMsgView.getVisibility() == View.GONE){
                    passwordMsgView.setVisibility(View.VISIBLE);
                }
                if(!validity) {
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    passwordMsgView.setTextColor(getResources().getColor(R.color.red));
                }
                passwordMsgView.setText(message);
            }else {
                if(passwordMsgView.getVisibility() == View.VISIBLE){
                    passwordMsgView.setVisibility(View.GONE);
                }
                if(validity){
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_correct, 0);
                }else {
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                passwordMsgView.setText(null);
            }
        }
        // With a message, the confirmation view is shown green with a tick when valid, or red with
        // an error icon when not.
        if(view.getId() == passwordCMsgView.getId()){
            if(message != null){
                if(passwordCMsgView.getVisibility() == View.GONE){
                    passwordCMsgView.setVisibility(View.VISIBLE);
                }
                if(validity){
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_correct, 0);
                    passwordCMsgView.setTextColor(getResources().getColor(R.color.green));
                }else {
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    passwordCMsgView.setTextColor(getResources().getColor(R.color.red));
                }
                passwordCMsgView.setText(message);
            }else {
                if(passwordCMsgView.getVisibility() == View.VISIBLE){
                    passwordCMsgView.setVisibility(View.GONE);
                }
                // The only null-message calls for the confirmation view pass false, so the icon is
                // cleared; a valid call with no message would leave whatever icon was there.
                if(!validity){
                    passwordC.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                passwordCMsgView.setText(null);
            }
        }

        checkIfFormIsComplete();
    }

    /**
     * Counts false flags and enables the button only when there are none and the trimmed password
     * is at least 8 characters. Example: "abc" typed in both boxes with both boxes ticked gives
     * zero invalid flags, but length 3 keeps the button disabled.
     */
    private void checkIfFormIsComplete(){
        int invalidFields = 0;
        for (Map.Entry<String, Boolean> entry : validFields.entrySet()) {

            // Each flag is logged at error level, with its key used as the log tag.
            Log.e(entry.getKey(), String.valueOf(entry.getValue()));


            if(!entry.getValue()){
                invalidFields++;
            }
        }

        // After initValidFields all three keys exist, so this guard always passes once onCreate
        // has run.
        if(validFields.containsKey("password") && validFields.containsKey("termsAndConditions") &&
            validFields.containsKey("privacyPolicy")) {
            btnSignUp.setEnabled(invalidFields == 0 && password.getText().toString().trim().length() >= 8);
        }
    }

    /**
     * The progress dialog opens first and is dismissed on every path that reaches a callback.
     * Those paths are no connectivity, a failed response, or a received response.
     */
    private void signUpUser(Bundle userDetails){
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Creating account...");
        pd.show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connectivity) {
                // Only when the connectivity check passes is the API called, with the six Bundle
                // values; a key missing from the Bundle is passed as null.
                if(connectivity){
                    new Api(ActivityNewAccountPassword.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject response) {
                            pd.dismiss();
                            if(success){
                                try {
                                    // "success" and "error" are checked independently, so a
                                    // response carrying both keys runs both branches. On success,
                                    // "user" and "message" must be present, and the last argument
                                    // is the text used if storing fails.
                                    if(response.has("success")){
                                        JSONObject user = response.getJSONObject("user");
                                        String message = response.getString("message");

                                        Liquify.storeUserDetailsAndFinish(ActivityNewAccountPassword.this, user,
                                                message,"Error creating account...Try again");
                                    }
                                    if(response.has("error")){
                                        Toast.makeText(ActivityNewAccountPassword.this, response.getString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A missing key such as "user" throws here; the exception is
                                    // only printed and no toast is shown, so the user gets no
                                    // feedback.
                                    e.printStackTrace();
                                }
                            }else {
                                Toast.makeText(ActivityNewAccountPassword.this,
                                        "Error occurred while getting response from server.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).signUpUser(userDetails.getString("first_name"),
                            userDetails.getString("last_name"),
                            userDetails.getString("dob"),
                            userDetails.getString("mobile_number"),
                            userDetails.getString("email"),
                            userDetails.getString("password"));
                }else {
                    // Without a connection, no API call is made.
                    pd.dismiss();
                    Toast.makeText(ActivityNewAccountPassword.this, "No internet connection",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the email screen explicitly with the same Bundle, which may already hold
        // "password" if a sign-up was attempted. This screen is finished so it is not kept on the
        // back stack.
        Intent intent = new Intent(this, ActivityNewAccountEmailAddress.class);
        intent.putExtra("user_details", userDetails);

        startActivity(intent);
        finish();
    }
}
