/*
 * Shows a review screen for a pending order, built from intent extras: a map snapshot of the
 * delivery point, its address and coordinates, the cart items and the chosen payment method. From
 * this screen the user can apply or remove a discount code and then submit the order. Money
 * figures are not kept in fields but computed again on each request from four sources: the item
 * adapter, the applied discount, a delivery fee based on distance, and an optional withdraw-charge
 * adapter. The address is either passed in as an extra or arrives later from an address lookup
 * service through AddressResultReceiver. Placing an order runs a chain of dialogs and then
 * branches on the payment method id: direct submission, a card-payment link, or an instructions
 * page followed by submission. Each network action first runs an internet check and then an Api
 * call whose JSON reply drives the UI.
 */
package com.lanlano.liquifyzm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanlano.liquifyzm.adapters.ViewOrderExtraChargesRvAdapter;
import com.lanlano.liquifyzm.adapters.ViewOrderItemsRvAdapter;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.api.ServerConstants;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.CartItem;
import com.lanlano.liquifyzm.models.DiscountCode;
import com.lanlano.liquifyzm.models.OrderCharge;
import com.lanlano.liquifyzm.models.PaymentMethod;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.services.FetchAddressService;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.tasks.SaveImageTask;
import com.lanlano.liquifyzm.utils.Liquify;
import com.lanlano.liquifyzm.utils.Tooltip;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewOrder extends AppCompatActivity {

    /**
     * Holds this activity so that anonymous listeners and dialog builders can use it as their
     * Context.
     */
    AppCompatActivity context;

    private ActionBar ab;
    private SharedPreferences prefs;
    private LiquifyDatabase db;
    private User user;

    /**
     * Flat delivery fee charged up to MIN_DELIVERY_FEE_DIST. onCreate replaces the default of 25
     * with the "min_delivery_fee" preference when one is stored.
     */
    private int MIN_DELIVERY_FEE = 25;
    /**
     * Distance in metres from the base location that the flat fee covers. onCreate reads it from
     * the "min_delivery_fee_dist" preference, with 8000 as the fallback. calculateDeliveryFee
     * compares it with a spherical distance, which is also in metres.
     */
    private double MIN_DELIVERY_FEE_DIST = 8000;

    private ImageView mapImage;
    private TextView address, coords;

    /**
     * Each RecyclerView gets its own LayoutManager because one manager cannot be attached to two
     * views. rv lists the cart items and rv1 lists the extra charges.
     */
    private RecyclerView.LayoutManager layoutManager, layoutManager1;
    private RecyclerView rv, rv1;

    private TextView discountCode, enter, subtotal, discountAmountName, discountAmount, deliveryFee, total;
    private LinearLayout discountAmountContainer;

    private ImageView pmImage;
    private TextView pmType;

    private Button placeOrder;

    /**
     * The launching intent. All order inputs are read from its extras in onCreate.
     */
    private Intent i;

    /**
     * Receives the address text from the lookup service when no location name came with the
     * intent.
     */
    private AddressResultReceiver mResultReceiver;
    /**
     * Address text to show on screen. Null means there is nothing to show yet, and
     * displayAddressOutput skips it.
     */
    private String mAddressOutput = null;
    /**
     * Delivery destination taken from the intent. It feeds the coordinates label, every delivery
     * fee calculation and the coordinate string sent with the order.
     */
    private LatLng selectedLocation;

    /**
     * Cart items parsed from the "items" JSON extra. The adapter built from them supplies the
     * subtotal and the encoded order details.
     */
    private ArrayList<CartItem> items;
    private PaymentMethod paymentMethod;

    private ViewOrderItemsRvAdapter adapter;
    private Bitmap tempMapImage = null;
    /**
     * Discount currently applied, or null if there is none. While it is null, the Enter button
     * validates a new code; otherwise the button offers removal.
     */
    private DiscountCode mDiscountCode;

    /**
     * Holds a single "Withdraw Charge" entry. addExtraCharge rebuilds it from scratch on each call
     * so the amount follows the current order amount.
     */
    private ArrayList<OrderCharge> extraCharges;
    private ViewOrderExtraChargesRvAdapter extraChargesAdapter;

    /**
     * No placeholder images are shown, and the target view is cleared before each load.
     */
    private DisplayImageOptions options;

    /**
     * Builds the whole screen in one pass. It reads the fee settings and the current user, links
     * the views, loads the map and address, and parses the items and payment method. It then shows
     * the first totals and wires the discount and place-order buttons. The item adapter must exist
     * before addExtraCharge and the price labels run, because the subtotal is read from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);

        context = this;

        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // For the fee, the field's own value is the fallback. For the distance, the fallback is
        // the literal 8000.
        MIN_DELIVERY_FEE = prefs.getInt("min_delivery_fee", MIN_DELIVERY_FEE);
        MIN_DELIVERY_FEE_DIST = prefs.getInt("min_delivery_fee_dist", 8000);
        db = new LiquifyDatabase(this);
        // The current user supplies the id used for the server map folder and discount validation,
        // and the email used for card payments.
        user = db.getCurrentUser();

        // Linking views
        mapImage = findViewById(R.id.mapImage);
        address = findViewById(R.id.address);
        coords = findViewById(R.id.coords);
        rv = findViewById(R.id.rv);
        rv1 = findViewById(R.id.rv1);
        discountCode = findViewById(R.id.discountCode);
        enter = findViewById(R.id.enter);
        subtotal = findViewById(R.id.subtotal);
        discountAmountContainer = findViewById(R.id.discountAmountContainer);
        discountAmountName = findViewById(R.id.discountAmountName);
        discountAmount = findViewById(R.id.discountAmount);
        deliveryFee = findViewById(R.id.deliveryFee);
        total = findViewById(R.id.total);
        pmImage = findViewById(R.id.pmImage);
        pmType = findViewById(R.id.pmType);
        placeOrder = findViewById(R.id.placeOrder);

        // Setting adapters
        layoutManager = new LinearLayoutManager(this);
        layoutManager1 = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        rv1.setLayoutManager(layoutManager1);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .resetViewBeforeLoading(true)
                .build();

        // The image loader is a process-wide singleton. Initialising it only when not yet set up
        // avoids doing it again when this screen is reopened.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        // The no-argument Handler is created here on the main thread, so onReceiveResult runs on
        // the main thread and may update views.
        mResultReceiver = new AddressResultReceiver(new Handler());

        // Getting data from intent
        i = getIntent();
        // All of the order setup below depends on the extras read in this block.
        if (i != null) {

            // Coordinates of selected location
            selectedLocation = i.getParcelableExtra("selectedLocation");

            // location name if there is one
            if (i.getStringExtra("selectedLocationName") != null) {
                // A place name passed in is shown at once, and no lookup service is started.
                mAddressOutput = i.getStringExtra("selectedLocationName");
                displayAddressOutput();
            } else {
                // The service is given a Location rather than a LatLng, so the coordinates are
                // copied into one. The "gps" string only labels the provider.
                Location location = new Location("gps");
                location.setLatitude(selectedLocation.latitude);
                location.setLongitude(selectedLocation.longitude);

                // Starting service to get location information from coordinates
                Intent intent = new Intent(this, FetchAddressService.class);
                // The receiver travels inside the intent so the service can send the address back
                // to this screen.
                intent.putExtra("receiver", mResultReceiver);
                intent.putExtra("location", location);
                startService(intent);
            }

            // Parsing the map image
            final String filename = i.getStringExtra("image");
            Log.e("Map Image Name", String.valueOf(filename));

            // When "saved" is false, the snapshot is read from app-private internal storage by
            // name. When it is true, it comes from the external "images" folder or, failing that,
            // from the server.
            if (!i.getBooleanExtra("saved", false)) {
                try {
                    // If opening or decoding the file fails, the stack trace is printed and
                    // tempMapImage keeps its initial null, so the image view is given null and
                    // stays empty.
                    FileInputStream fis = openFileInput(filename);
                    tempMapImage = BitmapFactory.decodeStream(fis);
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mapImage.setImageBitmap(tempMapImage);
            } else {
                // getExternalFilesDir("images") is this app's own folder on external storage, so
                // no storage permission is needed to read it.
                File image = new File(getExternalFilesDir("images").getAbsolutePath() + File.separator + filename);

                if (!ImageLoader.getInstance().isInited()) {
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
                }

                if (image.exists()) {
                    // loadImageSync decodes on the calling thread, which here is the main thread,
                    // before the bitmap is set.
                    Bitmap map = ImageLoader.getInstance().loadImageSync(Uri.fromFile(image).toString());
                    tempMapImage = map;
                    mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mapImage.setImageBitmap(map);
                } else {
                    // With no local copy, the URL is built from the server users folder, the user
                    // id, a separator and the file name.
                    String url = ServerConstants.USERS_FOLDER_URL + user.getId() + File.separator + filename;
                    ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            Log.e("Map Image", "Loading started");
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.e("Map Image", failReason.toString());
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                // Show the downloaded map and keep a local copy
                                mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                mapImage.setImageBitmap(loadedImage);
                                new SaveImageTask(ActivityViewOrder.this, loadedImage, filename).execute();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            Log.e("Map Image", "Cancelled");
                        }
                    });
                }
            }

            // Setting location coordinates
            coords.setText(String.format("(%s, %s)", String.format("%.2f", selectedLocation.latitude), String.format("%.2f", selectedLocation.longitude)));

            // Parsing order details (list of items, payment method)
            Gson gson = new Gson();
            // Gson needs a TypeToken to keep the generic element type of the list. A plain class
            // literal would lose CartItem.
            Type itemsType = new TypeToken<ArrayList<CartItem>>() {
            }.getType();
            Type paymentMethodType = new TypeToken<PaymentMethod>() {
            }.getType();

            // Both extras must parse to non-null before either is kept; Gson returns null for a
            // null string. If either is missing, the toast shows, adapter stays null and
            // getSubTotal returns 0.
            if (gson.fromJson(i.getStringExtra("items"), itemsType) != null && gson.fromJson(i.getStringExtra("paymentMethod"), paymentMethodType) != null) {
                // The same strings are parsed a second time here to keep the results.
                items = gson.fromJson(i.getStringExtra("items"), itemsType);
                paymentMethod = gson.fromJson(i.getStringExtra("paymentMethod"), paymentMethodType);

                // Populating recycle view with items in cart
                adapter = new ViewOrderItemsRvAdapter(items, this);
                // The adapter is the subtotal source, so it is attached before the withdraw charge
                // and the price labels are computed.
                rv.setAdapter(adapter);

                // Adding extra charges if Airtel or MTN was selected
                if (paymentMethod.getType().equals("Airtel Money") || paymentMethod.getType().equals("MTN Mobile Money")) {
                    // Only the two mobile-money payment types get a withdraw charge. For any other
                    // type extraChargesAdapter stays null and getExtraCharges adds 0.
                    addExtraCharge(paymentMethod.getType());
                }

                // Setting prices
                subtotal.setText(String.format("K%.2f", getSubTotal()));
                // Example: items worth 280, a location within the flat-fee distance and a
                // mobile-money charge of 10 show K280.00, K25.00 and K315.00.
                deliveryFee.setText(String.format("K%.2f", getDeliveryFee()));
                total.setText(String.format("K%.2f", getGrandTotal()));

                // Setting payment method details
                pmImage.setImageDrawable(ContextCompat.getDrawable(this, paymentMethod.getImageId()));
                pmType.setText(paymentMethod.getType());

            } else {
                Toast.makeText(this, "Failed to get order items", Toast.LENGTH_SHORT).show();
            }
        }

        /*
            This will be used for applying discount codes.
            When clicked this will check to see whether a discount code had been
            applied to the order. If it wasn't, it will check the code and then
            change the text in enter to remove. Upon clicking remove, a dialog
            will show asking if the user wants to remove the discount code. If clicked
            yes, the discount code will be removed from the order and the enter view
            will change back to enter.
         */
        enter.setOnClickListener(new View.OnClickListener() {
            // A "VOU-" code must be exactly 10 characters long (prefix plus six) and a "LQFY-"
            // code exactly 11 (prefix plus six); a wrong length only shows a toast. Any other
            // non-empty text goes to the server as a promo code with no length check.
            @Override
            public void onClick(View v) {
                if (mDiscountCode == null) {
                    String code = discountCode.getText().toString();
                    if (!code.isEmpty()) {
                        if (code.startsWith("VOU-")) {
                            if (code.length() == 10) {
                                checkDiscountCode(DiscountCode.TYPE_VOUCHER, code);
                            } else {
                                Toast.makeText(context, "Check the length of the Voucher Code", Toast.LENGTH_SHORT).show();
                            }
                        } else if (code.startsWith("LQFY-")) {
                            if (code.length() == 11) {
                                checkDiscountCode(DiscountCode.TYPE_REFERRAL, code);
                            } else {
                                Toast.makeText(context, "Check the length of the Referral Code", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            checkDiscountCode(DiscountCode.TYPE_PROMO, code);
                        }
                    } else {
                        Toast.makeText(context, "Code is empty", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Are you sure you want to remove this discount?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing mDiscountCode first makes getDiscount return 0. The charge
                            // and total recomputed below therefore no longer include the discount.
                            // The field is re-enabled and the button reads "Enter" again.
                            mDiscountCode = null;
                            discountCode.setAlpha(1f);
                            discountCode.setEnabled(true);
                            enter.setText("Enter");
                            discountAmountContainer.setVisibility(View.GONE);
                            // The withdraw charge follows the amount without the discount.
                            if (extraChargesAdapter != null) {
                                addExtraCharge(paymentMethod.getType());
                            }
                            total.setText(String.format("K%.2f", getGrandTotal()));
                        }
                    });
                    builder.setNegativeButton("No", null);
                    AlertDialog d = builder.create();
                    d.show();
                }
            }
        });

        // Nothing is sent from this listener. Only a path through the confirmation and the
        // optional age notice reaches checkPaymentMethodAndPlaceOrder, and "No" or "Cancel" end
        // the flow.
        placeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage("Are you sure you want to place this order?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Check if age restrictions notice is to be shown
                                if (prefs.getBoolean("show_age_restriction_dialog", true)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                    builder.setTitle("Important Notice");
                                    builder.setMessage("Alcohol will not be sold to anyone under the age of 18. \n\nTo avoid any inconvenience, ensure you have a valid ID (NRC, Rider's License, Passport) which you should present to the rider when your order arrives. \n\nNo deliveries will be completed without ID verification.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    // Proceed with placing order
                                                    checkPaymentMethodAndPlaceOrder();
                                                }
                                            }).setNeutralButton("Don't Show Again", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The preference is saved with apply, which writes
                                                    // in the background, before the order flow
                                                    // continues.
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("show_age_restriction_dialog", false);
                                                    editor.apply();
                                                    dialog.dismiss();

                                                    // Proceed with placing order
                                                    checkPaymentMethodAndPlaceOrder();
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    AlertDialog d = builder.create();
                                    d.show();
                                } else {
                                    // Proceed with placing order
                                    checkPaymentMethodAndPlaceOrder();
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();
            }
        });
    }

    /**
     * Returns the item adapter's subtotal, or 0 while no items were parsed.
     */
    private double getSubTotal() {
        return adapter != null ? adapter.getOrderSubtotal() : 0;
    }

    /**
     * Percentage codes take their value as a percent of the current subtotal: a subtotal of 200
     * with value 15 gives 200 × 0.15 = 30. Other types subtract the value as a fixed amount. With
     * no code the discount is 0.
     */
    private double getDiscount() {
        return mDiscountCode != null ? (mDiscountCode.getDiscountType() == DiscountCode.DISCOUNT_PERCENTAGE ? (getSubTotal() * (mDiscountCode.getValue() / 100d)) : mDiscountCode.getValue()) : 0;
    }

    /**
     * Computed again on every call from selectedLocation and the stored settings; no fee is
     * cached.
     */
    private double getDeliveryFee() {
        return calculateDeliveryFee(selectedLocation);
    }

    /**
     * Sum of the charges in the charge adapter, or 0 when no charge list was built.
     */
    private double getExtraCharges() {
        return extraChargesAdapter != null ? extraChargesAdapter.getChargesSubtotal() : 0;
    }

    /**
     * Example: subtotal 280, discount 0, delivery fee 25 and withdraw charge 10 give 280 − 0 + 25
     * + 10 = 315.
     */
    private double getGrandTotal() {
        return getSubTotal() - getDiscount() + getDeliveryFee() + getExtraCharges();
    }

    /**
     * Sets the tier from subtotal + delivery fee − discount. Example for the first type: 280 + 25
     * − 0 = 305 falls in (300, 500] and gives 10. With a 10% code, 280 + 25 − 28 = 277 falls in
     * (150, 300] and gives 5. That is why the callers run it again whenever the discount changes.
     */
    private void addExtraCharge(String method) {
        double orderAmount = getSubTotal() + getDeliveryFee() - getDiscount();

        extraCharges = new ArrayList<>();
        OrderCharge extraCharge = new OrderCharge();
        extraCharge.setName("Withdraw Charge");

        // Upper bounds are inclusive and the tiers do not overlap, so at most one setAmount runs.
        // For example, 150 gives 2.5 and 150.01 gives 5.
        if (method.equals("Airtel Money")) {
            if (orderAmount >= 1 && orderAmount <= 150) {
                extraCharge.setAmount(2.5);
            }

            if (orderAmount > 150 && orderAmount <= 300) {
                extraCharge.setAmount(5);
            }

            if (orderAmount > 300 && orderAmount <= 500) {
                extraCharge.setAmount(10);
            }

            if (orderAmount > 500 && orderAmount <= 1000) {
                extraCharge.setAmount(20);
            }

            if (orderAmount > 1000 && orderAmount <= 3000) {
                extraCharge.setAmount(30);
            }

            if (orderAmount > 3000 && orderAmount <= 5000) {
                extraCharge.setAmount(50);
            }

            if (orderAmount > 5000 && orderAmount <= 10000) {
                extraCharge.setAmount(100);
            }
        }

        // The second type starts at 5 and breaks at 600 and 1200, where the first type breaks at
        // 500 and 1000.
        if (method.equals("MTN Mobile Money")) {
            if (orderAmount >= 5 && orderAmount <= 150) {
                extraCharge.setAmount(2.5);
            }

            if (orderAmount > 150 && orderAmount <= 300) {
                extraCharge.setAmount(5);
            }

            if (orderAmount > 300 && orderAmount <= 600) {
                extraCharge.setAmount(10);
            }

            if (orderAmount > 600 && orderAmount <= 1200) {
                extraCharge.setAmount(20);
            }

            if (orderAmount > 1200 && orderAmount <= 3000) {
                extraCharge.setAmount(30);
            }

            if (orderAmount > 3000 && orderAmount <= 5000) {
                extraCharge.setAmount(50);
            }

            if (orderAmount > 5000 && orderAmount <= 10000) {
                extraCharge.setAmount(100);
            }
        }

        extraCharges.add(extraCharge);
        // A new adapter replaces the previous one instead of updating it, so rv1 always shows just
        // the latest charge.
        extraChargesAdapter = new ViewOrderExtraChargesRvAdapter(extraCharges, this);
        rv1.setAdapter(extraChargesAdapter);
        rv1.setVisibility(View.VISIBLE);
    }

    /**
     * Branches on the payment method id: 0 submits the order at once, 5 goes through the card flow
     * after an optional refund notice, and any other id shows a payment instructions page before
     * submitting.
     */
    private void checkPaymentMethodAndPlaceOrder() {
        if (paymentMethod.getId() == 0) {

            // Payment method is cash on delivery, place order directly
            placeOrder();

        } else if (paymentMethod.getId() == 5) {

            // Payment method is card, process payment
            // Check if card payment disclaimer is to be shown
            if (prefs.getBoolean("show_card_payment_disclaimer", true)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Refund Notice");
                builder.setMessage("Refunds for Card Payments may take 3-5 business days as the processing is handled by a provider (Flutterwave) and not Drinkhub. To avoid inconvenience, please be sure that this is the payment method you'd like to use.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Proceed with card payment
                                processCardPayment();
                            }
                        }).setNeutralButton("Don't Show Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("show_card_payment_disclaimer", false);
                        editor.apply();
                        dialog.dismiss();

                        // Proceed with card payment
                        processCardPayment();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();
            } else {
                // Proceed with card payment
                processCardPayment();
            }

        } else {

            // Show payment instructions unless the user turned them off

            if (prefs.getBoolean("show_payment_instructions" + paymentMethod.getId(), true)) {

                // The preference key includes the id, for example "show_payment_instructions2".
                // Turning the instructions off for one method leaves the other methods unchanged.
                View dView = LayoutInflater.from(this).inflate(R.layout.dialog_webview, null);
                WebView webView = dView.findViewById(R.id.webView);
                // Ids 1, 2 and 3 each load a bundled HTML asset as the page content.
                if (paymentMethod.getId() == 1) {
                    webView.loadData(Liquify.readAssetFile(dView.getContext(), "airtel_money_payment_instructions.html"), "text/html", "UTF-8");
                }
                if (paymentMethod.getId() == 2) {
                    webView.loadData(Liquify.readAssetFile(dView.getContext(), "mtn_money_payment_instructions.html"), "text/html", "UTF-8");
                }
                if (paymentMethod.getId() == 3) {
                    webView.loadData(Liquify.readAssetFile(dView.getContext(), "fnb_ewallet_payment_instructions.html"), "text/html", "UTF-8");
                }

                // Both buttons submit the order. Only the neutral button also turns the
                // instructions off for this method.
                AlertDialog.Builder builder = new AlertDialog.Builder(dView.getContext());
                builder.setTitle("Instructions")
                        .setView(dView)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                placeOrder();
                                dialog.dismiss();
                            }
                        }).setNeutralButton("Don't Show Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("show_payment_instructions" + paymentMethod.getId(), false);
                        editor.apply();
                        placeOrder();
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();

            } else {
                // Place order if payment instructions aren't to be shown
                placeOrder();
            }
        }
    }

    /**
     * Example with the defaults 25 and 8000: 7,999 m gives 25. 10,300 m gives ceil(2,300 / 1000) =
     * 3 extra, so 28. Exactly 8,000 m takes the else branch with ceil(0) = 0, so 25.
     */
    private double calculateDeliveryFee(LatLng destination) {
        double deliveryFee = MIN_DELIVERY_FEE;
        double distance;

        // The base location is a "latitude,longitude" string. A stored preference takes priority
        // over the string resource; the part before the comma is the latitude and the part after
        // it the longitude.
        String baseCoordsTxt = prefs.getString("base_location_coords", getResources().getString(R.string.base_location_coords));
        double lat = Double.parseDouble(baseCoordsTxt.split(",")[0]);
        double lng = Double.parseDouble(baseCoordsTxt.split(",")[1]);

        LatLng base = new LatLng(lat, lng);

        // SphericalUtil returns the great-circle distance in metres, matching the units of
        // MIN_DELIVERY_FEE_DIST.
        distance = SphericalUtil.computeDistanceBetween(base, destination);
        Log.e("Distance from base", distance + "m");

        if (distance < MIN_DELIVERY_FEE_DIST) {
            return deliveryFee;
        } else {
            // One extra unit per started kilometre beyond the minimum distance
            double additional = Math.ceil((distance - MIN_DELIVERY_FEE_DIST) / 1000);
            deliveryFee += (additional * 1);
        }

        return deliveryFee;
    }

    /**
     * An inner class, so it can write mAddressOutput and update this activity's address label.
     */
    public class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // A missing bundle leaves the current address unchanged.
            if (resultData == null) {
                return;
            }

            // Display the address string
            // or an error message sent from the intent service.
            mAddressOutput = resultData.getString("receiver_results");
            // A null string becomes "", so displayAddressOutput still calls setText and replaces
            // any earlier text instead of skipping it.
            if (mAddressOutput == null) {
                mAddressOutput = "";
            }

            displayAddressOutput();
        }
    }

    /**
     * The tooltip code is posted to run after the current message. By then the menu item's view is
     * in the hierarchy, so findViewById can find it to anchor the tooltip.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_order, menu);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.abDiscountCodes);
                // clickToHide with autoHide off keeps the tooltip until it is tapped. onHide then
                // clears the preference, so the tooltip appears only until it is first dismissed.
                if (prefs.getBoolean("show_discount_codes_tooltip", true)) {
                    Tooltip.on(context, v)
                            .color(getResources().getColor(R.color.black))
                            .textColor(Color.WHITE)
                            .setTextGravity(Gravity.CENTER)
                            .textTypeFace(Typeface.create("sans-serif-light", Typeface.NORMAL))
                            .textSize(TypedValue.COMPLEX_UNIT_SP, 15)
                            .padding(Liquify.dpToPx(context, 16), Liquify.dpToPx(context, 16), Liquify.dpToPx(context, 16), Liquify.dpToPx(context, 16))
                            .margin(Liquify.dpToPx(context, 32), 0, Liquify.dpToPx(context, 6), 0)
                            .clickToHide(true)
                            .autoHide(false, 0)
                            .withShadow(false)
                            .onHide(new Tooltip.ListenerHide() {
                                @Override
                                public void onHide(View v) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("show_discount_codes_tooltip", false);
                                    editor.apply();
                                }
                            })
                            .distanceWithView(12)
                            .corner(30)
                            .position(Tooltip.Position.BOTTOM)
                            .text("Check for new promo codes and vouchers which can be applied to get discounts on your orders.")
                            .show();
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen and the discount item opens the discount codes list. Both still
        // fall through to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.abDiscountCodes) {
            startActivity(new Intent(this, ActivityDiscountCodes.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows "Connecting..." during the internet check and "Applying..." during the server call.
     * The dialog is dismissed on every path, whether the reply comes back, no reply comes back or
     * there is no connection.
     */
    private void checkDiscountCode(final int discountCodeType, final String code) {

        // Validates the code on the server and applies it to the order if valid

        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("Connecting...");
        pd.show();
        new InternetCheck(context, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean internet_connected) {
                if (internet_connected) {
                    pd.setMessage("Applying...");
                    Api api = new Api(context, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean received, JSONObject response) {
                            pd.dismiss();
                            if (received) {
                                try {

                                    // The success and error keys are checked separately. A reply
                                    // with neither key only dismisses the dialog.
                                    if (response.has("success")) {
                                        // Get details on code and process it here
                                        JSONObject details = response.getJSONObject("code_details");
                                        final DiscountCode code = new DiscountCode();
                                        code.setCodeType(discountCodeType);
                                        code.setDiscountType(details.getInt("discount_type"));
                                        code.setCode(details.getString("code"));
                                        code.setName(details.getString("name"));
                                        // A free-delivery code stores the delivery fee computed at
                                        // validation time as its value, instead of a value from
                                        // the server.
                                        if (details.getInt("discount_type") == DiscountCode.DISCOUNT_FREE_DELIVERY) {
                                            code.setValue(getDeliveryFee());
                                        } else {
                                            code.setValue(details.getDouble("value"));
                                        }
                                        applyDiscountCode(code);
                                    }
                                    if (response.has("error")) {
                                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A malformed reply shows the parser's message in a toast, and
                                    // no discount is applied.
                                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // The request is sent once the Api holds its callback. The reply arrives in
                    // OnReceivedResponse.
                    api.checkAndValidateDiscountCode(user.getId(), code);
                } else {
                    pd.dismiss();
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * After mDiscountCode is set, getDiscount includes it, so the discount label, the withdraw
     * charge and the total below all reflect the code. The subtotal and delivery fee labels stay
     * as they are.
     */
    private void applyDiscountCode(DiscountCode discountCode) {
        mDiscountCode = discountCode;
        this.discountCode.setAlpha(0.5f);
        this.discountCode.setEnabled(false);

        enter.setText("Remove");
        discountAmountName.setText(discountCode.getName());
        discountAmount.setText(String.format("-K%.2f", getDiscount()));
        discountAmountContainer.setVisibility(View.VISIBLE);
        // The withdraw charge follows the amount less the discount.
        if (extraChargesAdapter != null) {
            addExtraCharge(paymentMethod.getType());
        }
        total.setText(String.format("K%.2f", getGrandTotal()));

        Toast.makeText(this, "Discount Applied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Captures the order values before the asynchronous check, so they reflect the screen at the
     * moment the flow started. It asks the server for a payment link for the user's email and the
     * grand total. On success it opens the card payment page with that link and the order data;
     * the order itself is not submitted here.
     */
    private void processCardPayment() {
        final int userId = prefs.getInt("user_id", 0);
        final String orderDetails = adapter.getOrderDetailsEncoded();
        final String deliveryAddress = address.getText().toString().trim();
        // An address label showing "Check your network connection" counts as no address and is
        // sent as an empty string.
        final String finalDeliveryAddress = !deliveryAddress.equals("Check your network connection") ? deliveryAddress : "";
        // Coordinates are sent as "lat,lng" with the full precision of String.valueOf, not the two
        // decimals shown on screen.
        final String deliveryAddressCoords = String.valueOf(selectedLocation.latitude) + "," + String.valueOf(selectedLocation.longitude);
        final String sPaymentMethod = paymentMethod.getType();
        final String sDiscountCode = mDiscountCode == null ? "" : mDiscountCode.getCode();
        final String userEmail = user.getEmail();
        final double totalAmount = getGrandTotal();

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Checking...");
        pd.show();
        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean internet_connected) {
                if (internet_connected) {

                    Api api = new Api(ActivityViewOrder.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean received, JSONObject response) {
                            pd.dismiss();
                            if (received) {
                                try {
                                    if (response.has("success")) {
                                        JSONObject dataObj = response.getJSONObject("data");
                                        String flwLink = dataObj.getString("link");

                                        Intent intent = new Intent(ActivityViewOrder.this, ActivityCardPaymentWebPage.class);
                                        intent.putExtra("link", flwLink);
                                        intent.putExtra("userId", userId);
                                        intent.putExtra("orderDetails", orderDetails);
                                        intent.putExtra("deliveryAddress", finalDeliveryAddress);
                                        intent.putExtra("deliveryAddressCoords", deliveryAddressCoords);
                                        // The delivery fee is recomputed when the reply arrives,
                                        // from the same location and settings.
                                        intent.putExtra("deliveryFee", getDeliveryFee());
                                        intent.putExtra("paymentMethod", sPaymentMethod);
                                        intent.putExtra("discountCode", sDiscountCode);
                                        intent.putExtra("isReorder", false);
                                        startActivity(intent);
                                    }
                                    if (response.has("error")) {
                                        response.getInt("status_code");
                                        Toast.makeText(ActivityViewOrder.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityViewOrder.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.openPaymentLink(userEmail, totalAmount);
                } else {
                    pd.dismiss();
                    Toast.makeText(ActivityViewOrder.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /*
        This places the current order on the server.
     */

    private void placeOrder() {
        // Captures the order values, then submits them after an internet check. The server's
        // message is shown in a toast; on success the app returns to the home screen.
        final int userId = prefs.getInt("user_id", 0);
        final String finalOrderDetails = adapter.getOrderDetailsEncoded();
        final String deliveryAddress = address.getText().toString().trim();
        final String finalDeliveryAddress = !deliveryAddress.equals("Check your network connection") ? deliveryAddress : "";
        final String deliveryAddressCoords = String.valueOf(selectedLocation.latitude) + "," + String.valueOf(selectedLocation.longitude);
        final double deliveryFee = getDeliveryFee();
        final String sPaymentMethod = paymentMethod.getType();
        final String sDiscountCode = mDiscountCode == null ? "" : mDiscountCode.getCode();
        // Only when a withdraw charge list exists is it encoded for the server; otherwise an empty
        // string is sent.
        final String finalExtraChargesEncoded = extraChargesAdapter != null ? extraChargesAdapter.getChargesEncodedString() : "";

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing order...");
        // The dialog cannot be dismissed while the request runs, so the screen stays blocked until
        // a reply or a connection failure.
        pd.setCancelable(false);
        pd.show();
        new InternetCheck(this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean internet_connected) {
                if (internet_connected) {

                    Api api = new Api(ActivityViewOrder.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean received, JSONObject response) {
                            pd.dismiss();
                            if (received) {
                                try {
                                    // The message is shown for any reply that was received,
                                    // successful or not. If "message" is missing, getString
                                    // throws, and the success steps below are skipped.
                                    Toast.makeText(ActivityViewOrder.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    if (response.has("success")) {
                                        String txID = "";
                                        addOrderToDb(finalOrderDetails, finalDeliveryAddress, deliveryAddressCoords, deliveryFee, txID, sPaymentMethod);
                                        Intent intent = new Intent(ActivityViewOrder.this, ActivityHome.class);
                                        // CLEAR_TASK with NEW_TASK empties the back stack, so Back
                                        // cannot return to this order. The home screen receives
                                        // "orders" as its "withFragment" extra.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("withFragment", "orders");
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ActivityViewOrder.this, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.placeOrder(userId, finalOrderDetails, finalDeliveryAddress, deliveryAddressCoords, deliveryFee, "", sPaymentMethod, finalExtraChargesEncoded, sDiscountCode, "false");
                } else {
                    pd.dismiss();
                    Toast.makeText(ActivityViewOrder.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    private void addOrderToDb(String orderDetails, String address, String coords, double deliveryFee, String txId, String paymentMethod) {
    }

    /**
     * A null output is skipped, leaving the label's current text in place.
     */
    private void displayAddressOutput() {
        if (mAddressOutput != null) {
            address.setText(mAddressOutput);
        }
    }
}
