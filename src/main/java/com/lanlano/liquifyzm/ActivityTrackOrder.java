/*
 * Shows a map that tracks the rider delivering one order, along with the rider's contact actions
 * and an arrival estimate. The order comes in as JSON in the launching intent, and its
 * comma-separated coordinate strings set the rider's starting point and the destination. The
 * screen is built only after fine-location permission is granted. It then subscribes to the
 * rider's Firebase Realtime Database node: while inSession reads as true, each location update
 * moves the rider marker and may refit the camera. At most once per 30 seconds, even across
 * launches, a location update also requests a driving route whose duration refreshes the arrival
 * time and progress bar. A broadcast receiver, registered between onResume and onPause, closes the
 * screen once a DELIVERED status is acknowledged.
 */
package com.lanlano.liquifyzm;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.lanlano.liquifyzm.api.ServerConstants;
import com.lanlano.liquifyzm.models.Order;
import com.lanlano.liquifyzm.models.Rider;
import com.lanlano.liquifyzm.receivers.OrderStatusChangedReceiver;
import com.lanlano.liquifyzm.utils.Liquify;
import com.lanlano.liquifyzm.utils.TimeRunner;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ActivityTrackOrder extends AppCompatActivity implements OnMapReadyCallback, OrderStatusChangedReceiver.OrderStatusChangedListener {

    /**
     * False from the first camera movement until the 3-second idle countdown finishes, so location
     * updates don't refit the camera while the user is looking around.
     */
    private boolean isMapIdle = true;

    private static final String TAG = "Track Order";
    private ActionBar actionBar;

    private Intent intent;
    private Order order;
    private Rider rider;
    private Location destinationLocation;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private ImageView riderImage;
    private TextView riderName;
    private TextView riderPhoneNumber;
    private CardView actionCall;
    private CardView actionMsg;
    private LinearLayout viewOrder;
    private TextView receivedTime;
    private TextView receivedTimeAMPM;
    private TextView deliveryTime;
    private TextView deliveryTimeAMPM;
    private ProgressBar deliveryProgress;
    private TextView deliveryTimeToGo;

    private FirebaseDatabase db;
    private DatabaseReference riderRef;
    private ValueEventListener trackingDetailsChangedListener;
    private ValueEventListener sessionStatusListener;
    private Marker riderLocationMarker;

    /**
     * Starts at the order's delivery start point and is overwritten in place by every location
     * update, including the bearing that moveRiderMarker turns the marker towards.
     */
    private Location ridersLocation;
    /**
     * Initial duration and arrival time from the intent extras, used only for the first display.
     * The route callback passes its own freshly computed values and leaves these fields as they
     * are.
     */
    private long deliveryDurationMillis;
    private long deliveryEstTimeMillis;

    private SharedPreferences prefs;
    /**
     * Epoch millis of the last successful route request, read from and written to shared
     * preferences so the 30-second throttle carries over to later instances of this screen; 0 lets
     * the first qualifying update request a route.
     */
    long lastTimeGoogleApiRequested;

    /**
     * Created in onResume and cleared in onPause, so at most one receiver of this screen is
     * registered, and only while it is in the foreground.
     */
    private OrderStatusChangedReceiver orderStatusChangedReceiver;

    private TimeRunner timeRunner;
    private CountDownTimer timer;

    /**
     * Parses the order and seeds both locations before any view exists, because init and
     * onMapReady read rider, ridersLocation and destinationLocation without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when no route has ever been stored, which makes the first location update
        // eligible for a route request.
        lastTimeGoogleApiRequested = prefs.getLong("last_directions_api_request", 0);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        intent = getIntent();

        if (intent != null) {

            Gson gson = new Gson();
            Type orderType = new TypeToken<Order>() {}.getType();
            // Gson returns null for a null JSON string, so a missing "order" extra takes the else
            // branch below and closes the screen.
            Order suspectedOrder = gson.fromJson(intent.getStringExtra("order"), orderType);

            if (suspectedOrder != null) {
                order = gson.fromJson(intent.getStringExtra("order"), orderType);
                rider = order.getRider();

                // Each coordinate string must be "lat,lng"; for example "-15.41,28.28" gives
                // latitude -15.41 and longitude 28.28. A string without a comma throws
                // ArrayIndexOutOfBoundsException, and a non-numeric part throws
                // NumberFormatException; neither is caught here.
                double startLat = Double.parseDouble(order.getDeliveryStartLocation().split(",")[0]);
                double startLng = Double.parseDouble(order.getDeliveryStartLocation().split(",")[1]);

                double destLat = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[0]);
                double destLng = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[1]);

                // The provider names passed to Location are only labels; these objects are filled
                // in by hand.
                ridersLocation = new Location("ridersLocation");
                ridersLocation.setLatitude(startLat);
                ridersLocation.setLongitude(startLng);

                destinationLocation = new Location("destinationLocation");
                destinationLocation.setLatitude(destLat);
                destinationLocation.setLongitude(destLng);

                // Both extras default to 0 when the caller leaves them out.
                deliveryDurationMillis = intent.getLongExtra("deliveryDurationMillis", 0);
                deliveryEstTimeMillis = intent.getLongExtra("deliveryEstTimeMillis", 0);

            } else {
                // Without an order there is no rider to track: the screen closes.
                Toast.makeText(ActivityTrackOrder.this, "Failed to get order", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // All layout and listener setup happens in init, so until permission is granted the
        // activity has no content view. A permanent denial closes the screen, while an ordinary
        // denial leaves it open without calling init.
        Dexter.withContext(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        init();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            finish();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Lets Dexter go on to the system permission dialog without showing a
                        // rationale of the app's own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so returning from the location settings re-runs the check.
        if(!Liquify.isLocationOn(this)){
            Liquify.showTurnOnLocationDialog(this);
        }

        // A fresh receiver per resume pairs with the unregister in onPause; the receiver calls
        // back onOrderStatusChanged on this activity.
        orderStatusChangedReceiver = new OrderStatusChangedReceiver(this);
        Liquify.registerOrderStatusChangedReceiver(this, orderStatusChangedReceiver);
    }

    @Override
    public void onPause() {

        if(orderStatusChangedReceiver!=null){
            unregisterReceiver(orderStatusChangedReceiver);
            orderStatusChangedReceiver=null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The rider's listeners, added by init, go with the screen.
        if (riderRef != null) {
            // riderRef is set only in init, so the null check covers a screen that closed before
            // permission was granted.
            riderRef.child("inSession").removeEventListener(sessionStatusListener);
            riderRef.child("location").removeEventListener(trackingDetailsChangedListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes the screen, returning to whatever launched it.
        if(item.getItemId()==android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the whole screen once permission is granted: views, the map request, rider details,
     * the Firebase listeners, the first arrival display and the contact actions.
     */
    private void init(){

        setContentView(R.layout.activity_track_order);

        riderImage = findViewById(R.id.riderImage);
        riderName = findViewById(R.id.riderName);
        riderPhoneNumber = findViewById(R.id.riderPhoneNumber);
        actionCall = findViewById(R.id.actionCall);
        actionMsg = findViewById(R.id.actionMsg);
        viewOrder = findViewById(R.id.viewOrder);
        receivedTime = findViewById(R.id.receivedTime);
        receivedTimeAMPM = findViewById(R.id.receivedTimeAMPM);
        deliveryTime = findViewById(R.id.deliveryTime);
        deliveryTimeAMPM = findViewById(R.id.deliveryTimeAMPM);
        deliveryProgress = findViewById(R.id.deliveryProgress);
        deliveryTimeToGo = findViewById(R.id.deliveryTimeToGo);

        db = FirebaseDatabase.getInstance();
        // Rider data lives under riders/<rider id>, with the child nodes inSession and location
        // read below.
        riderRef = db.getReference("riders").child(String.valueOf(rider.getId()));

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady, so location updates can come first;
        // that is why the camera refit checks mMap and moveRiderMarker checks for a null marker.
        mapFragment.getMapAsync(this);

        // The avatar drawable stands in while the photo loads, when the URI is empty and when
        // loading fails.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar) // resource or drawable
                .showImageForEmptyUri(R.drawable.avatar) // resource or drawable
                .showImageOnFail(R.drawable.avatar) // resource or drawable
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(400))
                .build();

        //Loading the rider's profile image and displaying it in the ImageView
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        // The image URL is the riders folder URL, then the rider id, then a slash (File.separator
        // on Android) and PROFILE_IMAGE.png; for rider 42 it ends in "42/PROFILE_IMAGE.png".
        ImageLoader.getInstance().displayImage(ServerConstants.RIDERS_FOLDER_URL + rider.getId() + File.separator + "PROFILE_IMAGE.png",
                riderImage, defaultOptions);

        riderName.setText(rider.getFirstName() + " " + rider.getLastName());
        riderPhoneNumber.setText(rider.getMobileNumber());

        // Handles each change to the rider's location node, whose value is a string
        // "lat;lng;bearing", for example "-15.41;28.28;90.0". Fewer than three parts, or a
        // non-numeric part, throws from the parsing below.
        trackingDetailsChangedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Location value changed");
                // A missing or deleted location node gives null, and the update is ignored.
                if (dataSnapshot.getValue(String.class) != null) {

                    String[] split = dataSnapshot.getValue(String.class).split(";");
                    double lat = Double.parseDouble(split[0]);
                    double lng = Double.parseDouble(split[1]);
                    float brg = Float.parseFloat(split[2]);

                    Log.e(TAG, "Lat: " + lat + "\nLng: " + lng + "\nBrg: " + brg + "\nTime: "+ DateFormat.getTimeInstance().format(new Date()));

                    ridersLocation.setLatitude(lat);
                    ridersLocation.setLongitude(lng);
                    ridersLocation.setBearing(brg);

                    // Only successful routes reset the timestamp. With the last success at T, an
                    // update at T+20000 ms is skipped and one at T+31000 ms sends a request; after
                    // a failure, every later update tries again.
                    long timeFromLastRequest = System.currentTimeMillis() - lastTimeGoogleApiRequested;
                    Log.e("Time from last request", String.valueOf(timeFromLastRequest));

                    if (timeFromLastRequest > 30000) {

                        // The route runs between the destination and the rider's current point,
                        // and its driving duration becomes the remaining delivery time.
                        new Routing.Builder()
                                .travelMode(AbstractRouting.TravelMode.DRIVING)
                                .alternativeRoutes(false)
                                .waypoints(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()),
                                        new LatLng(ridersLocation.getLatitude(), ridersLocation.getLongitude()))
                                .key(getString(R.string.google_maps_key))
                                .withListener(new RoutingListener() {
                                    @Override
                                    public void onRoutingFailure(RouteException e) {

                                    }

                                    @Override
                                    public void onRoutingStart() {

                                    }

                                    @Override
                                    public void onRoutingSuccess(ArrayList<Route> route, int shortestRouteIndex) {

                                        // Stored right away so a new instance of this screen also
                                        // waits out the 30 seconds.
                                        lastTimeGoogleApiRequested = System.currentTimeMillis();
                                        prefs.edit().putLong("last_directions_api_request", lastTimeGoogleApiRequested).apply();

                                        // Only the first route is read, since alternatives are
                                        // off; its duration is in seconds, so 900 s becomes 900000
                                        // ms and the arrival time becomes now plus 15 minutes.
                                        long deliveryDurationMillis = route.get(0).getDurationValue() * 1000;
                                        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                                        long deliveryEstTimeMillis = currentTimeMillis + deliveryDurationMillis;

                                        Log.e("Duration Value", String.valueOf(deliveryDurationMillis));
                                        Log.e("Current Time Value", String.valueOf(currentTimeMillis));
                                        Log.e("Est Time Value", String.valueOf(deliveryEstTimeMillis));

                                        updateTrackingDetails(deliveryDurationMillis, deliveryEstTimeMillis);
                                    }

                                    @Override
                                    public void onRoutingCancelled() {

                                    }
                                }).build().execute();
                    }

                    // The marker is animated on every update, whether or not a route was
                    // requested.
                    moveRiderMarker(ridersLocation, riderLocationMarker);

                    // The camera is refitted only while the user is not panning, and once the map
                    // is ready. Otherwise refitting waits for the 3-second idle timer.
                    if (isMapIdle && mMap != null) {
                        updateCameraViewBounds();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Failed to read tracking details.", databaseError.toException());
            }
        };

        // inSession is read as a string; Boolean.parseBoolean is true only for "true" in any case,
        // so a missing node or any other text detaches the location listener.
        sessionStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean isInSession = Boolean.parseBoolean(dataSnapshot.getValue(String.class));

                if (isInSession) {
                    riderRef.child("location").addValueEventListener(trackingDetailsChangedListener);
                } else {
                    riderRef.child("location").removeEventListener(trackingDetailsChangedListener);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Failed to read inSession value.", databaseError.toException());
            }
        };

        // This is the only entry point for live tracking. The location listener is attached only
        // from the inSession callback, and removed there or in onDestroy.
        riderRef.child("inSession").addValueEventListener(sessionStatusListener);

        // Shows the arrival estimate from the intent until the first route result replaces it.
        updateTrackingDetails(deliveryDurationMillis, deliveryEstTimeMillis);

        // CardView corner radius is given in pixels.
        actionCall.setRadius(25);
        actionMsg.setRadius(25);

        actionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call, so no call permission is involved.
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTrackOrder.this);
                builder.setMessage("Are you sure you want to call the rider?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + rider.getMobileNumber()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        actionMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An sms: URI opens the default messaging app addressed to the rider.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + rider.getMobileNumber()));
                startActivity(smsIntent);
            }
        });

        // A long press on the message button opens the in-app chat with the rider instead.
        actionMsg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The chat screen receives the rider as JSON under the "rider" extra.
                startActivity(new Intent(ActivityTrackOrder.this, ActivityChat.class).putExtra("rider", new Gson().toJson(rider)));
                return true;
            }
        });

        viewOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Liquify.openViewOrderDialog(view.getContext(), order);
            }
        });
    }

    /**
     * Fills in the start time, the arrival time, the remaining-time text and the progress bar,
     * then starts a TimeRunner that moves the bar forward as time passes. Each route result calls
     * this again with new values.
     */
    private void updateTrackingDetails(long deliveryDurationMillis, long deliveryEstTimeMillis) {
        // "h:mm a" puts the AM/PM marker after a space, for example "2:05 PM". The checks below
        // split off that marker so it can be shown in its own view.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        String rawStartTime = sdf.format(order.getDeliveryStartDate());
        String rawDeliveryTime = sdf.format(new Date(deliveryEstTimeMillis));

        boolean hasStartTimeAM = false;
        boolean hasDeliveryTimeAM = false;

        // The marker text depends on the locale. Only these four AM spellings count as AM, and any
        // other text is treated as PM.
        if (rawStartTime.contains("am")
                || rawStartTime.contains("AM")
                || rawStartTime.contains("a.m.")
                || rawStartTime.contains("A.M.")) {

            hasStartTimeAM = true;
        }

        if (rawDeliveryTime.contains("am")
                || rawDeliveryTime.contains("AM")
                || rawDeliveryTime.contains("a.m.")
                || rawDeliveryTime.contains("A.M.")) {

            hasDeliveryTimeAM = true;
        }

        // For 14:05 the raw text "2:05 PM" is not AM, so the PM variants are removed and the
        // result is "2:05", shown with "PM".
        String startTimeString = (hasStartTimeAM) ? rawStartTime.replaceAll(" am", "")
                .replaceAll(" AM", "")
                .replaceAll(" a.m.", "")
                .replaceAll(" A.M.", "") : rawStartTime.replaceAll(" pm", "")
                .replaceAll(" PM", "")
                .replaceAll(" p.m.", "")
                .replaceAll(" P.M.", "");

        String deliveryTimeString = (hasDeliveryTimeAM) ? rawDeliveryTime.replaceAll(" am", "")
                .replaceAll(" AM", "")
                .replaceAll(" a.m.", "")
                .replaceAll(" A.M.", "") : rawDeliveryTime.replaceAll(" pm", "")
                .replaceAll(" PM", "")
                .replaceAll(" p.m.", "")
                .replaceAll(" P.M.", "");

        receivedTime.setText(startTimeString);
        receivedTimeAMPM.setText((hasStartTimeAM) ? "AM" : "PM");

        deliveryTime.setText(deliveryTimeString);
        deliveryTimeAMPM.setText((hasDeliveryTimeAM ? "AM" : "PM"));

        // Integer division drops leftover seconds. 2700000 ms gives "45 mins"; 5400000 ms gives 90
        // minutes, shown as "1 hr 30 mins"; 3600000 ms gives "1 hr"; 7260000 ms gives "2 hrs 1
        // min".
        long mins = (deliveryDurationMillis / 60000);
        if (mins < 60) {
            deliveryTimeToGo.setText(String.format("%d mins", mins));
        } else {

            int hours = (int) (mins / 60);
            int remainingMins = (int) (mins % 60);

            String hrsString = (hours == 1) ? hours + " hr" : hours + " hrs";
            String minsString = (remainingMins == 1) ? remainingMins + " min" : remainingMins + " mins";

            if (remainingMins > 0) {
                deliveryTimeToGo.setText(String.format("%s %s", hrsString, minsString));
            } else {
                deliveryTimeToGo.setText(hrsString);
            }
        }

        // The bar runs from the delivery start to the estimated arrival in milliseconds. With
        // arrival 1800000 ms after the start, the maximum is 1800000, and 900000 ms after the
        // start the bar is half full.
        deliveryProgress.setMax((int) (deliveryEstTimeMillis - order.getDeliveryStartDate().getTime()));

        // The hr, min and sec arguments are ignored; each tick measures the elapsed time since the
        // delivery start again from the clock.
        timeRunner = new TimeRunner(new TimeRunner.TimeChangeListener() {
            @Override
            public void OnTimeChanged(String hr, String min, String sec) {
                // Posted with runOnUiThread so the view animation starts on the UI thread
                // whichever thread the callback comes from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A 100 ms animation smooths each step instead of jumping the bar to the
                        // new value.
                        ObjectAnimator animation = ObjectAnimator.ofInt(deliveryProgress, "progress", (int) (Calendar.getInstance().getTimeInMillis() - order.getDeliveryStartDate().getTime()));
                        animation.setDuration(100); //in milliseconds
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.start();
                    }
                });

            }
        });
        timeRunner.run();
    }

    /**
     * Stores the map, places the destination and rider markers and sets up the camera listeners.
     * The rider marker kept here is the one that location updates animate.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Keeps a 130 dp band at the bottom out of the map's usable area, so camera fits and map
        // controls sit above it.
        googleMap.setPadding(0, 0, 0, Liquify.dpToPx(this, 130));

        //Default center of the map before the camera fits the markers
        LatLng centerLatLng = new LatLng(-13.9779, 28.6848);

        //Now we set the default camera position of the map
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(centerLatLng) //Settings the center to our default LatLng
                .zoom(8) //Setting the default zoom to 8
                .build(); //Building the CameraPosition object

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Checked again because setMyLocationEnabled needs the location permission at the
            // moment it is called.
            mMap.setMyLocationEnabled(true);
        }

        MarkerOptions destinationMarker = new MarkerOptions();
        destinationMarker.position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()));
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_destination);
        // Both icons are scaled in density-independent pixels: 20 by 20 dp for the destination and
        // 20 by 35 dp for the rider.
        destinationMarker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, Liquify.dpToPx(this, 20), Liquify.dpToPx(this, 20), true)));
        mMap.addMarker(destinationMarker);

        MarkerOptions riderLocationMarker = new MarkerOptions();
        riderLocationMarker.position(new LatLng(ridersLocation.getLatitude(), ridersLocation.getLongitude()));
        riderLocationMarker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_rider), Liquify.dpToPx(this, 20), Liquify.dpToPx(this, 35), true)));
        // Anchoring the rider marker at its centre makes the bearing rotation turn it about its
        // middle.
        riderLocationMarker.anchor(0.5f, 0.5f);
        // Assigned through this because the local MarkerOptions shares the field's name.
        this.riderLocationMarker = mMap.addMarker(riderLocationMarker);

        // Fires while the camera moves, and holds back refits from location updates until the
        // countdown below finishes.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                isMapIdle = false;
            }
        });

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Cancelling the earlier countdown means only the most recent stop counts, so each
                // pause starts a full 3 seconds again.
                if (timer != null) {
                    timer.cancel();
                }

                // Re-fit the camera to the markers after 3 seconds without user movement
                timer = new CountDownTimer(3000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        isMapIdle = true;
                        updateCameraViewBounds();
                    }
                };

                timer.start();
            }
        });
    }

    /**
     * Fits the camera to a box around the destination and the rider, with 100 px of padding on
     * each side, and animates there. When both points are the same, the box is a single point.
     */
    private void updateCameraViewBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()));
        builder.include(new LatLng(ridersLocation.getLatitude(), ridersLocation.getLongitude()));
        LatLngBounds bounds = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
        mMap.animateCamera(cameraUpdate);
    }

    /**
     * Animates the marker from wherever it is now to the new location over 3 seconds, turning it
     * towards the new bearing. An update that arrives mid-animation starts from the marker's
     * in-between position.
     */
    private void moveRiderMarker(Location location, final Marker marker) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(location.getLatitude(), location.getLongitude());
            final float startRotation = marker.getRotation();

            final LatLngInterpolatorNew latLngInterpolator = new LatLngInterpolatorNew.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(3000); // duration 3 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            final Location finalLocation = location;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        float targetRotation = finalLocation.getBearing();
                        // When the target is more than 180 degrees above the start, the blend runs
                        // through 360. From 10 to 200 degrees it gives 370 at the start, 285
                        // halfway and 200 at the end, turning back through north. Otherwise it is
                        // a plain blend; from 0 to 90 degrees it is 45 halfway.
                        float rotation = (targetRotation - startRotation > 180) ? 360 + (v * (targetRotation - 360) + (1 - v) * startRotation) : (v * targetRotation + (1 - v) * startRotation);
                        marker.setPosition(newPosition);
                        marker.setRotation(rotation);
                    } catch (Exception ex) {
                    }
                }
            });

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Only "DELIVERED" is acted on. The dialog can't be cancelled, so its Ok button, which also
     * finishes the screen, is the only way out.
     */
    @Override
    public void onOrderStatusChanged(String status) {
        if(status.equals("DELIVERED")){
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTrackOrder.this);
            builder.setMessage("Your order has been delivered. Order tracking has ended...")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Gives the direction from begin to end in degrees, clockwise from north, chosen by quadrant
     * and treating degree differences as flat distances. From (0,0) to (1,1) it is 45; from (1,0)
     * to (0,1) it is 90 - 45 + 90 = 135. Equal points fall into the third branch as 0/0, so the
     * result is NaN.
     */
    private float getBearing(LatLng begin, LatLng end) {
        double lat = Math.abs(begin.latitude - end.latitude);
        double lng = Math.abs(begin.longitude - end.longitude);

        if (begin.latitude < end.latitude && begin.longitude < end.longitude)
            return (float) (Math.toDegrees(Math.atan(lng / lat)));
        else if (begin.latitude >= end.latitude && begin.longitude < end.longitude)
            return (float) ((90 - (Math.toDegrees(Math.atan(lng / lat)))) + 90);
        else if (begin.latitude >= end.latitude && begin.longitude >= end.longitude)
            return (float) (Math.toDegrees(Math.atan(lng / lat)) + 180);
        else if (begin.latitude < end.latitude && begin.longitude >= end.longitude)
            return (float) ((90 - (Math.toDegrees(Math.atan(lng / lat)))) + 270);
        // Reached only when a coordinate is NaN, since the four branches above cover every other
        // ordering of the two points.
        return -1;
    }

    /**
     * Maps an animation fraction from 0 to 1 to a point between two coordinates; the marker
     * animation uses its one implementation, LinearFixed.
     */
    private interface LatLngInterpolatorNew {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        /**
         * Interpolates latitude in a straight line and longitude along the shorter way around the
         * globe.
         */
        class LinearFixed implements LatLngInterpolatorNew {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude needs no wrap handling because it never crosses a seam; at fraction 0.5
                // between -15 and -16 it gives -15.5.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;

                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // From longitude 179 to -179 the delta is -358, which becomes 2. Halfway gives
                    // 180, which LatLng normalises to -180.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }
}
