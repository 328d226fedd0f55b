/*
 * Shows the signed-in user's profile inside the home activity and lets them open account screens,
 * resend an activation code or sign out. onCreateView reads the current user from the local
 * database and forces a sign-out when there is none; otherwise it binds the views, wires the click
 * handlers and fills the fields. onResume then refreshes the user from the server whenever a user
 * is present. Each refresh stores the returned user locally, reads it back from the database and
 * redraws through loadProfileDetails. Every network call first waits for an asynchronous internet
 * check, and sign-out wipes local data only after the per-user messaging topic is unsubscribed.
 */
package com.lanlano.liquifyzm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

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

/**
 * The fragment is its own click listener for the option rows, and onClick tells them apart by view
 * id.
 */
public class FragmentProfile extends Fragment implements View.OnClickListener{

    private static final String TAG = "Profile";
    /**
     * Set by a cast in onCreate, so this fragment must be hosted by ActivityHome, or the cast
     * throws ClassCastException.
     */
    private ActivityHome activityHome;
    private ImageView profileImage;
    private TextView profileName, profileEmail, profilePhoneNumber, accountStatusMsg;
    private CardView accountStatusContainer;
    private Button accountStatusAction;
    private LinearLayout optionEditAccount,
            optionPaymentMethods,
            optionMyDeliveryLocations,
            optionRate,
            optionInviteFriend,
            optionAbout,
            optionSignOut;
    /**
     * Set to null during sign-out, and the refresh callback checks for that before reading from it
     * again.
     */
    private LiquifyDatabase db;
    /**
     * Null when no user is stored locally; onResume relies on this to skip server refreshes after
     * a forced sign-out.
     */
    private User user;
    /**
     * Holds the flag that hides the "account activated" card; sign-out clears every key in it.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so activityHome is ready when onCreateView uses it
        // for the preferences and the database.
        activityHome = (ActivityHome) getActivity();
        ActionBar actionBar = activityHome.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Profile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(activityHome);
        db = new LiquifyDatabase(activityHome);
        // The locally stored user is what gets drawn first, before any server data arrives.
        user = db.getCurrentUser();

        if (user == null) {
            // Log out; the screen is closing, with no user to show
            Liquify.forceSignOut(getActivity());
            // The view is returned without findViews or setListeners, so every view field stays
            // null; only the null-user guard in onResume keeps later code from touching them.
            return view;
        }

        // Must run before setListeners and loadProfileDetails, because both dereference the view
        // fields it assigns.
        findViews(view);
        setListeners();
        // The image is loaded only here; the refresh path through loadProfileDetails redraws the
        // text and the status card but not the picture.
        Liquify.loadProfileImage(activityHome, user, profileImage);
        loadProfileDetails(activityHome, user);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // update profile info every time user sees this screen (none after a forced sign-out)
        if (user != null) {
            // This also runs on the first resume after creation, so a new screen shows cached data
            // first and server data once the response arrives.
            getProfileInformation();
        }
    }

    private void findViews(View view) {
        profileImage = view.findViewById(R.id.profileImage);
        profileName = view.findViewById(R.id.profileName);
        profileEmail = view.findViewById(R.id.profileEmail);
        profilePhoneNumber = view.findViewById(R.id.profilePhoneNumber);
        accountStatusContainer = view.findViewById(R.id.accountStatusContainer);
        accountStatusMsg = view.findViewById(R.id.accountStatusMsg);
        accountStatusAction = view.findViewById(R.id.accountStatusAction);
        optionEditAccount = view.findViewById(R.id.optionEditAccount);
        optionPaymentMethods = view.findViewById(R.id.optionPaymentMethods);
        optionMyDeliveryLocations = view.findViewById(R.id.optionMyDeliveryLocations);
        optionRate = view.findViewById(R.id.optionRate);
        optionInviteFriend = view.findViewById(R.id.optionInviteFriend);
        optionAbout = view.findViewById(R.id.optionAbout);
        optionSignOut = view.findViewById(R.id.optionSignOut);
    }

    private void setListeners() {
        optionEditAccount.setOnClickListener(this);
        optionPaymentMethods.setOnClickListener(this);
        optionMyDeliveryLocations.setOnClickListener(this);
        optionRate.setOnClickListener(this);
        optionInviteFriend.setOnClickListener(this);
        optionAbout.setOnClickListener(this);
        optionSignOut.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The checks below are separate ifs, not else-ifs, so every branch whose view id matches
        // runs.
        int id = v.getId();

        if (id == optionEditAccount.getId()) {
            startActivity(new Intent(activityHome, ActivityEditAccount.class));
        }

        if (id == optionPaymentMethods.getId()) {
            Intent intent = new Intent(activityHome, ActivityPaymentMethod.class);
            intent.putExtra("showProceedBtn", false);
            startActivity(intent);
        }

        if (id == optionMyDeliveryLocations.getId()) {
            startActivity(new Intent(activityHome, ActivityMyDeliveryLocations.class));
        }

        if (id == optionRate.getId()) {
            // Launch playstore
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.liquifyzm"));
            startActivity(intent);
        }

        if (id == optionInviteFriend.getId()) {
            startActivity(new Intent(activityHome, ActivityInviteFriend.class));
        }

        if (id == optionAbout.getId()) {
            startActivity(new Intent(activityHome, ActivityAbout.class));
        }

        if (id == optionSignOut.getId()) {
            // Asks for confirmation first, because signOut wipes the local tables, preferences and
            // downloaded files.
            AlertDialog.Builder builder = new AlertDialog.Builder(activityHome);
            builder.setMessage("Are you sure you want to sign out of your account?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // This id parameter is the clicked dialog button and hides the outer view
                        // id inside the listener.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // sign out user
                            signOut();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Called on first load and again after each server refresh; each call resets the colour, text
     * and visibility of the status card and replaces the action button's previous click listener.
     */
    private void loadProfileDetails(final Context context, final User user) {
        // String.format prints null as "null", so a missing last name would show as, for example,
        // "A null".
        profileName.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
        profileEmail.setText(user.getEmail());
        profilePhoneNumber.setText(user.getMobileNumber());

        if (user.isAccountActivated()) {
            accountStatusContainer.setCardBackgroundColor(context.getResources().getColor(R.color.green));
            accountStatusMsg.setText(context.getResources().getString(R.string.account_activated));
            accountStatusAction.setText(context.getResources().getString(R.string.close));

            // The flag defaults to true, so the green card shows until the user closes it; after
            // that it stays hidden on every redraw until sign-out clears the preferences.
            if (prefs.getBoolean("show_account_activation_status_card", true))
                accountStatusContainer.setVisibility(View.VISIBLE);
            else
                accountStatusContainer.setVisibility(View.GONE);

            accountStatusAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("show_account_activation_status_card", false);
                    // commit writes synchronously, so the flag is saved before the card is hidden.
                    editor.commit();
                    accountStatusContainer.setVisibility(View.GONE);
                }
            });
        } else {
            accountStatusContainer.setCardBackgroundColor(context.getResources().getColor(R.color.red));
            accountStatusMsg.setText(context.getResources().getString(R.string.your_account_is_not_yet_activated));
            accountStatusAction.setText(context.getResources().getString(R.string.activate));
            // The red card ignores the dismissal flag and is always shown while the account is not
            // activated.
            accountStatusContainer.setVisibility(View.VISIBLE);

            accountStatusAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The email is placed inside bold tags and rendered by Html.fromHtml, so it
                    // appears bold in the message.
                    builder.setMessage(Html.fromHtml("To activate your account, click on the activation link which was sent to your email (<b>"+user.getEmail()+"</b>) when you registered your account. If you did not receive this email, resend the activation code here."))
                            .setPositiveButton("Resend Code", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    // resend activation code
                                    sendActivationCode();
                                }
                            })
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                }
                            });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Runs the internet check first and calls the user-details endpoint only from its callback;
     * either failure shows a toast and leaves the current display unchanged.
     */
    private void getProfileInformation() {
        // check if device has internet connection
        new InternetCheck(activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isInternetAvailable) {
                if (isInternetAvailable) {
                    // device is connected, get user details
                    Api api = new Api(activityHome, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean isSuccessful, JSONObject jsonResponse) {
                            if (isSuccessful) {
                                try {
                                    // Only the presence of the "success" key is tested, not its
                                    // value; a response with both "success" and "error" keys runs
                                    // both blocks.
                                    if (jsonResponse.has("success")) {
                                        // getJSONObject throws when "user" is missing, and the
                                        // catch below then skips the local save and the redraw.
                                        JSONObject userJson = jsonResponse.getJSONObject("user");
                                        if (jsonResponse.has("message")) {
                                            // log the message from server
                                            Log.e(TAG, jsonResponse.getString("message"));
                                        }
                                        // save details to local database
                                        Liquify.storeUserDetailsAndFinish(activityHome, userJson, null, null);

                                        // db is null once signOut has reset the tables, so a
                                        // response that arrives late does not read or redraw a
                                        // signed-out user.
                                        if (db != null) {
                                            // Read back after the save above so the redraw shows
                                            // exactly what was stored.
                                            user = db.getCurrentUser();
                                            loadProfileDetails(activityHome, user);
                                        }
                                    }

                                    if (jsonResponse.has("error")) {
                                        // log error message from server
                                        Log.e(TAG, jsonResponse.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(activityHome, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Uses the id of the user held at the time of the check's callback.
                    api.getUserDetails(user.getId());
                } else {
                    Toast.makeText(activityHome, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * The progress dialog is closed on every path: in the no-internet branch, or first thing in
     * the API callback whatever the result.
     */
    private void sendActivationCode() {
        final ProgressDialog pd = new ProgressDialog(activityHome);
        pd.setMessage("Resending activation code...");
        pd.show();

        // check if device is connected to the internet
        new InternetCheck(activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isInternetAvailable) {
                if (isInternetAvailable) {
                    // connected to the internet
                    // resend activation code
                    Api api = new Api(activityHome, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean isSuccessful, JSONObject jsonResponse) {
                            pd.dismiss();
                            if (isSuccessful) {
                                try {
                                    // Confirms the resend only when the server includes a
                                    // "success" key.
                                    if (jsonResponse.has("success")) {
                                        Toast.makeText(activityHome, "Activation code has been resent. Check your email.", Toast.LENGTH_SHORT).show();
                                    }

                                    if (jsonResponse.has("error")) {
                                        // Shows the server's own "message" text to the user.
                                        Toast.makeText(activityHome, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(activityHome, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Sent only after connectivity is confirmed; the dialog stays up until the
                    // callback dismisses it.
                    api.sendActivationCode(user.getId());
                } else {
                    pd.dismiss();
                    Toast.makeText(activityHome, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Unsubscribes first and wipes local state only if that succeeds, so a failed unsubscribe
     * leaves the user signed in with all data intact.
     */
    private void signOut() {
        // show loading dialog
        final ProgressDialog pd = new ProgressDialog(activityHome);
        pd.setMessage("Signing out...");
        pd.show();

        /**
         * unsubscribe from topic via fcm
         */
        FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + user.getId())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg;
                        if (task.isSuccessful()) {

                            // remove all orders from db
                            // clear orders table
                            LiquifyDatabase ordersDb = new LiquifyDatabase(getActivity());
                            ordersDb.clearOrdersTable();

                            // truncate local db tables
                            db.resetTables(); // reset all tables
                            // Cleared so that a refresh callback still in flight skips its
                            // database read and redraw.
                            db = null;

                            // delete all stored prefs
                            prefs.edit().clear().commit();

                            // remove all downloaded files
                            // of user
                            Liquify.deleteRecursive(getActivity().getExternalFilesDir(null));

                            pd.dismiss();

                            Intent intent = new Intent(getActivity(), ActivityLogin.class);
                            // These flags clear the existing task, so the login screen starts as
                            // the only activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            // Ends the whole process right after starting the login screen, so
                            // nothing held in memory carries over to the next session.
                            System.exit(0);
                            msg = "Successfully unsubscribed from topic";
                        } else {
                            msg = "Failed to unsubscribe to topic";
                            pd.dismiss();
                            // The user stays on the profile screen and can try signing out again.
                            Toast.makeText(activityHome, "Failed to sign out. Check your internet connection", Toast.LENGTH_SHORT).show();
                        }
                        Log.e("Sign Out", msg);
                    }
                });
    }
}
