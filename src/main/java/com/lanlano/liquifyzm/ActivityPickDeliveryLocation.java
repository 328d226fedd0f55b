/*
 * Lets the user choose a delivery point by panning a map under its fixed center, then stores that
 * point on the server and in the local database. The "type" extra picks one of three flows:
 * "locationPick" (reached from an order, forwarding items and payment method to
 * ActivityViewOrder), "locationAdd", and "locationEdit" (moves an existing saved location). Each
 * time the camera settles, the center goes to FetchAddressService, and the reply lands in
 * mAddressOutput and the result text; it later becomes the saved location's address. Pressing
 * select checks the center against a hard-coded service polygon, snapshots the map and asks for
 * confirmation. It then saves the image through SaveImageTask and uploads through Api after an
 * InternetCheck, and the local database changes only once the server answers with "success". Id 0
 * marks the Home location, which goes into the user record instead of the saved-locations list.
 */
package com.lanlano.liquifyzm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.PolyUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.DeliveryLocation;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.services.FetchAddressService;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.tasks.SaveImageTask;
import com.lanlano.liquifyzm.utils.Liquify;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the screen and the map callback; onMapReady is requested from init, so all map work
 * waits until the location permission is granted and the layout is set.
 */
public class ActivityPickDeliveryLocation extends AppCompatActivity implements OnMapReadyCallback {

    private final String TAG = getClass().getSimpleName();
    private LiquifyDatabase db;
    private User user;
    private ActionBar ab;
    private Intent i;
    /**
     * Holds "locationPick", "locationAdd" or "locationEdit", read from the "type" extra. init,
     * onMapReady and every dialog branch compare against it, so it must be set before init runs.
     */
    private String intentType;
    /**
     * Links the autocomplete launch in fabSearch to its handling in onActivityResult; both must
     * use this same value.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 12;
    private FloatingActionButton fabMyLocation, fabSearch;
    private Button select;
    /**
     * Replaced on every camera-idle event, and its listener is the only writer of mAddressOutput.
     */
    private FetchAddressService.AddressResultReceiver mResultReceiver;
    /**
     * Holds the latest reverse-geocode reply for the camera center and stays null until the first
     * one arrives. The text "Check your network connection" counts everywhere as no address, so
     * the saved name falls back to empty or the dialog field stays blank.
     */
    private String mAddressOutput = null;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private TextView resultText;
    private GoogleMap.OnCameraIdleListener onCameraIdleListener;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * In edit mode this is the stored entry being moved. In the pick and add flows it may be
     * replaced with a fresh Home entry just before saving.
     */
    private DeliveryLocation editableDeliveryLocation;
    /**
     * The map's own my-location button, hidden and clicked from code by fabMyLocation; it stays
     * null until onMapReady looks it up.
     */
    private View locationButton;
    /**
     * Set only in the "locationPick" flow and passed unchanged to ActivityViewOrder, whether or
     * not the location is saved.
     */
    private String items, paymentMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Places SDK has to be initialized before fabSearch builds the autocomplete intent.
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");

        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        db = new LiquifyDatabase(this);
        // The current user's id scopes every database and Api call below. Its delivery address
        // decides whether a first save becomes Home or opens the naming dialog.
        user = db.getCurrentUser();

        i = getIntent();
        if (i != null){
            intentType = i.getStringExtra("type");

            if (intentType.equals("locationPick")){
                items = i.getStringExtra("items");
                Log.e("CartItems", items);

                paymentMethod = i.getStringExtra("paymentMethod");
                Log.e("PaymentMethod", paymentMethod);
            }

            if (intentType.equals("locationEdit")){
                // A missing "locationId" extra falls back to 0, the id this screen gives to Home.
                int editableLocationId = i.getIntExtra("locationId", 0);
                editableDeliveryLocation = db.getDeliveryLocation(user.getId(), editableLocationId);
            }
        }

        // init sets up the layout, buttons and map, and runs only after fine location is granted.
        // A permanent denial closes the screen; after any other denial init is not called.
        Dexter.withContext(ActivityPickDeliveryLocation.this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        init();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()){
                            finish();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Lets the system prompt appear again without an explanation being shown
                        // first.
                        token.continuePermissionRequest();
                    }

                }).check();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the prompt comes back
        // each time the user returns while location is still off.
        if (!Liquify.isLocationOn(ActivityPickDeliveryLocation.this)){
            Liquify.showTurnOnLocationDialog(ActivityPickDeliveryLocation.this);
        }
    }

    @Override
    protected void onDestroy() {
        // Updates still asked for when the screen goes (no fix came) end with it.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen and returns to whatever started it.
        if (id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the autocomplete request code is handled; any other code does nothing here.
        switch (requestCode){
            case PLACE_AUTOCOMPLETE_REQUEST_CODE:
                if (resultCode == RESULT_OK){
                    // fabSearch asked for only ID, NAME and LAT_LNG, so only those fields can be
                    // read here.
                    Place place = Autocomplete.getPlaceFromIntent(data);

                    Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());

                    // mMap is null until onMapReady, so a result that arrives before the map is
                    // ready is only logged.
                    if (mMap != null){
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(place.getLatLng())
                                .zoom(16)
                                .build();

                        // The camera-idle listener runs after this move, and its geocode reply
                        // overwrites the place name shown below. mAddressOutput is never set from
                        // the place, so a save uses the geocoded text.
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        resultText.setText(place.getName());
                    }
                }
                else if (resultCode == AutocompleteActivity.RESULT_ERROR){
                    // RESULT_ERROR carries a Status with the reason, which is only logged.
                    Status status = Autocomplete.getStatusFromIntent(data);
                    Log.i(TAG, status.getStatusMessage());
                }
                else if (resultCode == RESULT_CANCELED){
                    Log.i(TAG, "Cancelled Autocomplete");
                }
                break;
        }
    }

    /**
     * Called only from the permission grant. It sets the layout, wires the three buttons and
     * requests the map, whose onMapReady fills mMap.
     */
    private void init(){
        setContentView(R.layout.activity_pick_delivery_location);

        resultText = findViewById(R.id.drag_result);
        fabMyLocation = findViewById(R.id.fabMyLocation);
        fabSearch = findViewById(R.id.fabSearch);
        select = findViewById(R.id.select);

        // Edit mode changes only the button label; the click handler picks its path later from
        // intentType.
        if (intentType.equals("locationEdit")) {
            select.setText("Update Location");
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives later on the main thread. Until then mMap stays null, and the button
        // handlers return early or skip their work.
        mapFragment.getMapAsync(ActivityPickDeliveryLocation.this);

        fabMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the hidden built-in button centers the map on the device. Nothing
                // happens if the map or that button is missing.
                if (mMap != null){
                    if (Liquify.isLocationOn(v.getContext())){
                        if (locationButton != null){
                            locationButton.callOnClick();
                        }
                    }
                    else{
                        Liquify.showTurnOnLocationDialog(v.getContext());
                    }
                }
            }
        });

        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests only these fields; reading any other Place field in onActivityResult
                // means adding it here first.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .setCountry("ZM")
                        .build(ActivityPickDeliveryLocation.this);
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing happens until the map is ready.
                if (mMap == null) {
                    return;
                }
                // The point saved is the one under the map's center, not the device position.
                final LatLng selectedLocation = mMap.getCameraPosition().target;
                // For example, a center of (-15.40, 28.33) lies inside the polygon and goes on. A
                // center of (-15.20, 28.33) is north of every vertex and only shows the toast.
                if (locationIsValid(selectedLocation)) {
                    // The snapshot is taken before the dialog opens, so the image shows the chosen
                    // center. The same bitmap then goes to the save, update or temp-file path.
                    mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(final Bitmap bitmap) {
                            try {
                                // The pick flow asks whether to also save the location; add and
                                // edit ask the user to confirm it.
                                String dialogMessage = !intentType.equals("locationPick") ? "Are you sure you want to use this location?" : "Would you like to save this location for future use?";

                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(dialogMessage)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // An edit keeps the existing entry's id and type and
                                                // replaces only its name, coordinates and image.
                                                // With no usable address the name becomes empty.
                                                if (intentType.equals("locationEdit")) {
                                                    String name = "";

                                                    if (mAddressOutput != null && !mAddressOutput.equals("Check your network connection")) {
                                                        name = mAddressOutput;
                                                    }

                                                    updateDeliveryLocation(editableDeliveryLocation, bitmap, name, selectedLocation);
                                                }

                                                if (intentType.equals("locationPick") || intentType.equals("locationAdd")) {
                                                    // A user who already has a delivery address (not
                                                    // empty and not "-") gets the naming dialog.
                                                    // Otherwise this point becomes Home, with id 0 and
                                                    // type 1, and its address is the geocoded text or
                                                    // empty.
                                                    if (!user.getDeliveryAddress().isEmpty() && !user.getDeliveryAddress().equals("-")) {
                                                        openSaveLocationDialog(bitmap, selectedLocation);
                                                    } else {
                                                        String name = "";

                                                        if (mAddressOutput != null && !mAddressOutput.equals("Check your network connection")) {
                                                            name = mAddressOutput;
                                                        }

                                                        editableDeliveryLocation = new DeliveryLocation(0, 1, "Home", name, selectedLocation);
                                                        saveDeliveryLocation(bitmap, editableDeliveryLocation);
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining in the pick flow still continues to the
                                                // order, using an unsaved copy of the snapshot.
                                                if (intentType.equals("locationPick")) {
                                                    try {
                                                        // Written to app-private storage under a fixed name,
                                                        // so each pick overwrites the previous temp image.
                                                        // The bitmap is recycled afterwards and can't be
                                                        // drawn again.
                                                        FileOutputStream fos = openFileOutput("temp_map_image.png", Context.MODE_PRIVATE);
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                        fos.close();
                                                        bitmap.recycle();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    Intent i = new Intent(v.getContext(), ActivityViewOrder.class);
                                                    // The name extra is left out when no usable address
                                                    // is known, so the receiver sees it as absent.
                                                    if (mAddressOutput != null && !mAddressOutput.equals("Check your network connection")){
                                                        i.putExtra("selectedLocationName", mAddressOutput);
                                                    }
                                                    // LatLng is Parcelable, so it travels in the intent
                                                    // as it is.
                                                    i.putExtra("selectedLocation", selectedLocation);
                                                    i.putExtra("image", "temp_map_image.png");
                                                    i.putExtra("items", items);
                                                    i.putExtra("paymentMethod", paymentMethod);
                                                    i.putExtra("saved", false);

                                                    startActivity(i);
                                                }
                                                else{
                                                    // Add and edit just close the dialog, leaving the
                                                    // user on the map to try another point.
                                                    dialog.dismiss();
                                                }
                                            }
                                        });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else{
                    Toast.makeText(ActivityPickDeliveryLocation.this, "Location is outside service area", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Liquify.showLocationAccuracyDialog(ActivityPickDeliveryLocation.this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The start point for pick and add, which lies inside the service polygon; the first
        // location fix later moves the camera away from it.
        LatLng defaultLocation = new LatLng(-15.403677, 28.3278076);
        // Edit mode starts on the stored coordinates so the user adjusts from there.
        LatLng startingLocation = intentType.equals("locationEdit") ? editableDeliveryLocation.getLocationCoordinates() : defaultLocation;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(startingLocation)
                .zoom(12)
                .build();

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The my-location layer is switched on only with the fine-location grant, because the map
        // throws without it. The layer also supplies the button that fabMyLocation clicks.
        if (ActivityCompat.checkSelfPermission(ActivityPickDeliveryLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            mMap.setMyLocationEnabled(true);
        }

        // The listener must be built before it is registered, because configureCameraIdle only
        // assigns the field.
        configureCameraIdle();
        mMap.setOnCameraIdleListener(onCameraIdleListener);

        // The map's built-in my-location button is hidden; fabMyLocation triggers it instead
        locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        if (locationButton != null) {
            locationButton.setVisibility(View.GONE);
        }

        // These vertices must match those in locationIsValid, or the area drawn and the area
        // accepted differ. The first point is repeated to close the ring.
        PolygonOptions polygonOptions = new PolygonOptions()
                .add(new LatLng(-15.584, 28.319), new LatLng(-15.497, 28.432), new LatLng(-15.342, 28.521), new LatLng(-15.281, 28.385), new LatLng(-15.358, 28.198), new LatLng(-15.515, 28.185), new LatLng(-15.584, 28.319));

        Polygon deliveryLocationBoundaries = mMap.addPolygon(polygonOptions);
        deliveryLocationBoundaries.setStrokeColor(Color.BLACK);
        deliveryLocationBoundaries.setStrokeJointType(JointType.ROUND);
        deliveryLocationBoundaries.setStrokeWidth(1);
        // Geodesic edges follow the same great-circle lines that the geodesic test in
        // locationIsValid uses.
        deliveryLocationBoundaries.setGeodesic(true);

        // Created in every mode so that onDestroy can test it, but updates are requested only
        // outside edit mode.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ActivityPickDeliveryLocation.this);
        SettingsClient settingsClient = LocationServices.getSettingsClient(ActivityPickDeliveryLocation.this);

        // Edit mode skips the device fix so that the camera stays on the stored point.
        if (!intentType.equals("locationEdit")) {
            // Takes a single fix: the first result centers the map at zoom 16 and then removes the
            // updates. That camera move triggers the address lookup.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    mCurrentLocation = locationResult.getLastLocation();

                    LatLng currentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentLatLng)
                            .zoom(16)
                            .build();

                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                            .addOnCompleteListener(ActivityPickDeliveryLocation.this, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Log.e("Location Settings", "Stopped tracking location");
                                }
                            });
                }
            };

            // High accuracy is used both for the settings check and for the update request.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);

            // Updates are requested only if the device settings meet this request. Otherwise the
            // map stays at the default start and the failure is only logged.
            settingsClient.checkLocationSettings(builder.build())
                    .addOnSuccessListener(ActivityPickDeliveryLocation.this, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            // Success listeners bound to the activity run on the main thread, so
                            // Looper.myLooper() is the main looper and the callback can move the
                            // camera directly.
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        }
                    })
                    .addOnFailureListener(ActivityPickDeliveryLocation.this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("Location Settings", "Failed");
                        }
                    });
        }
    }

    /**
     * Rebuilds the same closed ring as onMapReady on each call and tests the point with geodesic
     * edges. It returns true when the point is inside.
     */
    private boolean locationIsValid(LatLng selectedLocation){
        List<LatLng> polygon = new ArrayList<LatLng>();
        polygon.add(new LatLng(-15.584, 28.319));
        polygon.add(new LatLng(-15.497, 28.432));
        polygon.add(new LatLng(-15.342, 28.521));
        polygon.add(new LatLng(-15.281, 28.385));
        polygon.add(new LatLng(-15.358, 28.198));
        polygon.add(new LatLng(-15.515, 28.185));
        polygon.add(new LatLng(-15.584, 28.319));
        return PolyUtil.containsLocation(selectedLocation, polygon, true);
    }

    /**
     * Only builds the listener; onMapReady registers it. Each idle event starts one background
     * lookup for the new center. Each reply overwrites mAddressOutput, so whichever reply arrives
     * last is the one shown and saved.
     */
    private void configureCameraIdle(){
        onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                LatLng cameraTarget = mMap.getCameraPosition().target;

                // Wraps the camera target as a Location, the type carried in the service's
                // "location" extra.
                Location location = new Location("gps");
                location.setLatitude(cameraTarget.latitude);
                location.setLongitude(cameraTarget.longitude);

                // The Handler is created on the main thread, so replies run there and can update
                // resultText.
                mResultReceiver = new FetchAddressService.AddressResultReceiver(new Handler(), new FetchAddressService.AddressResultReceiver.AddressReceivedListener() {
                    @Override
                    public void OnAddressReceived(int resultCode, String resultData) {
                        mAddressOutput = resultData;

                        displayAddressOutput();
                    }
                });

                Intent intent = new Intent(ActivityPickDeliveryLocation.this, FetchAddressService.class);
                intent.putExtra("receiver", mResultReceiver);
                intent.putExtra("location", location);

                // Runs as queued background work; the reply comes back through mResultReceiver.
                FetchAddressService.enqueueWork(ActivityPickDeliveryLocation.this, intent);
            }
        };
    }

    /**
     * A null reply leaves the previous text in place.
     */
    private void displayAddressOutput(){
        if (mAddressOutput != null){
            resultText.setText(mAddressOutput);
        }
    }

    /**
     * Collects a name and type for a location other than Home. It shows the snapshot, the geocoded
     * address and rounded coordinates, and on Save picks a fresh id and passes the entry to
     * saveDeliveryLocation.
     */
    private void openSaveLocationDialog(final Bitmap mapImage, final LatLng selectedLocation){
        // An array so the spinner listener can write to it; the value stays 0 until a selection
        // event arrives.
        final int[] selectedType = {0};

        View dialogView = LayoutInflater.from(ActivityPickDeliveryLocation.this).inflate(R.layout.dialog_save_location, null);

        final ImageView mapImageView = dialogView.findViewById(R.id.mapImage);
        final TextView locationName = dialogView.findViewById(R.id.locationName);
        TextView coordinates = dialogView.findViewById(R.id.locationCoords);
        final EditText name = dialogView.findViewById(R.id.name);
        Spinner type = dialogView.findViewById(R.id.type);

        mapImageView.setImageBitmap(mapImage);

        // The address label stays blank when no usable address is known. Whatever it holds on
        // Save, trimmed, is stored with the entry.
        if (mAddressOutput != null && !mAddressOutput.equals("Check your network connection")){
            locationName.setText(mAddressOutput);
        }

        // Rounded to two decimals for display only. For example, -15.403677 becomes "-15.40" and
        // the label reads "(-15.40, 28.33)"; the full coordinates are saved.
        String formattedLatitude = String.format("%.2f", selectedLocation.latitude);
        String formattedLongitude = String.format("%.2f", selectedLocation.longitude);
        String formattedCoordinates = String.format("(%s, %s)", formattedLatitude, formattedLongitude);

        coordinates.setText(formattedCoordinates);

        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps spinner positions 0, 1, 2 and 3 to types 1, 2, 3 and 0; any other position
                // keeps the last value.
                if (position == 0){
                    selectedType[0] = 1;
                }

                if (position == 1){
                    selectedType[0] = 2;
                }

                if (position == 2){
                    selectedType[0] = 3;
                }

                if (position == 3){
                    selectedType[0] = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPickDeliveryLocation.this);
        builder.setView(dialogView)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed before the empty and duplicate checks, so " Work "
                        // is checked as "Work".
                        String enteredName = name.getText().toString().trim();

                        // The dialog closes on any Save press, so after an empty or taken name
                        // only the toast remains and the user must press select again.
                        if (!enteredName.isEmpty()){
                            boolean nameExists = db.doesDeliveryLocationNameExist(user.getId(), enteredName);

                            if (!nameExists){
                                //Name is unique
                                dialog.dismiss();

                                // Picks a random id from 1 to 99 (0.437 gives 43) and retries
                                // until this user has no location with that id; 0 is Home's.
                                int uniqueId;

                                while (true){
                                    uniqueId = (int) (Math.random() * 100);

                                    boolean idExists = db.doesDeliveryLocationIdExist(user.getId(), uniqueId);

                                    if (!idExists && uniqueId != 0){
                                        break;
                                    }
                                }

                                // Uses the same argument order as the Home entry: id, type, the
                                // typed name, then the geocoded address and the coordinates.
                                DeliveryLocation newDeliveryLocation = new DeliveryLocation(uniqueId, selectedType[0], enteredName, locationName.getText().toString().trim(), selectedLocation);
                                saveDeliveryLocation(mapImage, newDeliveryLocation);
                            }
                            else{
                                Toast.makeText(ActivityPickDeliveryLocation.this, "A delivery location with this name already exists", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(ActivityPickDeliveryLocation.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Names the new snapshot "location_<id>_map_image.png"; id 43 gives
     * "location_43_map_image.png". The parameter hides the field of the same name, and the passed
     * object is changed in place once the image task finishes, whether or not the image was saved.
     */
    private void updateDeliveryLocation(final DeliveryLocation editableDeliveryLocation, Bitmap mapImage, final String locationName, final LatLng selectedLocation){
        String destinationPath = "location_" + editableDeliveryLocation.getId() + "_map_image.png";
        new SaveImageTask(ActivityPickDeliveryLocation.this, mapImage, destinationPath, new SaveImageTask.OnCompletionListener() {
            @Override
            public void onTaskComplete(int saveResult, String filepath) {
                editableDeliveryLocation.setLocationName(locationName);
                editableDeliveryLocation.setLocationCoordinates(selectedLocation);

                // A failed image save still uploads the changed name and coordinates, without an
                // image.
                if (saveResult == SaveImageTask.SUCCESSFUL) {
                    uploadDeliveryLocationsWithEdit(filepath, editableDeliveryLocation);
                }
                else{
                    uploadDeliveryLocationsWithEdit(null, editableDeliveryLocation);
                }
            }
        }).execute();
    }

    /**
     * Uses the same file naming as updateDeliveryLocation, so the Home entry gets
     * "location_0_map_image.png".
     */
    private void saveDeliveryLocation(Bitmap mapImage, final DeliveryLocation newDeliveryLocation){
        final String destinationPath = "location_" + newDeliveryLocation.getId() + "_map_image.png";
        Log.e(TAG, destinationPath);
        new SaveImageTask(ActivityPickDeliveryLocation.this, mapImage, destinationPath, new SaveImageTask.OnCompletionListener() {
            @Override
            public void onTaskComplete(int saveResult, String filepath) {
                Log.e(TAG, filepath);
                if (saveResult == SaveImageTask.SUCCESSFUL) {
                    // Passes on the bare name, which the next step uses both for the upload path
                    // and for the "image" extra.
                    uploadDeliveryLocationsWithNewAddition(destinationPath, newDeliveryLocation);
                }
                else{
                    uploadDeliveryLocationsWithNewAddition(null, newDeliveryLocation);
                }
            }
        }).execute();
    }

    /**
     * Appends the entry to a fresh copy of the stored list and encodes it. It then uploads after a
     * connectivity check, behind a progress dialog. Local storage is written only after the server
     * replies with "success".
     */
    private void uploadDeliveryLocationsWithNewAddition(final String mapImageFileName, final DeliveryLocation deliveryLocation){
        ArrayList<DeliveryLocation> deliveryLocations = db.getDeliveryLocations(user.getId());
        deliveryLocations.add(deliveryLocation);

        final String updatedDeliveryLocations = LiquifyDatabase.encodeDeliveryLocations(deliveryLocations);
        // Expects a file name here, not a path; null (the image was not saved) uploads none.
        final String newLocationAdditionImagePath = mapImageFileName == null ? null : getExternalFilesDir("images").getAbsolutePath() + File.separator + mapImageFileName;

        Log.e(TAG, String.valueOf(newLocationAdditionImagePath));

        // The dialog is dismissed on every path: no connection, or any server reply.
        final ProgressDialog pd = new ProgressDialog(ActivityPickDeliveryLocation.this);
        pd.setMessage("Saving location...");
        pd.show();

        new InternetCheck(ActivityPickDeliveryLocation.this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnectedToInternet) {
                if (isConnectedToInternet){
                    Api api = new Api(ActivityPickDeliveryLocation.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject message) {
                            pd.dismiss();

                            if (success){
                                try {
                                    // A reply may carry "success", "error" or neither key; with
                                    // neither, nothing happens beyond closing the progress dialog.
                                    if (message.has("success")){
                                        // Home goes into the user record as its name plus a
                                        // "lat,lng" string such as "-15.4,28.33". Any other entry
                                        // replaces the whole stored list with the appended one.
                                        if (deliveryLocation.getId() == 0){
                                            user.setDeliveryAddress(deliveryLocation.getLocationName());
                                            user.setDeliveryAddressCoords(deliveryLocation.getLocationCoordinates().latitude + "," + deliveryLocation.getLocationCoordinates().longitude);

                                            // A failed local write is only logged; the flow still
                                            // closes or moves on to the order.
                                            if (db.updateUser(user)){
                                                Log.e("Db", "Updated home location");
                                            }
                                            else{
                                                Log.e("Db", "Failed to update home location");
                                            }
                                        }
                                        else {
                                            if (db.updateDeliveryLocations(user.getId(), deliveryLocations)) {
                                                Log.e("Db", "Updated delivery locations");
                                            }
                                            else{
                                                Log.e("Db", "Failed to update delivery locations");
                                            }
                                        }

                                        // The add flow ends here. The pick flow moves on to the
                                        // order with saved set to true and the image file name.
                                        if (intentType.equals("locationAdd")){
                                            finish();
                                        }

                                        if (intentType.equals("locationPick")){
                                            Intent i2 = new Intent(ActivityPickDeliveryLocation.this, ActivityViewOrder.class);
                                            i2.putExtra("selectedLocationName", deliveryLocation.getLocationName());
                                            i2.putExtra("selectedLocation", deliveryLocation.getLocationCoordinates());
                                            i2.putExtra("image", mapImageFileName);
                                            i2.putExtra("items", items);
                                            i2.putExtra("paymentMethod", paymentMethod);
                                            i2.putExtra("saved", true);

                                            startActivity(i2);
                                        }
                                    }

                                    // Shows the server's "message" text as it is. A missing
                                    // "message" key ends in the JSONException catch and is only
                                    // logged.
                                    if (message.has("error")){
                                        Toast.makeText(ActivityPickDeliveryLocation.this, message.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                Toast.makeText(ActivityPickDeliveryLocation.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Home uses its own endpoint with the name, the "lat,lng" string and the image
                    // path. Any other entry sends the full encoded list with the new image's path.
                    if (deliveryLocation.getId() == 0){
                        api.updateDeliveryAddress(user.getId(), deliveryLocation.getLocationName(), deliveryLocation.getLocationCoordinates().latitude + "," + deliveryLocation.getLocationCoordinates().longitude, newLocationAdditionImagePath);
                    }
                    else {
                        api.updateSavedLocationsWithAdditionOrEdit(user.getId(), newLocationAdditionImagePath, updatedDeliveryLocations);
                    }
                }
                else {
                    // Without a connection nothing is sent or stored, and the user stays on the
                    // map.
                    pd.dismiss();

                    Toast.makeText(ActivityPickDeliveryLocation.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Works like the addition upload, but the entry replaces the stored one with the same id. The
     * screen closes only after the local write succeeds.
     */
    private void uploadDeliveryLocationsWithEdit(final String mapImageFilePath, final DeliveryLocation editedDeliveryLocation){
        ArrayList<DeliveryLocation> deliveryLocations = db.getDeliveryLocations(user.getId());

        // Copies the name and coordinates into every stored entry whose id matches; with no match,
        // the list is encoded unchanged.
        for (int i = 0; i < deliveryLocations.size(); i++){
            if (deliveryLocations.get(i).getId() == editedDeliveryLocation.getId()){
                deliveryLocations.get(i).setLocationName(editedDeliveryLocation.getLocationName());
                deliveryLocations.get(i).setLocationCoordinates(editedDeliveryLocation.getLocationCoordinates());
            }
        }

        final String updatedDeliveryLocations = LiquifyDatabase.encodeDeliveryLocations(deliveryLocations);

        final ProgressDialog pd = new ProgressDialog(ActivityPickDeliveryLocation.this);
        pd.setMessage("Updating location...");
        pd.show();

        new InternetCheck(ActivityPickDeliveryLocation.this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnectedToInternet) {
                if (isConnectedToInternet){
                    Api api = new Api(ActivityPickDeliveryLocation.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject message) {
                            pd.dismiss();

                            if (success){
                                try {
                                    if (message.has("success")){
                                        // Home updates the user record. If the local write fails,
                                        // a toast appears and the screen stays open.
                                        if (editedDeliveryLocation.getId() == 0){
                                            user.setDeliveryAddress(editedDeliveryLocation.getLocationName());
                                            user.setDeliveryAddressCoords(editedDeliveryLocation.getLocationCoordinates().latitude + "," + editedDeliveryLocation.getLocationCoordinates().longitude);

                                            if (db.updateUser(user)){
                                                Log.e("Db", "Updated home location");

                                                Toast.makeText(ActivityPickDeliveryLocation.this, "Updated home location", Toast.LENGTH_SHORT).show();

                                                finish();
                                            }
                                            else{
                                                Log.e("Db", "Failed to update home location");

                                                Toast.makeText(ActivityPickDeliveryLocation.this, "Failed to update home location", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        else {
                                            if (db.updateDeliveryLocations(user.getId(), deliveryLocations)) {
                                                Log.e("Db", "Updated delivery locations");

                                                Toast.makeText(ActivityPickDeliveryLocation.this, "Updated location", Toast.LENGTH_SHORT).show();

                                                finish();
                                            }
                                            else{
                                                Log.e("Db", "Failed to update delivery locations");

                                                Toast.makeText(ActivityPickDeliveryLocation.this, "Failed to update location", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                    // Handled the same way as in the addition upload: a missing
                                    // "message" key is only logged.
                                    if (message.has("error")){
                                        Toast.makeText(ActivityPickDeliveryLocation.this, message.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                Toast.makeText(ActivityPickDeliveryLocation.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // mapImageFilePath is the path the image task returned, or null when the save
                    // failed.
                    if (editedDeliveryLocation.getId() == 0){
                        api.updateDeliveryAddress(user.getId(), editedDeliveryLocation.getLocationName(), editedDeliveryLocation.getLocationCoordinates().latitude + "," + editedDeliveryLocation.getLocationCoordinates().longitude, mapImageFilePath);
                    }
                    else {
                        api.updateSavedLocationsWithAdditionOrEdit(user.getId(), mapImageFilePath, updatedDeliveryLocations);
                    }
                }
                else {
                    pd.dismiss();

                    Toast.makeText(ActivityPickDeliveryLocation.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
}
