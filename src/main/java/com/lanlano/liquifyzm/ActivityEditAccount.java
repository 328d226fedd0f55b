/*
 * Lets the signed-in user edit their first name, last name, email and profile picture, and links
 * to the screens for changing the number or password and for deleting the account. onCreate loads
 * the current user from the local database into the fields. Text watchers then record each field
 * whose trimmed text differs from the stored value as a key in changedFields, and Save is enabled
 * while that list is non-empty. A picked image goes through a crop screen and is recorded in the
 * same list. saveChanges reads the list to choose between an image-only upload and a details
 * update; on a "success" reply the details path writes the new values back to the local user and
 * closes the screen.
 */
package com.lanlano.liquifyzm;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.ImageCropper;
import com.lanlano.liquifyzm.utils.Liquify;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEditAccount extends AppCompatActivity {

    /**
     * Local database that supplies the current user in onCreate and receives the edited user after
     * a successful details update.
     */
    private LiquifyDatabase db;
    /**
     * Stored copy of the user: the watchers compare typed text against it, and it is modified only
     * after the server reports success.
     */
    private User user;
    private ActionBar ab;
    private ImageView profileImage;
    private CardView profileImageEdit;
    private TextView firstName, lastName, email, mobileNumber;
    private LinearLayout optionChangeNumber, optionChangePassword, optionDeleteAccount;
    private Button btnSave;
    private TextWatcher twFirstName, twLastName, twEmail;
    /**
     * Holds the keys "first_name", "last_name", "email" and "profile_picture", each added at most
     * once because of the contains checks. Its size decides whether Save is enabled, whether
     * leaving asks for confirmation, and which request saveChanges sends.
     */
    private ArrayList<String> changedFields;
    /**
     * Absolute path of the cropped image, set by setImage; it stays null until a crop has
     * completed.
     */
    private String profileImagePath;


    // <editor-fold defaultstate="collapsed" desc="Lifecycle overrides">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);

        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        db = new LiquifyDatabase(this);
        // The code below calls getters on this object without a null check, so a current user must
        // already be stored.
        user = db.getCurrentUser();

        changedFields = new ArrayList<>();

        profileImage = findViewById(R.id.profileImage);
        profileImageEdit = findViewById(R.id.profileImageEdit);
        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        email = findViewById(R.id.email);
        mobileNumber = findViewById(R.id.mobileNumber);
        optionChangeNumber = findViewById(R.id.optionChangeNumber);
        optionChangePassword = findViewById(R.id.optionChangePassword);
        optionDeleteAccount = findViewById(R.id.optionDeleteAccount);
        btnSave = findViewById(R.id.btnSave);

        // This initializes the TextWatcher for the
        // first name, last name and email fields
        initTextWatchers();

        Liquify.loadProfileImage(this, user, profileImage);

        // Each setText runs the matching watcher. When the stored value has no surrounding spaces,
        // the trimmed text equals it, so no key is added and checkChanges leaves Save disabled.
        // The mobile number has no watcher and is never saved from here.
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        email.setText(user.getEmail());
        mobileNumber.setText(user.getMobileNumber());

        // Requests READ_EXTERNAL_STORAGE through Dexter before opening the picker. A denial that
        // is not permanent does nothing, and only a permanent denial shows a toast.
        profileImageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dexter.withContext(ActivityEditAccount.this)
                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            openImagePicker();
                        }
                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            if (response.isPermanentlyDenied()) {
                                Toast.makeText(ActivityEditAccount.this, "Permission to read storage is required to pick an image.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Lets the system permission dialog go ahead without a custom
                            // rationale being shown first.
                            token.continuePermissionRequest();
                        }
                    }).check();
            }
        });

        // Yes opens the change-number screen and finishes this one, so unsaved edits are dropped
        // without the back-press prompt.
        optionChangeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(ActivityEditAccount.this);
                adb.setMessage("Are you sure you want to change your mobile number?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(ActivityEditAccount.this, ActivityChangeNumber1.class);
                            startActivity(i);
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                adb.create().show();
            }
        });

        optionChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(ActivityEditAccount.this);
                adb.setMessage("Are you sure you want to change your password?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(ActivityEditAccount.this, ActivityChangePassword1.class);
                                startActivity(i);
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                adb.create().show();
            }
        });

        // Opens the delete-account screen without a confirmation and without finishing, so this
        // screen stays on the back stack underneath it.
        optionDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityEditAccount.this, ActivityDeleteAccount.class);
                startActivity(i);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so the unsaved-changes prompt also
        // applies to it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // A non-empty list means at least one field or the picture differs from the stored user;
        // Yes discards those edits by finishing.
        if (changedFields.size() > 0 ) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage("Are you sure you want to exit without saving your changes?")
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
            adb.create().show();
        } else {
            finish();
        }
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Initializers">
    private void initTextWatchers() {
        // Each watcher keeps one key in sync with its field. Empty trimmed text, or text equal to
        // the stored value, removes the key; any other text adds it once. Example: with a stored
        // value of "Ann", typing "Ann " trims to "Ann" and removes the key, while typing "Anna"
        // adds it. Empty counts as unchanged, so a cleared field is never sent as blank.
        twFirstName = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String typed = s.toString().trim();
                if (TextUtils.isEmpty(typed)) {
                    changedFields.remove("first_name");
                } else {
                    if (typed.equals(user.getFirstName())) {
                        changedFields.remove("first_name");
                    } else if (!changedFields.contains("first_name")) {
                        changedFields.add("first_name");
                    }
                }
                checkChanges();
            }
        };
        twLastName = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String typed = s.toString().trim();
                if (TextUtils.isEmpty(typed)) {
                    changedFields.remove("last_name");
                } else {
                    if (typed.equals(user.getLastName())) {
                        changedFields.remove("last_name");
                    } else if (!changedFields.contains("last_name")) {
                        changedFields.add("last_name");
                    }
                }
                checkChanges();
            }
        };
        twEmail = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String typed = s.toString().trim();
                if (TextUtils.isEmpty(typed)) {
                    changedFields.remove("email");
                } else {
                    if (typed.equals(user.getEmail())) {
                        changedFields.remove("email");
                    } else {
                        // An address that fails the pattern removes the key instead of keeping an
                        // earlier valid change. Save then stays off unless another field changed.
                        if (Patterns.EMAIL_ADDRESS.matcher(typed).matches()) {
                            if (!changedFields.contains("email")) {
                                changedFields.add("email");
                            }
                        } else {
                            changedFields.remove("email");
                        }
                    }
                }
                checkChanges();
            }
        };
        // All three watchers end in checkChanges, so Save tracks the list after every edit.
        firstName.addTextChangedListener(twFirstName);
        lastName.addTextChangedListener(twLastName);
        email.addTextChangedListener(twEmail);
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Event handlers">
    private void checkChanges() {
        // This enables the save changes button if there
        // are changes in at least one of the fields
        btnSave.setEnabled(changedFields.size() > 0);
    }
    /**
     * Opens a chooser for any image type. Request code 555 routes the picked URI to cropImage in
     * onActivityResult.
     */
    private void openImagePicker() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(i, "Choose a Picture"), 555);
    }
    /**
     * Starts ImageCropper with a 1:1 aspect ratio and the picked URI as data. Request code 333
     * makes onActivityResult load the result from a fixed file path rather than from the returned
     * intent.
     */
    private void cropImage(Uri uri) {
        Intent i = new Intent(ActivityEditAccount.this, ImageCropper.class);
        i.putExtra("aspectRatioX", 1);
        i.putExtra("aspectRatioY", 1);
        i.setData(uri);
        startActivityForResult(i, 333);
    }
    /**
     * Records the cropped file path and previews it with Universal Image Loader, showing the
     * avatar drawable while loading, on an empty URI or on failure. It then marks the picture as
     * changed and enables Save directly, bypassing checkChanges.
     */
    private void setImage(String imagePath) {

        profileImagePath = imagePath;

        Log.e("Image Path", imagePath);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(400))
                .build();
        // The ImageLoader singleton must be initialised before displayImage, so it is set up here
        // with the default configuration the first time it is needed.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        File imageFile = new File(profileImagePath);
        ImageLoader.getInstance().displayImage(Uri.fromFile(imageFile).toString(), profileImage, options);

        // The contains check keeps the key single when the user crops more than once.
        if (!changedFields.contains("profile_picture")) {
            changedFields.add("profile_picture");
        }
        btnSave.setEnabled(true);
    }
    /**
     * Two independent checks, one per request code. Results other than RESULT_OK, such as a
     * cancelled picker or cropper, are ignored and leave the earlier state untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            cropImage(data.getData());
        }
        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            // Always the same file, PROFILE_IMAGE.png in the app's external "images" directory, so
            // each crop replaces the previous one.
            setImage(getExternalFilesDir("images").getAbsolutePath()+ File.separator+"PROFILE_IMAGE.png");
        }
    }
    /**
     * Fields without a key are passed as null so the server and the success handler leave them
     * alone. Routing: with no picture key, only details are sent; with the picture key alone, only
     * the image is uploaded; with the picture key plus others, both go in one details request.
     * Example: [email, profile_picture] has size 2 and takes the third branch with fName and lName
     * null. The three branches cover every list state.
     */
    private void saveChanges() {

        // Text is read and trimmed again at save time, matching what the watchers compared.
        String fName = !changedFields.contains("first_name") ? null : firstName.getText().toString().trim();
        String lName = !changedFields.contains("last_name") ? null : lastName.getText().toString().trim();
        String mail = !changedFields.contains("email") ? null : email.getText().toString().trim();

        if (!changedFields.contains("profile_picture")) {
            updateUserDetails(null, fName, lName, mail);
        } else if (changedFields.contains("profile_picture") && changedFields.size() == 1) {
            updateProfileImage(profileImagePath);
        } else if (changedFields.contains("profile_picture") && changedFields.size() > 1) {
            updateUserDetails(profileImagePath, fName, lName, mail);
        }
    }
    /**
     * Checks connectivity first, then uploads the image for the user's id. On "success" it shows a
     * toast and finishes without changing the local user record. An "error" key shows the server's
     * message. A missing response shows a generic toast.
     */
    private void updateProfileImage(String imagePath) {
        // The dialog sits in a one-element final array that the nested callbacks read to dismiss
        // it.
        final ProgressDialog[] pd = {new ProgressDialog(this)};
        pd[0].setMessage("Updating profile...");
        pd[0].show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if (isConnected) {
                    new Api(ActivityEditAccount.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean responseReceived, JSONObject jsonResult) {
                            // Dismissed before any branch, so every server reply closes the
                            // dialog; the offline branch dismisses it separately.
                            pd[0].dismiss();
                            if (responseReceived) {
                                try {
                                    if (jsonResult.has("success")) {
                                        Toast.makeText(ActivityEditAccount.this, "Profile changes saved", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                    // Checked independently of "success", so a reply holding both
                                    // keys finishes the screen and also shows the message.
                                    if (jsonResult.has("error")) {
                                        Toast.makeText(ActivityEditAccount.this, jsonResult.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A missing "message" value only prints the stack trace, and
                                    // the screen stays open with no toast.
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityEditAccount.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).uploadProfileImage(user.getId(), imagePath);
                } else {
                    pd[0].dismiss();
                    Toast.makeText(ActivityEditAccount.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
    /**
     * The String parameters shadow the TextView fields with the same names, so inside the
     * callbacks firstName, lastName and email are the nullable strings, not the views.
     */
    private void updateUserDetails(String imagePath, String firstName, String lastName, String email) {

        // Same dialog, connectivity check and reply handling as updateProfileImage. On success it
        // also copies the non-null values into the local user before finishing.
        final ProgressDialog[] pd = {new ProgressDialog(this)};
        pd[0].setMessage("Updating profile...");
        pd[0].show();

        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if (isConnected) {
                    new Api(ActivityEditAccount.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean responseReceived, JSONObject jsonResult) {
                            pd[0].dismiss();
                            if (responseReceived) {
                                try {
                                    if (jsonResult.has("success")) {
                                        Toast.makeText(ActivityEditAccount.this, "Profile changes saved", Toast.LENGTH_SHORT).show();

                                        // Unchanged fields are passed as null and keep their stored values
                                        if (firstName != null) {
                                            user.setFirstName(firstName);
                                        }
                                        if (lastName != null) {
                                            user.setLastName(lastName);
                                        }
                                        if (email != null) {
                                            user.setEmail(email);
                                        }
                                        // The result of the local write is only logged; finish
                                        // runs either way, so a failed write leaves the local
                                        // record holding the old values.
                                        if (db.updateUser(user)) {
                                            Log.e("Profile", "Updated");
                                        } else {
                                            Log.e("Profile", "Failed to update");
                                        }

                                        finish();
                                    }
                                    if (jsonResult.has("error")) {
                                        Toast.makeText(ActivityEditAccount.this, jsonResult.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityEditAccount.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).updateUserDetails(user.getId(), imagePath, firstName, lastName, email);
                } else {
                    pd[0].dismiss();
                    Toast.makeText(ActivityEditAccount.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
    // </editor-fold>


}
