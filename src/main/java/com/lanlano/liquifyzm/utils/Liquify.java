/*
 * Gathers static helpers that the app's screens call directly, with no instance state of their
 * own: shared state lives in the default SharedPreferences, where the store, delivery fee and base
 * location helpers save server answers for other screens to read. Server calls go through Api with
 * a callback that checks isSuccessful and a "success" key before reading fields, otherwise falling
 * back to false, null or no change. The user helpers tie together LiquifyDatabase, the preferences
 * and the PROFILE_IMAGE.png file under the external images directory, and the dialogs share
 * showWithCloseButton.
 */
package com.lanlano.liquifyzm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.location.LocationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanlano.liquifyzm.ActivityLogin;
import com.lanlano.liquifyzm.ActivitySplashScreen;
import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.adapters.ViewOrderExtraChargesRvAdapter;
import com.lanlano.liquifyzm.adapters.ViewOrderItemsRvAdapter;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.api.ServerConstants;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.Order;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.receivers.OrderStatusChangedReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: store status, server settings, dialogs, contact intents,
 * the signed-in user and small conversions.
 */
public class Liquify {

    /**
     * Format of every server date and of the date columns in the local database. Its strings sort
     * in time order as text.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // Preference keys kept by the store status helpers
    private static final String PREF_STORE_LAST_OPEN = "store_last_open";
    /**
     * Holds the opening_hours text from the last successful isStoreOpen answer, shown by
     * showOperationalHoursDialog.
     */
    private static final String PREF_STORE_OPENING_HOURS = "store_opening_hours";
    /**
     * Epoch milliseconds saved by updateStoreCheckTime and compared by hasStoreCheckTimeElapsed.
     */
    private static final String PREF_STORE_CHECK_TIME = "store_check_time";

    /**
     * Time after which a resume shows "Checking store" again.
     */
    private static final long STORE_CHECK_INTERVAL = 10 * 60 * 1000;

    /**
     * Opened by the Update button of showAppUpdateDialog through ACTION_VIEW, so any app that
     * handles this link can open it.
     */
    private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.lanlano.liquifyzm";
    /**
     * Action for the filter in registerOrderStatusChangedReceiver; only broadcasts carrying
     * exactly this action string reach the receiver.
     */
    private static final String ORDER_STATUS_CHANGED_ACTION = "com.lanlano.liquifyzmorder_status_changed";

    /**
     * Called once per isStoreOpen response, with false standing for both a closed store and no
     * usable answer.
     */
    public interface StoreOpenListener {
        void OnResultReceived(boolean isOpen);
    }

    /**
     * Receives null instead of a version when the server gave none.
     */
    public interface ServerAppVersionReceivedListener {
        void OnServerAppVersionReceived(String serverAppVersion);
    }

    /**
     * Receives null when nothing usable came back, while an empty list means the server sent an
     * empty images array.
     */
    public interface CarouselImagesReceivedListener {
        void OnImagesReceived(ArrayList<String> images);
    }

    //=====Conversions=====

    public static int getStatusBarHeight(Context context) {
        // Looked up by name in the platform's own package; identifier 0 means no such dimen
        // exists, so 0 pixels is returned.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by display density and rounds to the nearest pixel: 10 dp at density 2.625 is
        // 26.25, which gives 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 95000 ms gives "1:35".
     */
    public static String milliSecondsToTimer(long milliSeconds) {
        // Integer division drops the partial minute, and minutes are not wrapped into hours, so
        // 3,900,000 ms gives "65:00".
        long minutes = milliSeconds / (60 * 1000);
        long seconds = (milliSeconds % (60 * 1000)) / 1000;
        // %02d pads the seconds to two digits: 65,000 ms gives "1:05".
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Epoch milliseconds of now moved by the given number of days (negative for the past).
     */
    public static long getCalculatedDate(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries across month and year ends and keeps the current time of day.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTimeInMillis();
    }

    /**
     * Turns a DATE_FORMAT date into text such as "5 mins ago". Dates older than a week are shown
     * as "12 Mar 2021". Text that does not parse is returned as it is.
     */
    public static String getAsTimeElapsed(String date) {
        Date then;
        try {
            // Uses the shared DATE_FORMAT, which reads the text in the device's default time zone.
            then = DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }

        // A future date gives a negative elapsed time, which falls into the minutes < 1 branch and
        // reads "Just now".
        long elapsed = System.currentTimeMillis() - then.getTime();
        // Each unit is truncated from the one before: 150 minutes gives hours 2 and days 0, so the
        // text is "2 hrs ago".
        long minutes = elapsed / (60 * 1000);
        long hours = minutes / 60;
        long days = hours / 24;

        if (minutes < 1) {
            return "Just now";
        } else if (minutes < 60) {
            return minutes == 1 ? "1 min ago" : minutes + " mins ago";
        } else if (hours < 24) {
            return hours == 1 ? "1 hr ago" : hours + " hrs ago";
        } else if (days < 7) {
            // A day count of 1 covers anything from 24 up to 48 hours back, not the previous
            // calendar date.
            return days == 1 ? "Yesterday" : days + " days ago";
        }
        // Reached once 7 full days have passed; a new formatter is built each call, in Locale.US
        // so month names are English.
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(then);
    }

    //=====Files=====

    /**
     * Returns the text of an asset file, or "" when it cannot be read.
     */
    public static String readAssetFile(Context context, String fileName) {
        // Each line gets "\n" appended, so the result ends with a newline even when the file does
        // not, and CRLF line ends come back as LF.
        StringBuilder text = new StringBuilder();
        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open and a failure partway through reading both give "", dropping any text
            // already read.
            return "";
        }
        return text.toString();
    }

    /**
     * Deletes a file or a whole directory tree. A null file is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }
        // Children go first because File.delete cannot remove a directory that still has entries.
        if (fileOrDirectory.isDirectory()) {
            // listFiles gives null on an I/O error or when the path cannot be listed, in which
            // case the loop is skipped.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // The result of delete is not checked; the method returns the same way whether or not the
        // entry was removed.
        fileOrDirectory.delete();
    }

    //=====Store=====

    /**
     * Asks the server whether the store is open and saves the answer and its opening hours. The
     * listener is called once: with the answer, or with false when no answer was received.
     */
    public static void isStoreOpen(final Context context, final StoreOpenListener listener) {
        // A new Api is built for each call with its own callback; nothing here keeps the request
        // for later use.
        new Api(context, new Api.ApiJsonResponse() {
            @Override
            public void OnReceivedResponse(boolean isSuccessful, JSONObject response) {
                // Starts false, so a failed request, a reply without "success" or a JSON error all
                // report the store as closed.
                boolean isOpen = false;
                if (isSuccessful) {
                    try {
                        // If is_open parses but opening_hours is missing, the thrown JSONException
                        // skips apply, so nothing is saved though the listener still gets the
                        // parsed value.
                        if (response.has("success")) {
                            isOpen = response.getBoolean("is_open");

                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putBoolean(PREF_STORE_LAST_OPEN, isOpen);
                            editor.putString(PREF_STORE_OPENING_HOURS, response.getString("opening_hours"));
                            editor.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on every path through this callback, including after a JSONException.
                listener.OnResultReceived(isOpen);
            }
        }).checkIfStoreIsOpen();
    }

    /**
     * The last answer saved by isStoreOpen; true when none was saved yet.
     */
    public static boolean wasStoreLastOpen(Context context) {
        // Default true means a fresh install, or one whose preferences were cleared, treats the
        // store as open until an answer is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_STORE_LAST_OPEN, true);
    }

    public static boolean hasStoreCheckTimeElapsed(Context context) {
        // Default 0 makes the first check after install, or after forceSignOut clears the
        // preferences, always count as elapsed.
        long lastCheck = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_STORE_CHECK_TIME, 0);
        // Strictly greater than STORE_CHECK_INTERVAL, so exactly 600,000 ms after the last check
        // still counts as not elapsed.
        return System.currentTimeMillis() - lastCheck > STORE_CHECK_INTERVAL;
    }

    public static void updateStoreCheckTime(Context context) {
        // apply writes to disk in the background, but the new value is visible to
        // hasStoreCheckTimeElapsed straight away.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(PREF_STORE_CHECK_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public static void showOperationalHoursDialog(Context context) {
        // The fallback text shows until isStoreOpen has stored opening hours at least once.
        String openingHours = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_STORE_OPENING_HOURS, "Our opening hours could not be loaded. Check your internet connection.");

        showWithCloseButton(new AlertDialog.Builder(context).setTitle("Operational Hours").setMessage(openingHours));
    }

    //=====Server settings=====

    /**
     * Calls back with the version the server reports, or null when none was received.
     */
    public static void getServerAppVersion(Context context, final ServerAppVersionReceivedListener listener) {
        new Api(context, new Api.ApiJsonResponse() {
            @Override
            public void OnReceivedResponse(boolean isSuccessful, JSONObject response) {
                String version = null;
                if (isSuccessful) {
                    try {
                        if (response.has("success")) {
                            // The version arrives in the generic "message" field rather than a key
                            // of its own.
                            version = response.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                listener.OnServerAppVersionReceived(version);
            }
        }).getAppVersion();
    }

    /**
     * Later only dismisses and saves nothing, so the dialog can appear again whenever a caller
     * shows it.
     */
    public static void showAppUpdateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Update Available")
                .setMessage("A new version of Liquify is available. Update now to get the latest features and fixes.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URL)));
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Saves the base delivery fee and the distance it covers (metres) as ints, read by
     * ActivityViewOrder.
     */
    public static void getUpdatedDeliveryFee(final Context context) {
        new Api(context, new Api.ApiJsonResponse() {
            @Override
            public void OnReceivedResponse(boolean isSuccessful, JSONObject response) {
                if (isSuccessful) {
                    try {
                        if (response.has("success")) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // A missing key throws before apply, so the fee and its distance are
                            // only ever saved together.
                            editor.putInt("min_delivery_fee", response.getInt("min_delivery_fee"));
                            editor.putInt("min_delivery_fee_dist", response.getInt("min_delivery_fee_dist"));
                            editor.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).getUpdatedDeliveryFee();
    }

    /**
     * Saves the store's "lat,lng", from which ActivityViewOrder measures delivery distances.
     */
    public static void getBaseLocation(final Context context) {
        new Api(context, new Api.ApiJsonResponse() {
            @Override
            public void OnReceivedResponse(boolean isSuccessful, JSONObject response) {
                if (isSuccessful) {
                    try {
                        if (response.has("success")) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // Kept as the raw "message" text with no parsing here, so a malformed
                            // value is only noticed by whatever reads it.
                            editor.putString("base_location_coords", response.getString("message"));
                            editor.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).getBaseLocation();
    }

    /**
     * Calls back with the carousel image file names, or null when none were received.
     */
    public static void getCarouselImages(Context context, final CarouselImagesReceivedListener listener) {
        new Api(context, new Api.ApiJsonResponse() {
            @Override
            public void OnReceivedResponse(boolean isSuccessful, JSONObject response) {
                ArrayList<String> images = null;
                if (isSuccessful) {
                    try {
                        if (response.has("success")) {
                            // A missing "images" key throws and the listener receives null.
                            JSONArray array = response.getJSONArray("images");
                            images = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                images.add(array.getString(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reset so a JSON error partway through the array gives null rather than
                        // the partial list built so far.
                        images = null;
                    }
                }
                listener.OnImagesReceived(images);
            }
        }).getCarouselImages();
    }

    //=====Cart badge=====

    /**
     * Shows the count on the cart action (R.id.ab_cart): in its title, and as a badge over its
     * icon when it has one. Nothing happens while the menu does not exist yet.
     */
    public static void setCartCount(Context context, Menu menu, String count) {
        if (menu == null) {
            return;
        }
        // A menu without the cart action is left unchanged.
        MenuItem cartItem = menu.findItem(R.id.ab_cart);
        if (cartItem == null) {
            return;
        }

        // The title carries the count even when the item has no icon or is shown as text only.
        cartItem.setTitle("Cart (" + count + ")");

        Drawable icon = cartItem.getIcon();
        if (icon != null) {
            // A previous badge is replaced, not stacked
            if (icon instanceof LayerDrawable && ((LayerDrawable) icon).getNumberOfLayers() == 2
                    && ((LayerDrawable) icon).getDrawable(1) instanceof CountBadgeDrawable) {
                // Unwraps to the original icon so repeated calls always build a two-layer drawable
                // over the same base.
                icon = ((LayerDrawable) icon).getDrawable(0);
            }
            // LayerDrawable gives both layers the item's bounds, so the badge's top-right corner
            // is the icon's top-right corner.
            cartItem.setIcon(new LayerDrawable(new Drawable[]{icon, new CountBadgeDrawable(context, count)}));
        }
    }

    /**
     * A red dot with the count in the top-right corner of its bounds. "0" draws nothing.
     */
    private static class CountBadgeDrawable extends Drawable {
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String count;

        CountBadgeDrawable(Context context, String count) {
            this.count = count;
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Sized in scaled pixels, so the badge text follows the user's font size setting.
            textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        public void draw(Canvas canvas) {
            // Only the exact string "0" hides the badge; any other non-empty text, such as "00",
            // is still drawn.
            if (count == null || count.isEmpty() || count.equals("0")) {
                return;
            }
            Rect bounds = getBounds();
            // The radius is a quarter of the longer side, so the dot spans half the icon: a 96 px
            // icon gets a 24 px radius centred 24 px in from the top and right edges.
            float radius = Math.max(bounds.width(), bounds.height()) / 4f;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, badgePaint);
            Rect textBounds = new Rect();
            textPaint.getTextBounds(count, 0, count.length(), textBounds);
            // drawText places the baseline at y, so half the glyph height is added to sit the
            // digits roughly at the dot's centre.
            canvas.drawText(count, centerX, centerY + textBounds.height() / 2f, textPaint);
        }

        /**
         * Left empty, so alpha and colour filters applied to the menu icon do not change the
         * badge.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the badge covers only part of its bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }

    //=====Location=====

    public static boolean isLocationOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Goes through LocationManagerCompat so a single call answers across platform versions.
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public static void showTurnOnLocationDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Location is turned off")
                .setMessage("Turn on your device's location to continue.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the system location settings; the app only learns of a change when
                        // it calls isLocationOn again.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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

    public static void showLocationAccuracyDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Pick your location")
                .setMessage("Drag the map until the pin sits exactly on your delivery point, then tap select. Your device's location may be off by a few metres.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //=====Contact=====

    public static void callSupport(Context context) {
        // ACTION_DIAL only fills the number into the dialler, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + context.getString(R.string.liquify_support_number_airtel)));
        context.startActivity(intent);
    }

    /**
     * Same as callSupport, with the second support number resource.
     */
    public static void callSupportMTN(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + context.getString(R.string.liquify_support_number_mtn)));
        context.startActivity(intent);
    }

    public static void sendEmail(Context context, String subject) {
        // ACTION_SENDTO with a mailto URI restricts the choice of apps to email clients.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.liquify_support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(intent);
    }

    public static void sendFeedback(Context context) {
        // Only fixes the subject; the body is left for the user to write.
        sendEmail(context, "Feedback");
    }

    //=====Dialogs=====

    /**
     * Shows the Privacy Policy, or for any other title the Terms & Conditions, from the assets.
     */
    public static void openLegalDialog(Context context, String title) {
        // Inflated without a parent because the AlertDialog hosts it.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
        WebView webView = view.findViewById(R.id.webView);
        // Matching is exact and case-sensitive; the same title is also shown as the dialog's
        // title.
        String fileName = title.equals("Privacy Policy") ? "privacy_policy.html" : "terms_and_conditions.html";
        // An unreadable asset gives "", so the dialog opens on an empty page instead of failing.
        webView.loadData(readAssetFile(context, fileName), "text/html", "UTF-8");

        showWithCloseButton(new AlertDialog.Builder(context).setTitle(title).setView(view));
    }

    /**
     * Read-only details of a placed order: items, extra charges, discount, delivery fee and total.
     */
    public static void openViewOrderDialog(Context context, Order order) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_orders_dialog_view_order, null);
        TextView orderNumber = view.findViewById(R.id.orderNumber);
        TextView deliveryAddress = view.findViewById(R.id.deliveryAddress);
        TextView deliveryAddressCoords = view.findViewById(R.id.deliveryAddressCoords);
        TextView orderDateTime = view.findViewById(R.id.orderDateTime);
        RecyclerView itemsRecyclerView = view.findViewById(R.id.rv);
        RecyclerView extraChargesRecyclerView = view.findViewById(R.id.rv1);
        TextView subtotal = view.findViewById(R.id.subtotal);
        LinearLayout discountAmountContainer = view.findViewById(R.id.discountAmountContainer);
        TextView discountAmountName = view.findViewById(R.id.discountAmountName);
        TextView discountAmount = view.findViewById(R.id.discountAmount);
        TextView deliveryFee = view.findViewById(R.id.deliveryFee);
        TextView total = view.findViewById(R.id.total);

        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        extraChargesRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        orderNumber.setText(String.format("Order #%s", order.getOrderNumber()));
        deliveryAddress.setText(order.getDeliveryAddress());
        // Coordinates are stored as "lat,lng"; both parts are parsed and shown to two decimals, so
        // "-15.4167,28.2833" gives "(-15.42,28.28)" in a locale with a dot decimal separator.
        double latitude = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[0]);
        double longitude = Double.parseDouble(order.getDeliveryAddressCoords().split(",")[1]);
        deliveryAddressCoords.setText("(" + String.format("%.2f", latitude) + "," + String.format("%.2f", longitude) + ")");
        orderDateTime.setText(new SimpleDateFormat("dd MMM yyyy 'at' HH:mm").format(order.getOrderDate()));

        itemsRecyclerView.setAdapter(new ViewOrderItemsRvAdapter(order.getItems(), context));
        // The charges list is made visible only when the order has extra charges; otherwise the
        // layout's own visibility stands.
        if (order.getExtraCharges() != null) {
            extraChargesRecyclerView.setAdapter(new ViewOrderExtraChargesRvAdapter(order.getExtraCharges(), context));
            extraChargesRecyclerView.setVisibility(View.VISIBLE);
        }

        // Amounts are shown with a K prefix and two decimals, so 125.5 gives "K125.50".
        subtotal.setText(String.format("K%.2f", order.getOrderSubtotal()));
        // The discount row appears only when a discount code is attached, with the amount prefixed
        // by a minus sign.
        if (order.getDiscountCode() != null) {
            discountAmountName.setText(order.getDiscountCode().getName());
            discountAmount.setText(String.format("-K%.2f", order.getOrderDiscount()));
            discountAmountContainer.setVisibility(View.VISIBLE);
        }
        deliveryFee.setText(String.format("K%.2f", order.getDeliveryFee()));
        total.setText(String.format("K%.2f", order.getOrderGrandTotal()));

        // No title is set; the order number inside the view serves as the heading.
        showWithCloseButton(new AlertDialog.Builder(context).setView(view));
    }

    private static void showWithCloseButton(AlertDialog.Builder builder) {
        // Each dialog built through here gets a single Close button that only dismisses it.
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //=====Broadcasts=====

    /**
     * Registers on the given context, which must also unregister it.
     */
    public static void registerOrderStatusChangedReceiver(Context context, OrderStatusChangedReceiver receiver) {
        // Only broadcasts sent with the same action string as ORDER_STATUS_CHANGED_ACTION arrive
        // at the receiver.
        context.registerReceiver(receiver, new IntentFilter(ORDER_STATUS_CHANGED_ACTION));
    }

    //=====User=====

    /**
     * Shows the profile picture: the local copy if there is one, else the one on the server, with
     * the avatar as the fallback.
     */
    public static void loadProfileImage(Context context, User user, ImageView imageView) {
        // Sets up the shared ImageLoader with default settings the first time any caller needs it,
        // so screens need not initialise it themselves.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .build();

        // This is the same path ImageCropper writes the cropped picture to, so a freshly cropped
        // image shows without going to the server.
        File imageFile = new File(context.getExternalFilesDir("images") + File.separator + "PROFILE_IMAGE.png");
        if (imageFile.exists()) {
            // Loaded through a file URI so ImageLoader treats the local copy like any other
            // source.
            ImageLoader.getInstance().displayImage(Uri.fromFile(imageFile).toString(), imageView, options);
        } else if (user != null) {
            // Server copy under the user's id folder; the avatar covers loading, an empty URI and
            // a failed download.
            ImageLoader.getInstance().displayImage(ServerConstants.USERS_FOLDER_URL + user.getId() + "/PROFILE_IMAGE.png", imageView, options);
        } else {
            imageView.setImageResource(R.drawable.avatar);
        }
    }

    /**
     * Writes the server's user object to the local database (updating the row if it exists) and
     * marks the user signed in. With an errorMsg (sign-in and sign-up) it then restarts the app at
     * the splash screen, which routes the signed-in user, and finishes the calling screen; without
     * one (a profile refresh) it only stores. successMsg is shown when given; errorMsg is shown if
     * the user could not be stored.
     */
    public static void storeUserDetailsAndFinish(Activity activity, JSONObject userDetails, String successMsg, String errorMsg) {
        // Assigned inside the try or its catch, so every path has a value before the check below.
        boolean stored;
        User user = new User();
        try {
            user.setId(userDetails.getInt("id"));
            user.setFirstName(userDetails.getString("first_name"));
            user.setLastName(userDetails.getString("last_name"));
            user.setDob(userDetails.getString("dob"));
            user.setEmail(userDetails.getString("email"));
            user.setMobileNumber(userDetails.getString("mobile_number"));
            user.setDeliveryAddress(userDetails.getString("delivery_address"));
            user.setDeliveryAddressCoords(userDetails.getString("delivery_address_coords"));
            user.setSavedLocations(userDetails.getString("saved_locations"));
            // The server sends an int flag; only exactly 1 means activated.
            user.setAccountActivated(userDetails.getInt("account_activated") == 1);
            user.setDateJoined(userDetails.getString("date_joined"));
            user.setReferralCode(userDetails.getString("referral_code"));

            LiquifyDatabase db = new LiquifyDatabase(activity);
            // Checks by id first, so signing in again on the same device updates the existing row
            // instead of adding a second one.
            if (db.doesUserExist(user.getId())) {
                stored = db.updateUser(user);
            } else {
                stored = db.addUser(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped field fails the whole store; no partial user is written
            // because the database calls come after every field is read.
            stored = false;
        }

        // On failure the preferences stay untouched, so the user is not marked as signed in.
        if (!stored) {
            if (errorMsg != null) {
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // user_id and signed_in are written only here, after the row is stored.
        editor.putInt("user_id", user.getId());
        editor.putBoolean("signed_in", true);
        editor.apply();

        if (successMsg != null) {
            Toast.makeText(activity, successMsg, Toast.LENGTH_SHORT).show();
        }

        if (errorMsg != null) {
            Intent intent = new Intent(activity, ActivitySplashScreen.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the task before the splash screen
            // starts, so Back cannot return to the sign-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Signs out without the server, for when the local user is gone: clears the database, the
     * preferences and the user's files, then opens the login screen as the only activity.
     */
    public static void forceSignOut(Activity activity) {
        // Database first, then preferences, then files; each step runs whether or not the one
        // before it succeeded.
        new LiquifyDatabase(activity).resetTables();

        // commit rather than apply, so the preferences are empty on disk before the login screen
        // starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();

        // A null argument gives the root of the app's external files, so the images directory and
        // PROFILE_IMAGE.png go with it; a null result, when storage is unavailable, is ignored by
        // deleteRecursive.
        deleteRecursive(activity.getExternalFilesDir(null));

        Intent intent = new Intent(activity, ActivityLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
