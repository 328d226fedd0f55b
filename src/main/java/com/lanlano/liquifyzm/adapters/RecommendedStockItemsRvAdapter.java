/*
 * Shows stock items as grid cards in a RecyclerView and lets the user add one to the cart through
 * a quantity dialog. Binding a card sets the out-of-stock, new and promo markers and loads its
 * image through the shared ImageLoader. Tapping a card builds a dialog whose buttons change a
 * quantity that is bounded by the item's stock. Confirming runs an internet check and then an API
 * request, and a success response adds the chosen quantity to the cart count kept in shared
 * preferences.
 */
package com.lanlano.liquifyzm.adapters;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.liquifyzm.FragmentHome;
import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.api.ServerConstants;
import com.lanlano.liquifyzm.models.StockItem;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses one view type. Every holder is a GridViewHolder, and onBindViewHolder depends on that cast.
 */
public class RecommendedStockItemsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced by setStockItems. Each bind, item id lookup and count reads whatever list is set at
     * that moment.
     */
    private ArrayList<StockItem> stockItems;
    /**
     * Holds the most recently created quantity dialog. Each tap on a card overwrites it, and the
     * close and add buttons dismiss whatever it holds when they are pressed.
     */
    private AlertDialog dialog;
    private final DisplayImageOptions options;
    private final SharedPreferences prefs;
    /**
     * Read once in the constructor, with 0 when "user_id" is missing. A later change to the
     * preference does not reach this adapter.
     */
    private final int userId;
    private final FragmentHome fragment;

    public RecommendedStockItemsRvAdapter(@NonNull final ArrayList<StockItem> items, @NonNull final FragmentHome fragment) {
        this.stockItems = items;
        this.fragment = fragment;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activityHome);
        this.userId = prefs.getInt("user_id", 0);
        // No placeholder images are set for loading, empty or failed URLs. Images are cached in
        // memory and on disk, so rebinding a card can reuse a bitmap that was already fetched.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The ImageLoader is a process-wide singleton. It is initialised only if no earlier code
        // has done so, because it must be initialised before loadImage or displayImage is called.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(fragment.activityHome));
        }
        // turn off the image loader's logging
        L.writeLogs(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_home_recommended_stock_item, parent, false);
        return new GridViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        GridViewHolder viewHolder = (GridViewHolder) holder;
        final StockItem item = stockItems.get(position);

        if (item.getQuantity() == 0) {
            viewHolder.outOfStock.setVisibility(View.VISIBLE);
        } else {
            viewHolder.outOfStock.setVisibility(View.GONE);
        }
        // The new badge shows only when the item's added time is later than the value returned by
        // Liquify.getCalculatedDate(-10).
        if (item.getDateAdded().getTime() > Liquify.getCalculatedDate(-10)) {
            viewHolder.newBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newBadge.setVisibility(View.GONE);
        }

        viewHolder.itemName.setText(item.getName());
        // Selecting the name lets a marquee-style TextView scroll a long name.
        viewHolder.itemName.setSelected(true);
        // Whole prices drop their decimals: 25.0 becomes "K25.00" and then "K25", while 25.5 stays
        // "K25.50".
        viewHolder.itemPrice.setText(String.format("K%.2f", item.getPrice()).replaceAll("\\.00", ""));

        // showing the item's previous price
        boolean promoAvailable = false;
        // A previous price of 0 or one not above the current price counts as no promotion. This
        // guard also keeps the division below from dividing by zero.
        if (item.getPPrice() != 0 && item.getPPrice() > item.getPrice()) {
            promoAvailable = true;
            // strike through the previous price
            viewHolder.itemPPrice.setText(String.format("K%.2f", item.getPPrice()).replaceAll("\\.00", ""));
            viewHolder.itemPPrice.setPaintFlags(viewHolder.itemPPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.itemPPrice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemPPrice.setVisibility(View.GONE);
        }

        // showing the sale promo
        if (promoAvailable) {
            // The discount rounds to the nearest whole percent. For a price of 75 and a previous
            // price of 100 it computes 100 - 75 = 25, which is shown as "25% off".
            int percentage = (int) Math.round(100 - (item.getPrice() / item.getPPrice()) * 100);
            viewHolder.promo.setText(String.format("%d%% off", percentage));
            viewHolder.promo.setVisibility(View.VISIBLE);
        } else {
            viewHolder.promo.setVisibility(View.GONE);
        }

        // getting the item image
        final String imageUrl = ServerConstants.BASE_URL + "res/images/stock/" + item.getImageId() + ".jpg";
        // The bitmap reaches the holder only on successful completion, while the holder still
        // shows this item. The other callbacks change nothing. A recycled cell shows nothing until
        // then.
        viewHolder.itemImage.setImageDrawable(null);
        // The URL tag marks which item this holder currently shows. When the holder is rebound for
        // another item, the tag changes and the completion check below rejects the stale bitmap.
        viewHolder.itemImage.setTag(imageUrl);
        ImageLoader.getInstance().loadImage(imageUrl, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUrl.equals(viewHolder.itemImage.getTag())) {
                    viewHolder.itemImage.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        // when container is pressed
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show the select quantity dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // A fresh dialog view is inflated on each tap, so no quantity or listener carries
                // over from an earlier dialog.
                View dialogView = View.inflate(view.getContext(), R.layout.activity_view_stock_dialog_add_to_cart, null);
                final ImageView itemImage = dialogView.findViewById(R.id.itemImage);
                final TextView itemAvailability = dialogView.findViewById(R.id.itemAvailability);
                final TextView itemName = dialogView.findViewById(R.id.itemName);
                final TextView itemPrice = dialogView.findViewById(R.id.itemPrice);
                final ImageView decreaseQuantity = dialogView.findViewById(R.id.decreaseQuantity);
                final TextView requiredQuantity = dialogView.findViewById(R.id.requiredQuantity);
                final ImageView increaseQuantity = dialogView.findViewById(R.id.increaseQuantity);
                final TextView close = dialogView.findViewById(R.id.close);
                final TextView addToCart = dialogView.findViewById(R.id.addToCart);

                // image
                String imageUrl = ServerConstants.BASE_URL + "res/images/stock/" + item.getImageId() + ".jpg";
                ImageLoader.getInstance().displayImage(imageUrl, itemImage, options);
                // availability
                if (item.getQuantity() < 5) {
                    if (item.getQuantity() <= 3) {
                        itemAvailability.setTextColor(fragment.getResources().getColor(R.color.red));
                    } else {
                        itemAvailability.setTextColor(fragment.getResources().getColor(R.color.orange));
                    }
                    itemAvailability.setText(String.format("%d Left", item.getQuantity()));
                } else {
                    itemAvailability.setTextColor(fragment.getResources().getColor(R.color.green));
                    itemAvailability.setText(fragment.getResources().getString(R.string.in_stock));
                }
                // name
                itemName.setText(item.getName());
                // price
                itemPrice.setText(String.format("K%.2f", item.getPrice()).replaceAll("\\.00", ""));
                // quantity, held in an array so the listeners below can change it
                final int[] quantity = {1};
                decreaseQuantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The quantity never drops below 1.
                        if (quantity[0] > 1) {
                            quantity[0]--;
                            requiredQuantity.setText(String.valueOf(quantity[0]));
                        }
                    }
                });
                increaseQuantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The quantity can rise only while the next value stays within the item's
                        // stock. With 2 in stock, pressing increase at 2 shows the toast and
                        // leaves the value unchanged.
                        if ((quantity[0] + 1) <= item.getQuantity()) {
                            quantity[0]++;
                            requiredQuantity.setText(String.valueOf(quantity[0]));
                        } else {
                            Toast.makeText(v.getContext(), "Not enough left to be added", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setView(dialogView);
                // The dialog is created after its view is set, and it is stored in the field
                // before the close and add listeners run, which is why they can dismiss it.
                dialog = builder.create();
                // close
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                });
                // add to cart
                addToCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The starting quantity of 1 is more than an out-of-stock item has.
                        if (quantity[0] > item.getQuantity()) {
                            Toast.makeText(view.getContext(), "Not enough left to be added", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                        // While the fragment reports that it is loading, no request is sent. The
                        // dialog is already dismissed at this point, so the chosen quantity is
                        // lost.
                        if (fragment.isLoading) {
                            Toast.makeText(fragment.activityHome, "Give us a quick minute to finish updating the stocks for you then try again...", Toast.LENGTH_SHORT).show();
                        } else {
                            // The stock item id comes from getItemId using the position captured
                            // when this card was bound, and it is cast to int for the API call.
                            addToCart(userId, (int) getItemId(position), quantity[0]);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Returns the stock item's id as the RecyclerView item id.
        return stockItems.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return stockItems.size();
    }

    /**
     * Replaces every entry whose id matches, not just the first one. It does not notify the
     * adapter, so the change appears only after a notify call or a rebind.
     */
    public void updateStockItem(@NonNull StockItem item) {
        for (int i = 0; i < stockItems.size(); i++) {
            if (stockItems.get(i).getId() == item.getId()) {
                stockItems.set(i, item);
            }
        }
    }

    /**
     * Swaps in the new list without notifying the adapter. The caller has to trigger a refresh.
     */
    public void setStockItems(@NonNull ArrayList<StockItem> stockItems) {
        this.stockItems = stockItems;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made to it affect what is bound.
     */
    public ArrayList<StockItem> getStockItems() {
        return stockItems;
    }

    /**
     * The progress dialog opens first and is dismissed on every path: when there is no internet,
     * and when the API answers with either a success or a failure.
     */
    private void addToCart(final int userId, final int stockItemId, final int quantity) {
        final ProgressDialog progressDialog = new ProgressDialog(fragment.activityHome);
        progressDialog.setMessage("Connecting...");
        progressDialog.show();

        // check if there is internet available
        new InternetCheck(fragment.activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isAvailable) {
                if (isAvailable) {
                    progressDialog.setMessage("Adding...");

                    // request the API
                    Api api = new Api(fragment.getActivity(), new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean res, @NonNull JSONObject json) {
                            progressDialog.dismiss();
                            if (res) {
                                try {
                                    // Only a response that contains "success" changes the cart
                                    // count. In every case where res is true, the server's
                                    // "message" is then shown.
                                    if (json.has("success")) {
                                        // The cart count is stored as a string and parsed before
                                        // it is increased. For example, a stored "3" plus a
                                        // quantity of 2 is saved as "5".
                                        int cartCount = Integer.parseInt(prefs.getString("cart_count", "0"));
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("cart_count", String.valueOf(cartCount + quantity));
                                        editor.apply();
                                        // also update the cart notification
                                        if (fragment instanceof FragmentHome) {
                                            // Asks the home activity to refresh the cart
                                            // notification after the stored count changes.
                                            fragment.activityHome.getCartItemsCount();
                                        }
                                    }
                                    Toast.makeText(fragment.activityHome, json.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    // If "message" is missing, the cart count may already have
                                    // been increased, and no toast is shown.
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(fragment.activityHome, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.addToCart(userId, stockItemId, quantity);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(fragment.activityHome, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Looks up each card's child views once per inflated cell, so binding does not search the view
     * tree again.
     */
    static class GridViewHolder extends RecyclerView.ViewHolder {

        final CardView container;
        final ImageView itemImage;
        final TextView itemName;
        final TextView itemPrice;
        final TextView itemPPrice;
        final TextView outOfStock;
        final TextView promo;
        final ImageView newBadge;

        GridViewHolder(@NonNull View v) {
            super(v);
            this.container = v.findViewById(R.id.item);
            this.itemImage = v.findViewById(R.id.itemImage);
            this.itemName = v.findViewById(R.id.itemName);
            this.itemPrice = v.findViewById(R.id.itemPrice);
            this.itemPPrice = v.findViewById(R.id.itemPPrice);
            this.outOfStock = v.findViewById(R.id.outOfStock);
            this.promo = v.findViewById(R.id.promo);
            this.newBadge = v.findViewById(R.id.newBadge);
        }

    }

}
