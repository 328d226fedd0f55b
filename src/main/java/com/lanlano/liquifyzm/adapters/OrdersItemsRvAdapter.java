/*
 * Shows a user's orders as cards in a RecyclerView, where a null entry in the list stands for a
 * footer row with a loading spinner. The card's icon, texts and two action buttons depend on the
 * order's status string. onBindViewHolder fills the fields every card shares, resets the card
 * through refreshView, and then hands off to one bind method per status. The buttons open
 * confirmation or detail dialogs, which run an InternetCheck and then an Api call, and on success
 * update the list, the fragment's local database or open another activity. For an order on its
 * way, Firebase listeners on the rider's node start route requests whose estimate is cached in
 * shared preferences under the order id, so a later bind shows it at once; binding a delivered
 * order clears those keys.
 */
package com.lanlano.liquifyzm.adapters;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.lanlano.liquifyzm.ActivityCardPaymentWebPage;
import com.lanlano.liquifyzm.ActivityTrackOrder;
import com.lanlano.liquifyzm.FragmentOrders;
import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.DiscountCode;
import com.lanlano.liquifyzm.models.Item;
import com.lanlano.liquifyzm.models.Order;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;
import com.lanlano.liquifyzm.utils.TimeRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses two view types: BASIC for an order card and FOOTER for the spinner row, chosen per position
 * by whether the list slot holds null.
 */
public class OrdersItemsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "OrdersItemsRvAdapter";

    private final AppCompatActivity activity;
    private final FragmentOrders fragment;
    /**
     * The default preferences hold the cached delivery estimates under keys built from a prefix
     * plus the order id: "estDeliveryTime_", "deliveryDurationValue_" and "estTimeMillis_".
     */
    private final SharedPreferences prefs;
    /**
     * One editor is created here and reused for every write; each apply call commits whatever puts
     * or removes are pending on it.
     */
    private final SharedPreferences.Editor editor;
    /**
     * The list may hold null entries, which getItemViewType turns into footer rows; getItemCount
     * counts them like orders.
     */
    private ArrayList<Order> orders;
    private AlertDialog dialog;
    private final FirebaseDatabase db;
    /**
     * A single Location shared by every card on its way; each rider location update overwrites it
     * just before building a route, so it holds whichever rider reported last.
     */
    private final Location ridersLocation;
    /**
     * Single fields: every bind of a received or en-route card assigns a new runner here, so only
     * the most recent runner of each kind stays reachable from the adapter.
     */
    private TimeRunner clockRunner, progressRunner;

    private final int ITEM_VIEW_TYPE_BASIC = 0;
    private final int ITEM_VIEW_TYPE_FOOTER = 1;
    /**
     * Set only through refreshAdapter; while false the footer shows an indeterminate spinner, once
     * true the footer's spinner is hidden.
     */
    private boolean hasListReachedEnd;

    /**
     * Keeps the caller's list object itself rather than a copy of its contents, so later changes
     * to it through this adapter are seen by anyone holding the same reference.
     */
    public OrdersItemsRvAdapter(ArrayList<Order> orders, AppCompatActivity activity, FragmentOrders fragment) {
        this.orders = orders;
        this.activity = activity;
        this.fragment = fragment;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = prefs.edit();
        db = FirebaseDatabase.getInstance();
        ridersLocation = new Location("ridersLocation");
    }

    /**
     * Any view type other than BASIC gets the progress bar layout, so the footer is the fallback
     * case.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType == ITEM_VIEW_TYPE_BASIC) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_orders_list_item1, parent, false);
            viewHolder = new ViewHolder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Order cards take this branch; every other holder is the footer, whose only state is the
        // spinner's visibility.
        if(holder instanceof ViewHolder){
            ViewHolder viewHolder = (ViewHolder) holder;
            Order order = orders.get(position);

            // For an order number of 1024 the text reads "No. #1024"; %s accepts whatever type
            // getOrderNumber returns.
            viewHolder.orderNumber.setText(String.format("No. #%s", order.getOrderNumber()));
            // The order date is first turned into a string with Liquify.DATE_FORMAT, and that
            // string is what getAsTimeElapsed receives.
            viewHolder.orderDateTime.setText(Liquify.getAsTimeElapsed(Liquify.DATE_FORMAT.format(order.getOrderDate())));

            // Joins the items as quantity and name, for example 2 of Widget and 1 of Gadget give
            // "2 x Widget, 1 x Gadget"; only the last item skips the trailing ", ", and an empty
            // item list leaves the text empty.
            String orderDetails = "";
            for(int i = 0; i < order.getItems().size(); i++){
                Item item = order.getItems().get(i);
                if(i != order.getItems().size() - 1) {
                    orderDetails += item.getQuantityOrdered() + " x " + item.getName() + ", ";
                }else{
                    orderDetails += item.getQuantityOrdered() + " x " + item.getName();
                }
            }
            viewHolder.orderDetails.setText(orderDetails);

            // Only orders carrying a discount code show the discount line; each of the three code
            // types sets its own label.
            if(order.getDiscountCode() != null) {
                if(order.getDiscountCode().getCodeType() == DiscountCode.TYPE_VOUCHER)
                    viewHolder.discountText.setText("Discount Voucher applied");
                if(order.getDiscountCode().getCodeType() == DiscountCode.TYPE_REFERRAL)
                    viewHolder.discountText.setText("Referral code applied");
                if(order.getDiscountCode().getCodeType() == DiscountCode.TYPE_PROMO)
                    viewHolder.discountText.setText("Promo code applied");

                viewHolder.discountTextContainer.setVisibility(View.VISIBLE);
            }else{
                viewHolder.discountTextContainer.setVisibility(View.GONE);
            }
            // Two decimals are formatted first and a trailing ".00" is then removed: 150.0 gives
            // "K150.00" and then "K150", while 150.5 stays "K150.50".
            viewHolder.orderTotal.setText(String.format("K%.2f", order.getOrderGrandTotal()).replaceAll("\\.00", ""));
            viewHolder.deliveryProgress.setMax(100);
            // The reset has to run before the status bind, so that a recycled card first drops the
            // previous order's rider listeners, estimate panel and button colours and then takes
            // the new status's settings.
            refreshView(viewHolder);

            // Statuses are compared as exact strings; a status matching none of these leaves the
            // card as refreshView set it, with the button labels and click listeners left from the
            // holder's last binding.
            if (order.getOrderStatus().equals("PLACED")) bindViewOrderPlaced(viewHolder, order);
            if (order.getOrderStatus().equals("RECEIVED")) bindViewOrderReceived(viewHolder, order);
            // ENROUTE and ARRIVING share one bind method, which then tells them apart for the
            // message and colours.
            if (order.getOrderStatus().equals("ENROUTE") || order.getOrderStatus().equals("ARRIVING")) bindViewOrderEnroute(viewHolder, order);
            if (order.getOrderStatus().equals("DELIVERED")) bindViewOrderDelivered(viewHolder, order);
            if (order.getOrderStatus().equals("CANCELLED")) bindViewOrderCancelled(viewHolder, order);

        }else{
            // The footer spinner stays visible while more pages may still load and is hidden once
            // the fragment reports the end of the list.
            if(!hasListReachedEnd) {
                ProgressViewHolder viewHolder = (ProgressViewHolder) holder;
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setIndeterminate(true);

            }else{
                ProgressViewHolder viewHolder = (ProgressViewHolder) holder;
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the widgets that only some statuses change to a common baseline: estimate panel and
     * delivered text hidden, time-to-go shown, progress determinate, and the second button visible
     * in grey with black text.
     */
    private void refreshView(final ViewHolder viewHolder) {
        // The rider listeners of an order on its way that this holder showed before go with it.
        if (viewHolder.riderRef != null) {
            viewHolder.riderRef.child("inSession").removeEventListener(viewHolder.sessionStatusListener);
            viewHolder.riderRef.child("location").removeEventListener(viewHolder.trackingDetailsChangedListener);
            viewHolder.riderRef = null;
        }
        viewHolder.deliveredDateTime.setTextSize(14); // the layout's size; a cancelled order's notice enlarges it
        viewHolder.deliveryProgress.setIndeterminate(false);
        blinkAnimation(viewHolder.deliveryTime);
        // An en-route bind changes the maximum to a span in milliseconds, so the maximum goes back
        // to 100 before the next status is applied.
        viewHolder.deliveryProgress.setMax(100);
        viewHolder.estimatedTimeContainer.setVisibility(View.GONE);
        viewHolder.deliveredDateTime.setVisibility(View.GONE);
        viewHolder.deliveryTimeToGo.setVisibility(View.VISIBLE);
        // The received status hides this button and the en-route and delivered statuses recolour
        // it, so every bind starts again from the visible grey default.
        viewHolder.btnAction2.setVisibility(View.VISIBLE);
        viewHolder.btnAction2.setBackgroundColor(activity.getResources().getColor(R.color.btnDefaultGrey));
        viewHolder.btnAction2.setTextColor(activity.getResources().getColor(R.color.black));
    }

    /**
     * A placed order can still be cancelled, so the second button leads to the cancel confirmation
     * and the first opens the order details dialog.
     */
    private void bindViewOrderPlaced(final ViewHolder viewHolder, final Order order){
        viewHolder.orderStatusIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.order_state_single_tick));
        viewHolder.orderStatusIcon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.red1)));
        viewHolder.orderStatusMsg.setText("Your order has been placed.");
        viewHolder.btnAction1.setText("View Order");
        viewHolder.btnAction2.setText("Cancel Order");

        viewHolder.btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Liquify.openViewOrderDialog(activity, order);
            }
        });

        viewHolder.btnAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder(order);
            }
        });
    }

    /**
     * A received order has no rider yet, so the card shows a running clock in the received-time
     * slot and a placeholder estimate with an indeterminate orange bar, and hides the second
     * button.
     */
    private void bindViewOrderReceived(final ViewHolder viewHolder, final Order order){
        viewHolder.orderStatusIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.order_state_received));
        viewHolder.orderStatusIcon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.orange)));
        viewHolder.orderStatusMsg.setText("Your order is being prepared");
        viewHolder.estimatedTimeContainer.setVisibility(View.VISIBLE);

        // The runner's callback posts its hours, minutes and am_pm values through runOnUiThread,
        // so the TextViews are only touched on the main thread whichever thread calls back.
        clockRunner = new TimeRunner(new TimeRunner.TimeChangeListener() {
            @Override
            public void OnTimeChanged(final String hours, final String minutes, final String am_pm) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.receivedTime.setText(hours + ":" + minutes);
                        viewHolder.receivedTimeAMPM.setText(am_pm);
                    }
                });
            }
        });
        clockRunner.run();

        // "--:--" and the hidden AM/PM and time-to-go fields mark that no delivery estimate exists
        // before the order leaves.
        viewHolder.deliveryTime.setText("--:--");
        viewHolder.deliveryProgress.setIndeterminate(true);
        viewHolder.deliveryProgress.setIndeterminateTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.orange)));
        viewHolder.deliveryTimeAMPM.setVisibility(View.GONE);
        viewHolder.deliveryProgress.setProgress(1);
        viewHolder.deliveryTimeToGo.setVisibility(View.GONE);
        viewHolder.btnAction1.setText("View Order");
        viewHolder.btnAction2.setVisibility(View.GONE);

        viewHolder.btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Liquify.openViewOrderDialog(activity, order);
            }
        });
    }

    private void bindViewOrderEnroute(final ViewHolder viewHolder, final Order order){
        // This order's own rider reference and listeners, so that each card on its way follows
        // its own rider. This requires getRider() to be non-null for ENROUTE and ARRIVING orders.
        final DatabaseReference riderRef = db.getReference("riders").child(String.valueOf(order.getRider().getId()));

        // One-element arrays let the anonymous listeners below change values that the Track button
        // reads when clicked; durationValue stays 0 until a route arrives, while estTimeValue can
        // also come from the stored preferences further down.
        final long[] durationValue = {0L};
        final long[] currentTimeValue = {0L};
        final long[] estTimeValue = {0L};

        // Called with the rider's location string in the form latitude;longitude;bearing, for
        // example "-15.41;28.28;90" gives latitude -15.41, longitude 28.28 and bearing 90; a null
        // value starts no route request.
        final ValueEventListener trackingDetailsChangedListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.getValue(String.class) != null){
                    String[] riderLocationParts = snapshot.getValue(String.class).split(";");
                    double latitude = Double.parseDouble(riderLocationParts[0]);
                    double longitude =  Double.parseDouble(riderLocationParts[1]);
                    float bearing = Float.parseFloat(riderLocationParts[2]);

                    ridersLocation.setLatitude(latitude);
                    ridersLocation.setLongitude(longitude);
                    ridersLocation.setBearing(bearing);

                    // The delivery coordinates are stored as "latitude,longitude", so a comma
                    // split gives the two parts.
                    String[] destLatLng = order.getDeliveryAddressCoords().split(",");
                    LatLng deliveryLatLng = new LatLng(Double.parseDouble(destLatLng[0]), Double.parseDouble(destLatLng[1]));

                    // Asks for one driving route between the delivery point and the rider's
                    // current position, signed with the Maps key from resources; every location
                    // update builds and starts a new request.
                    Routing routing = new Routing.Builder()
                            .travelMode(AbstractRouting.TravelMode.DRIVING)
                            .alternativeRoutes(false)
                            .waypoints(deliveryLatLng, new LatLng(ridersLocation.getLatitude(), ridersLocation.getLongitude()))
                            .key(activity.getString(R.string.google_maps_key))
                            .withListener(new RoutingListener() {
                                @Override
                                public void onRoutingFailure(RouteException e) {

                                }

                                @Override
                                public void onRoutingStart() {

                                }

                                @Override
                                public void onRoutingSuccess(ArrayList<Route> arrayList, int i) {
                                    // The route duration is treated as seconds: 900 becomes 900000
                                    // ms, and the estimate is the current time plus that, so 900
                                    // seconds from 14:00 gives 14:15.
                                    durationValue[0] = arrayList.get(0).getDurationValue() * 1000;
                                    currentTimeValue[0] = Calendar.getInstance().getTimeInMillis();
                                    estTimeValue[0] = currentTimeValue[0] + durationValue[0];
                                    Log.e("Duration Value", String.valueOf(durationValue[0]));
                                    Log.e("Current Time Value", String.valueOf(currentTimeValue[0]));
                                    Log.e("Est Time Value", String.valueOf(estTimeValue[0]));

                                    // "h:mm a" uses the device's default locale, so the marker may
                                    // be written as am, AM, a.m. or A.M., which is why the checks
                                    // below look for all four spellings.
                                    String estTime = new SimpleDateFormat("h:mm a")
                                            .format(new Date(estTimeValue[0]));

                                    // Caches the estimate for this order id: the formatted time,
                                    // the duration in whole minutes (900000 ms gives 15) and the
                                    // estimate in epoch milliseconds, so the next bind of this
                                    // card can show them before any new route arrives.
                                    editor.putString("estDeliveryTime_" + order.getId(), estTime);
                                    editor.putLong("deliveryDurationValue_" + order.getId(), durationValue[0] / (60 * 1000));
                                    editor.putLong("estTimeMillis_" + order.getId(), estTimeValue[0]);
                                    editor.apply();

                                    // A string with none of the four AM spellings counts as PM;
                                    // for example "9:45 PM" becomes "9:45" with the label "PM".
                                    boolean am = estTime.contains("am") || estTime.contains("AM") || estTime.contains("a.m.") || estTime.contains("A.M.");

                                    if(am) {
                                        estTime = estTime.replaceAll(" am", "")
                                                .replaceAll(" AM", "")
                                                .replaceAll(" a.m.", "")
                                                .replaceAll(" A.M.", "");
                                    }else{
                                        estTime = estTime.replaceAll(" pm", "")
                                                .replaceAll(" PM", "")
                                                .replaceAll(" p.m.", "")
                                                .replaceAll(" P.M.", "");
                                    }

                                    viewHolder.deliveryTime.setText(estTime);
                                    viewHolder.deliveryTimeAMPM.setText(am ? "AM" : "PM");

                                    // Turns the duration into text: 45 minutes gives "45 mins", 60
                                    // gives "1 hr", 61 gives "1 hr 1 min" and 125 gives "2 hrs 5
                                    // mins".
                                    long minutes = durationValue[0] / (60 * 1000);
                                    if(minutes < 60){
                                        viewHolder.deliveryTimeToGo.setText(minutes + " mins");
                                    }else{
                                        long hours = minutes / 60;
                                        minutes %= 60;

                                        String hrStr = hours == 1 ? hours + " hr" : hours + " hrs";
                                        String minStr = minutes == 1 ? minutes + " min" : minutes + " mins";

                                        if(minutes > 0)
                                            viewHolder.deliveryTimeToGo.setText(hrStr + " " +  minStr);
                                        else
                                            viewHolder.deliveryTimeToGo.setText(hrStr);
                                    }

                                    // The bar's range is the span from delivery start to estimate
                                    // in milliseconds, and progress is the time elapsed since
                                    // start: a start at 12:00 with an estimate at 12:30 gives a
                                    // maximum of 1800000, and at 12:15 the progress is 900000,
                                    // which is half the bar.
                                    viewHolder.deliveryProgress.setMax((int)(estTimeValue[0] - order.getDeliveryStartDate().getTime()));
                                    // Each tick of the new runner animates the bar to the current
                                    // elapsed time over 100 ms with a decelerating curve, again on
                                    // the main thread.
                                    progressRunner = new TimeRunner(new TimeRunner.TimeChangeListener() {
                                        @Override
                                        public void OnTimeChanged(String hours, String minutes, String am_pm) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ObjectAnimator animator = ObjectAnimator.ofInt(viewHolder.deliveryProgress, "progress", (int)(Calendar.getInstance().getTimeInMillis() - order.getDeliveryStartDate().getTime()));
                                                    animator.setDuration(100);
                                                    animator.setInterpolator(new DecelerateInterpolator());
                                                    animator.start();
                                                }
                                            });
                                        }
                                    });
                                    progressRunner.run();
                                }

                                @Override
                                public void onRoutingCancelled() {

                                }
                            }).build();
                    // Starts the request built above; its result arrives in the RoutingListener
                    // callbacks, and only onRoutingSuccess changes the card.
                    routing.execute();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to read tracking details.", error.toException());
            }
        };

        // inSession is read as a string, and Boolean.parseBoolean is true only for "true" in any
        // letter case, so null or any other value detaches the location listener.
        ValueEventListener sessionStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean isInSession = Boolean.parseBoolean(snapshot.getValue(String.class));
                if(isInSession)
                    riderRef.child("location").addValueEventListener(trackingDetailsChangedListener);
                else
                    riderRef.child("location").removeEventListener(trackingDetailsChangedListener);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to read inSession value.", error.toException());
            }
        };
        // Firebase delivers the current inSession value once right after this listener is attached
        // and again on each change, so tracking starts straight away if the rider is already in
        // session.
        riderRef.child("inSession").addValueEventListener(sessionStatusListener);
        // Kept on the holder so that refreshView can detach both listeners when this card is bound
        // to another order.
        viewHolder.riderRef = riderRef;
        viewHolder.sessionStatusListener = sessionStatusListener;
        viewHolder.trackingDetailsChangedListener = trackingDetailsChangedListener;

        viewHolder.orderStatusIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.order_state_enroute));

        // ARRIVING cards use green for the icon and the track button, and ENROUTE cards use blue.
        if (order.getOrderStatus().equals("ARRIVING")) {
            viewHolder.orderStatusMsg.setText("Your order is arriving shortly");
            viewHolder.orderStatusIcon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.btnGreen)));
            viewHolder.btnAction2.setBackgroundColor(activity.getResources().getColor(R.color.btnGreen));
        } else {
            viewHolder.orderStatusMsg.setText("Your order is on it's way");
            viewHolder.orderStatusIcon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.blue)));
            viewHolder.btnAction2.setBackgroundColor(activity.getResources().getColor(R.color.blue));
        }

        viewHolder.estimatedTimeContainer.setVisibility(View.VISIBLE);
        viewHolder.deliveryTimeAMPM.setVisibility(View.VISIBLE);
        // Progress starts at 0 and the progress runner moves it once an estimate is known.
        viewHolder.deliveryProgress.setProgress(0);

        // The delivery start time goes into the received-time slot, with its AM/PM marker split
        // off the same way as the estimate.
        String startTime = new SimpleDateFormat("h:mm a").format(order.getDeliveryStartDate());
        boolean am = startTime.contains("am") || startTime.contains("AM") || startTime.contains("a.m.") || startTime.contains("A.M.");

        if(am) {
            startTime = startTime.replaceAll(" am", "")
                    .replaceAll(" AM", "")
                    .replaceAll(" a.m.", "")
                    .replaceAll(" A.M.", "");
        }else{
            startTime = startTime.replaceAll(" pm", "")
                    .replaceAll(" PM", "")
                    .replaceAll(" p.m.", "")
                    .replaceAll(" P.M.", "");
        }

        // Reads the estimate cached by an earlier route result for this order; without a stored
        // time string the estimate fields wait for the first route result.
        String dlTime = prefs.getString("estDeliveryTime_" + order.getId(), null);
        long minutes = prefs.getLong("deliveryDurationValue_" + order.getId(), 0);
        // Filling the shared array here lets the Track button pass a stored estimate even before a
        // new route arrives; the default is 0.
        estTimeValue[0] = prefs.getLong("estTimeMillis_" + order.getId(), 0);

        if(dlTime != null) {
            boolean dlAm = dlTime.contains("am") || dlTime.contains("AM") || dlTime.contains("a.m.") || dlTime.contains("A.M.");
            if (dlAm) {
                dlTime = dlTime.replaceAll(" am", "")
                        .replaceAll(" AM", "")
                        .replaceAll(" a.m.", "")
                        .replaceAll(" A.M.", "");
            } else {
                dlTime = dlTime.replaceAll(" pm", "")
                        .replaceAll(" PM", "")
                        .replaceAll(" p.m.", "")
                        .replaceAll(" P.M.", "");
            }

            viewHolder.deliveryTime.setText(dlTime);
            viewHolder.deliveryTimeAMPM.setText(dlAm ? "AM" : "PM");
            // Same minute formatting as for a fresh route, using the stored whole-minute duration.
            if (minutes < 60) {
                viewHolder.deliveryTimeToGo.setText(minutes + " mins");
            } else {
                long hours = minutes / 60;
                minutes %= 60;

                String hrStr = hours == 1 ? hours + " hr" : hours + " hrs";
                String minStr = minutes == 1 ? minutes + " min" : minutes + " mins";

                if (minutes > 0)
                    viewHolder.deliveryTimeToGo.setText(hrStr + " " + minStr);
                else
                    viewHolder.deliveryTimeToGo.setText(hrStr);
            }


            // Restores the bar from the stored estimate with the same maximum and elapsed-time
            // runner used after a fresh route.
            viewHolder.deliveryProgress.setMax((int)(estTimeValue[0] - order.getDeliveryStartDate().getTime()));
            progressRunner = new TimeRunner(new TimeRunner.TimeChangeListener() {
                @Override
                public void OnTimeChanged(String hours, String minutes, String am_pm) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator animator = ObjectAnimator.ofInt(viewHolder.deliveryProgress, "progress", (int)(Calendar.getInstance().getTimeInMillis() - order.getDeliveryStartDate().getTime()));
                            animator.setDuration(100);
                            animator.setInterpolator(new DecelerateInterpolator());
                            animator.start();
                        }
                    });
                }
            });
            progressRunner.run();
        }

        viewHolder.receivedTime.setText(startTime);
        viewHolder.receivedTimeAMPM.setText(am ? "AM" : "PM");
        viewHolder.btnAction1.setText("View Order");
        viewHolder.btnAction2.setText("Track Order");
        viewHolder.btnAction2.setTextColor(activity.getResources().getColor(R.color.white));

        viewHolder.btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Liquify.openViewOrderDialog(activity, order);
            }
        });

        viewHolder.btnAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrays are read at click time, so the activity gets the latest route
                // duration and estimate, or 0 for values not yet known.
                trackOrder(order, durationValue[0], estTimeValue[0]);
            }
        });
    }

    /**
     * A delivered order shows its completion time and offers the receipt and a reorder, and its
     * cached estimate keys are removed because it no longer needs tracking.
     */
    private void bindViewOrderDelivered(final ViewHolder viewHolder, final Order order){
        viewHolder.orderStatusIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.order_state_single_tick));
        viewHolder.orderStatusIcon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.green)));
        viewHolder.orderStatusMsg.setText("Order Delivered");

        viewHolder.deliveredDateTime.setVisibility(View.VISIBLE);
        // Only lowercase markers are rewritten, so "… at 9:15 am" becomes "… at 9:15AM", while a
        // locale that writes "AM" keeps "… at 9:15 AM".
        String deliveredDateTime = new SimpleDateFormat("dd MMM yyyy 'at' h:mm a").format(order.getDeliveryCompleteDate());
        if(deliveredDateTime.contains("am"))
            deliveredDateTime = deliveredDateTime.replaceAll(" am", "AM");
        if(deliveredDateTime.contains("pm"))
            deliveredDateTime = deliveredDateTime.replaceAll(" pm", "PM");

        viewHolder.deliveredDateTime.setText(deliveredDateTime);

        viewHolder.btnAction1.setText("View Receipt");
        viewHolder.btnAction2.setText("Reorder");
        viewHolder.btnAction2.setBackgroundColor(activity.getResources().getColor(R.color.btnGreen));
        viewHolder.btnAction2.setTextColor(activity.getResources().getColor(R.color.white));

        viewHolder.btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewReceipt(order);
            }
        });

        viewHolder.btnAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reorder(order);
            }
        });

        // Each key is removed only if present, and each removal is applied on its own.
        if(prefs.contains("estDeliveryTime_" + order.getId())){
            editor.remove("estDeliveryTime_" + order.getId());
            editor.apply();
        }
        if(prefs.contains("deliveryDurationValue_" + order.getId())){
            editor.remove("deliveryDurationValue_" + order.getId());
            editor.apply();
        }
        if(prefs.contains("estTimeMillis_" + order.getId())){
            editor.remove("estTimeMillis_" + order.getId());
            editor.apply();
        }
    }

    /**
     * The cancellation notice replaces the delivered-time text and is shown at 18; refreshView
     * sets the size back to 14 at the next bind.
     */
    private void bindViewOrderCancelled(final ViewHolder viewHolder, final Order order){
        viewHolder.orderStatusIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.order_state_cancelled));
        viewHolder.orderStatusIcon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.grey)));
        viewHolder.orderStatusMsg.setText("Order Cancelled");

        viewHolder.deliveredDateTime.setVisibility(View.VISIBLE);
        viewHolder.deliveredDateTime.setText("Your order was cancelled. If this was not expected contact support as soon as possible. This order will be automatically removed in 72 hours.");

        viewHolder.deliveredDateTime.setTextSize(18);

        viewHolder.btnAction1.setText("Contact Support");
        viewHolder.btnAction2.setText("Remove");

        viewHolder.btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Liquify.callSupport(activity);
            }
        });

        viewHolder.btnAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOrder(order);
            }
        });
    }

    /**
     * The order id serves as the item id.
     */
    @Override
    public long getItemId(int position) {
        return orders.get(position).getId();
    }

    public Order getItem(int position){
        return orders.get(position);
    }

    /**
     * Replaces every entry whose id equals the given order's id and skips null footer slots; it
     * sends no notify, so the card changes only once the caller notifies the adapter.
     */
    public void updateOrder(Order order){
        if(order != null && orders != null){
            for(int i = 0; i < orders.size(); i++){
                if(orders.get(i) != null && orders.get(i).getId() == order.getId()){
                    orders.set(i, order);
                }
            }
        }
    }

    /**
     * Swaps the list reference without notifying the adapter.
     */
    public void setOrders(ArrayList<Order> orders){
        this.orders = orders;
    }

    public ArrayList<Order> getOrders(){
        return orders;
    }

    /**
     * Includes null footer slots, since they occupy positions like orders.
     */
    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot is the footer; every other slot is an order card.
        return orders.get(position) != null ? ITEM_VIEW_TYPE_BASIC : ITEM_VIEW_TYPE_FOOTER;
    }

    /**
     * Stores the end-of-list flag and the new list, then redraws every row, which also rebinds the
     * footer with the new flag.
     */
    public void refreshAdapter(boolean hasListReachedEnd, ArrayList<Order> orders) {
        this.hasListReachedEnd = hasListReachedEnd;
        this.orders = orders;
        notifyDataSetChanged();
    }

    /**
     * Looks up every card widget once per inflated view; the rider fields start null and are set
     * only by an en-route bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        final TextView orderNumber, orderDateTime;
        final ImageView orderStatusIcon;
        final TextView orderStatusMsg;
        final LinearLayout estimatedTimeContainer;
        final TextView receivedTime, receivedTimeAMPM, deliveryTime, deliveryTimeAMPM;
        final ProgressBar deliveryProgress;
        final TextView deliveryTimeToGo;
        final TextView deliveredDateTime;
        final TextView orderDetails;
        final LinearLayout discountTextContainer;
        final TextView discountText, orderTotal, btnAction1, btnAction2;
        /**
         * The rider listeners of the order on its way shown here, removed when the holder is bound
         * again.
         */
        DatabaseReference riderRef;
        ValueEventListener sessionStatusListener, trackingDetailsChangedListener;

        ViewHolder(@NonNull View view) {
            super(view);
            orderNumber = view.findViewById(R.id.orderNumber);
            orderDateTime = view.findViewById(R.id.orderDateTime);
            orderStatusIcon = view.findViewById(R.id.orderStatusIcon);
            orderStatusMsg = view.findViewById(R.id.orderStatusMsg);
            estimatedTimeContainer = view.findViewById(R.id.estimatedTimeContainer);
            receivedTime = view.findViewById(R.id.receivedTime);
            receivedTimeAMPM = view.findViewById(R.id.receivedTimeAMPM);
            deliveryTime = view.findViewById(R.id.deliveryTime);
            deliveryTimeAMPM = view.findViewById(R.id.deliveryTimeAMPM);
            deliveryProgress = view.findViewById(R.id.deliveryProgress);
            deliveryTimeToGo = view.findViewById(R.id.deliveryTimeToGo);
            deliveredDateTime = view.findViewById(R.id.deliveredDateTime);
            orderDetails = view.findViewById(R.id.orderDetails);
            discountTextContainer = view.findViewById(R.id.discountTextContainer);
            discountText = view.findViewById(R.id.discountText);
            orderTotal = view.findViewById(R.id.orderTotal);
            btnAction1 = view.findViewById(R.id.btnAction1);
            btnAction2 = view.findViewById(R.id.btnAction2);
        }
    }

    /**
     * Holds only the spinner of the footer row.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        ProgressViewHolder(@NonNull View view) {
            super(view);
            progressBar = view.findViewById(R.id.progress_bar);
        }
    }

    private void blinkAnimation(View view){
        Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        animation.setDuration(1000); // duration - one second
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation after each cycle
        animation.setRepeatCount(Animation.INFINITE);
        if(view.getAnimation() != null)
            view.clearAnimation();
    }

    /**
     * Builds the receipt dialog from the order alone, without a network call, and offers closing
     * it or emailing the receipt.
     */
    private void viewReceipt(final Order order) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_orders_dialog_view_receipt, null);
        final TextView orderNumber = view.findViewById(R.id.orderNumber);
        final TextView deliveryAddress = view.findViewById(R.id.deliveryAddress);
        final TextView deliveryAddressCoords = view.findViewById(R.id.deliveryAddressCoords);
        final TextView deliveredDateTime = view.findViewById(R.id.deliveredDateTime);
        final TextView deliveryDuration = view.findViewById(R.id.deliveryDuration);
        final RecyclerView itemsRecyclerView = view.findViewById(R.id.rv);
        final RecyclerView extraChargesRecyclerView = view.findViewById(R.id.rv1);
        final TextView subtotal = view.findViewById(R.id.subtotal);
        final LinearLayout discountAmountContainer = view.findViewById(R.id.discountAmountContainer);
        final TextView discountAmountName = view.findViewById(R.id.discountAmountName);
        final TextView discountAmount = view.findViewById(R.id.discountAmount);
        final TextView deliveryFee = view.findViewById(R.id.deliveryFee);
        final TextView total = view.findViewById(R.id.total);

        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        extraChargesRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        orderNumber.setText(String.format("Order #%s", order.getOrderNumber()));
        deliveryAddress.setText(order.getDeliveryAddress());
        double latitude = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[0]);
        double longitude = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[1]);
        // Coordinates are shown to two decimals, for example "-15.4167,28.2833" becomes
        // "(-15.42,28.28)".
        deliveryAddressCoords.setText("(" + String.format("%.2f",latitude) + "," + String.format("%.2f",longitude) + ")");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy 'at' HH:mm");

        // With no delivery start date the duration is counted from the order date.
        Date startDate = order.getDeliveryStartDate() == null ? order.getOrderDate() : order.getDeliveryStartDate();
        // Integer division gives whole minutes and drops the remainder, so 89.9 minutes shows as
        // 89 ("1 hr 29 mins").
        long duration = (order.getDeliveryCompleteDate().getTime() - startDate.getTime()) / (60 * 1000);

        if(duration < 60) {
            deliveryDuration.setText(duration + " mins");
        }else{
            long hours = duration / 60;
            duration %= 60;

            String hrStr = hours == 1 ? hours + " hr" : hours + " hrs";
            String minStr = duration == 1 ? duration + " min" : duration + " mins";

            if(duration > 0)
                deliveryDuration.setText(hrStr + " " +  minStr);
            else
                deliveryDuration.setText(hrStr);
        }

        deliveredDateTime.setText(dateFormat.format(order.getDeliveryCompleteDate()));
        ViewOrderItemsRvAdapter itemsRvAdapter = new ViewOrderItemsRvAdapter(order.getItems(), activity);
        // The extra charges list is attached and shown only when the order has one; otherwise that
        // RecyclerView keeps the visibility set in the layout.
        ViewOrderExtraChargesRvAdapter extraChargesRvAdapter = null;
        if(order.getExtraCharges() != null)
            extraChargesRvAdapter = new ViewOrderExtraChargesRvAdapter(order.getExtraCharges(), activity);

        subtotal.setText(String.format("K%.2f", order.getOrderSubtotal()));
        // The discount row appears only for orders with a code and shows the code's name with the
        // discount as a negative amount.
        if(order.getDiscountCode() != null) {
            discountAmountName.setText(order.getDiscountCode().getName());
            discountAmount.setText(String.format("-K%.2f", order.getOrderDiscount()));
            discountAmountContainer.setVisibility(View.VISIBLE);
        }

        itemsRecyclerView.setAdapter(itemsRvAdapter);
        if(extraChargesRvAdapter != null){
            extraChargesRecyclerView.setAdapter(extraChargesRvAdapter);
            extraChargesRecyclerView.setVisibility(View.VISIBLE);
        }
        deliveryFee.setText(String.format("K%.2f", order.getDeliveryFee()));
        total.setText(String.format("K%.2f", order.getOrderGrandTotal()));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Email Receipt", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The receipt dialog closes before the email confirmation opens, so the
                        // two dialogs are never shown together.
                        dialog.dismiss();
                        emailReceipt(order);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation first; only "Yes" runs the cancel request.
     */
    private void cancelOrder(final Order order){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to cancel this order? This operation is irreversible.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelOrderOperation(order);
                        dialog.dismiss();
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

    /**
     * Shows a non-cancelable progress dialog, checks the connection, then asks the server to
     * cancel; the order leaves the local database and the list only when the response contains
     * "success".
     */
    private void cancelOrderOperation(final Order order) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Checking internet connection...");
        progress.setCancelable(false);
        progress.show();
        new InternetCheck(activity, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                // The message changes before the check result is read, so it also shows briefly on
                // the no-connection path.
                progress.setMessage("Cancelling order...");

                if(connected){
                    Api api = new Api(activity, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject result) {
                            progress.dismiss();
                            if(success){
                                try {
                                    // If the response has no "message", getString throws before
                                    // the "success" check, the exception is only printed, and the
                                    // order stays in the list.
                                    Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
                                    if(result.has("success")){
                                        fragment.db.deleteOrder(order.getId());
                                        // Removes by object equality, which works because the
                                        // order captured in the click listener is the entry taken
                                        // from this list.
                                        orders.remove(order);
                                        notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                Toast.makeText(activity, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.cancelOrder(order.getId());
                }else{
                    progress.dismiss();
                    Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Sends the order to the tracking screen as Gson JSON together with the route duration and
     * estimate in milliseconds, either of which can be 0 when unknown.
     */
    private void trackOrder(Order order, long duration, long estTime) {
        Intent intent = new Intent(activity, ActivityTrackOrder.class);
        Gson gson = new Gson();
        intent.putExtra("order", gson.toJson(order));
        intent.putExtra("deliveryDurationMillis", duration);
        intent.putExtra("deliveryEstTimeMillis", estTime);
        activity.startActivity(intent);
    }

    /**
     * Shows the previous order again with a freshly computed total and, on confirmation, takes the
     * card-payment path or places the order directly, depending on the stored payment method.
     */
    private void reorder(final Order order) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_orders_dialog_view_order, null);
        final TextView orderNumber = view.findViewById(R.id.orderNumber);
        final TextView deliveryAddress = view.findViewById(R.id.deliveryAddress);
        final TextView deliveryAddressCoords = view.findViewById(R.id.deliveryAddressCoords);
        final TextView orderDateTime = view.findViewById(R.id.orderDateTime);
        final RecyclerView itemsRecyclerView = view.findViewById(R.id.rv);
        final RecyclerView extraChargesRecyclerView = view.findViewById(R.id.rv1);
        final TextView subtotal = view.findViewById(R.id.subtotal);
        final TextView deliveryFee = view.findViewById(R.id.deliveryFee);
        final TextView total = view.findViewById(R.id.total);

        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        extraChargesRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        orderNumber.setText(String.format("Order #%s", order.getOrderNumber()));
        deliveryAddress.setText(order.getDeliveryAddress());
        double latitude = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[0]);
        double longitude = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[1]);
        deliveryAddressCoords.setText("(" + String.format("%.2f",latitude) + "," + String.format("%.2f",longitude) + ")");
        orderDateTime.setText(new SimpleDateFormat("dd MMM yyyy 'at' HH:mm").format(order.getOrderDate()));
        double orderSubtotal = order.getOrderSubtotal();
        double extraCharges = order.getOrderExtraCharges();
        ViewOrderExtraChargesRvAdapter extraChargesRvAdapter = null;
        if(order.getExtraCharges() != null)
            extraChargesRvAdapter = new ViewOrderExtraChargesRvAdapter(order.getExtraCharges(), activity);

        // The reorder total adds the delivery fee, the subtotal and the extra charges, for example
        // 20 + 100 + 5 = 125, with no discount taken off.
        double orderTotal = order.getDeliveryFee() + orderSubtotal + extraCharges;
        subtotal.setText(String.format("K%.2f", orderSubtotal));
        deliveryFee.setText(String.format("K%.2f", order.getDeliveryFee()));
        total.setText(String.format("K%.2f", orderTotal));
        itemsRecyclerView.setAdapter(new ViewOrderItemsRvAdapter(order.getItems(), activity));
        if(extraChargesRvAdapter != null){
            extraChargesRecyclerView.setAdapter(extraChargesRvAdapter);
            extraChargesRecyclerView.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setPositiveButton("Reorder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Only the exact string "Credit/Debit Card" goes through card payment; any
                        // other method, including null-free variants in other spellings, places
                        // the order directly.
                        if(order.getPaymentMethod().equals("Credit/Debit Card"))
                            processCardPayment(order);
                        else
                            reorderOperation(order);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Places a new order from the old order's encoded details, address, fee, note, payment method
     * and extra charges, and on "success" asks the fragment to fetch the orders again so the new
     * one appears.
     */
    private void reorderOperation(final Order order) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Placing order...");
        progress.setCancelable(false);
        progress.show();
        new InternetCheck(activity, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if(connected){
                    Api api = new Api(activity, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject result) {
                            progress.dismiss();
                            if(success){
                                try {
                                    Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
                                    if(result.has("success")){
                                        fragment.fetchOrders(false);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                Toast.makeText(activity, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.placeOrder(order.getUserId(), order.getOrderDetailsEncoded(), order.getDeliveryAddress(), order.getDeliveryAddressCoords(), order.getDeliveryFee(), order.getDeliveryNote(), order.getPaymentMethod(), order.getExtraChargesEncoded(), "", "true");
                }else{
                    progress.dismiss();
                    Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Asks the server for a payment link for the user's email and opens the card payment page with
     * the details needed to place the reorder there.
     */
    private void processCardPayment(final Order order) {
        // The email comes from the local database's user record for the order's user id.
        String email = new LiquifyDatabase(activity).getUser(order.getUserId()).getEmail();
        // The amount sent is subtotal plus delivery fee only, for example 100 + 20 = 120; extra
        // charges are not part of it.
        double total = order.getOrderSubtotal() + order.getDeliveryFee();

        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Checking...");
        // Unlike the other progress dialogs this one is not set non-cancelable, so the user can
        // dismiss it while the check and request run.
        progress.show();
        new InternetCheck(activity, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if(connected){
                    Api api = new Api(activity, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject result) {
                            progress.dismiss();
                            if(success){
                                try {
                                    // A response can hold "success", "error" or both; each is
                                    // checked on its own, opening the payment page and showing the
                                    // error message respectively.
                                    if(result.has("success")){
                                        JSONObject data = result.getJSONObject("data");
                                        String link = data.getString("link");
                                        Intent intent = new Intent(activity, ActivityCardPaymentWebPage.class);
                                        intent.putExtra("link", link);
                                        intent.putExtra("userId", order.getUserId());
                                        intent.putExtra("orderDetails", order.getOrderDetailsEncoded());
                                        intent.putExtra("deliveryAddress", order.getDeliveryAddress());
                                        intent.putExtra("deliveryAddressCoords", order.getDeliveryAddressCoords());
                                        intent.putExtra("deliveryFee", order.getDeliveryFee());
                                        intent.putExtra("paymentMethod", order.getPaymentMethod());
                                        intent.putExtra("discountCode", "");
                                        // Marks the payment page's order as a reorder with an
                                        // empty discount code, matching what reorderOperation
                                        // sends for a direct placement.
                                        intent.putExtra("isReorder", true);
                                        activity.startActivity(intent);
                                    }
                                    if(result.has("error")) {
                                        result.getInt("status_code");
                                        Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                Toast.makeText(activity, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.openPaymentLink(email, total);
                }else{
                    progress.dismiss();
                    Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Asks for confirmation before removing a cancelled order; only "Yes" sends the request.
     */
    private void removeOrder(final Order order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to remove this order? This operation is irreversible.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeOrderOperation(order);
                        dialog.dismiss();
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

    /**
     * Same flow as cancelling, except that the server is asked to remove the order and, on
     * "success", the list entry is removed before the local database row; both happen before the
     * redraw.
     */
    private void removeOrderOperation(final Order order){
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Removing order...");
        progress.setCancelable(false);
        progress.show();
        new InternetCheck(activity, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if(connected){
                    Api api = new Api(activity, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject result) {
                            progress.dismiss();
                            if(success){
                                try {
                                    Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
                                    if(result.has("success")){
                                        orders.remove(order);
                                        fragment.db.deleteOrder(order.getId());
                                        notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                Toast.makeText(activity, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.removeOrder(order.getId());
                }else{
                    progress.dismiss();
                    Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Confirms first, then hands off to emailReceiptOperation, which asks the server to send the
     * receipt.
     */
    private void emailReceipt(final Order order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to email this receipt?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        emailReceiptOperation(order);
                        dialog.dismiss();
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

    /**
     * Asks the server to email the receipt for this order id and only shows the server's message;
     * the list and the local database stay unchanged.
     */
    private void emailReceiptOperation(final Order order) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Emailing receipt...");
        progress.setCancelable(false);
        progress.show();
        new InternetCheck(activity, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean connected) {
                if(connected){
                    Api api = new Api(activity, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject result) {
                            progress.dismiss();
                            if(success){
                                try {
                                    Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                Toast.makeText(activity, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.emailOrderReceipt(order.getId());
                }else{
                    progress.dismiss();
                    Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
}
