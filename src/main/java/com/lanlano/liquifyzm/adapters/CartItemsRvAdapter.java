/*
 * Shows the shopping cart as a list of rows, one per CartItem in the list handed in, with a
 * picture, price, stock level and quantity controls. Deleting a row or changing its quantity
 * follows one chain: a progress dialog opens, InternetCheck runs, an Api call is made, and only a
 * valid server reply changes the local list. After a successful change every row is redrawn and
 * the whole list goes to the CartItemsChangedListener. Pictures come from the shared ImageLoader
 * singleton, which the first adapter built before it is initialised sets up.
 */
package com.lanlano.liquifyzm.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.api.ServerConstants;
import com.lanlano.liquifyzm.models.CartItem;
import com.lanlano.liquifyzm.tasks.InternetCheck;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CartItemsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context c;
    /**
     * The caller's list itself, not a copy; removals and quantity changes are made on it in place,
     * and getItemId reads ids from it.
     */
    private final ArrayList<CartItem> items;
    /**
     * Receives the adapter's own list after each server-confirmed removal or quantity change.
     */
    private final CartItemsChangedListener cartItemsChangedListener;
    /**
     * Built once per adapter and reused for every row; memory and disk caching let a row rebound
     * after scrolling reuse a bitmap it already fetched.
     */
    private final DisplayImageOptions options;

    public CartItemsRvAdapter(ArrayList<CartItem> items, Context cartActivity, CartItemsChangedListener cartItemsChangedListener){
        this.items = items;
        this.c = cartActivity;
        this.cartItemsChangedListener = cartItemsChangedListener;

        // Initialize image options
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Initialize image loader
        if (!ImageLoader.getInstance().isInited()) {
            // Guarded by isInited so a second adapter does not configure the process-wide loader
            // again.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(cartActivity));
        }
        // Turns off the image library's logging for the whole process, not only for this adapter.
        L.writeLogs(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // load view
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.activity_cart_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        final ViewHolder viewHolder = (ViewHolder) holder;

        // Get item
        final CartItem item = items.get(position);

        // set item image
        final String resUrl = ServerConstants.BASE_URL + "res/images/stock/" + item.getItemImageId() + ".jpg";
        // The bitmap arrives through the listener rather than being bound directly. On failure or
        // cancel, nothing is written to the image view. A recycled row shows nothing until this
        // item's picture arrives, and never a picture of an item it showed before.
        viewHolder.itemImage.setImageDrawable(null);
        // The URL tag is what onLoadingComplete compares against, so a late bitmap for a row's
        // previous item is dropped.
        viewHolder.itemImage.setTag(resUrl);
        ImageLoader.getInstance().loadImage(resUrl, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Writes into the holder captured at bind time, while it still shows this item.
                if (resUrl.equals(viewHolder.itemImage.getTag())) {
                    viewHolder.itemImage.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        });

        // set data
        viewHolder.itemName.setText(item.getItemName());
        // Formats to two decimals and then strips ".00", so 25.0 shows as "K25" while 12.5 stays
        // "K12.50".
        viewHolder.itemPrice.setText(String.format("K%.2f", item.getItemPrice()).replaceAll("\\.00", ""));
        // Stock bands: 10 or more shows the green in-stock text; 6 to 9 shows an orange count,
        // e.g. 7 gives "7 Left"; 5 or fewer, including 0, shows a red count.
        if (item.getTotalItemQuantity() < 10){
            if (item.getTotalItemQuantity() <= 5){
                viewHolder.itemAvailability.setTextColor(c.getResources().getColor(R.color.red));
            } else {
                viewHolder.itemAvailability.setTextColor(c.getResources().getColor(R.color.orange));
            }
            viewHolder.itemAvailability.setText(String.format("%d Left", item.getTotalItemQuantity()));
        } else {
            viewHolder.itemAvailability.setTextColor(c.getResources().getColor(R.color.green));
            viewHolder.itemAvailability.setText(c.getResources().getString(R.string.in_stock));
        }
        // Shows the quantity held locally, which only changes after the server accepts an update.
        viewHolder.quantity.setText(String.valueOf(item.getQuantity()));

        // Set handlers
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setMessage("Are you sure you want to remove this item from your cart? This operation is irreversible.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The position is the one captured when the row was bound;
                                // getItemId turns it into the cart entry id, narrowed to int for
                                // the Api.
                                removeFromCart((int) getItemId(position));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        viewHolder.decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quantity never drops below 1 here: at 1 the tap does nothing, and the delete
                // button is the way to remove the entry.
                if (item.getQuantity() > 1) {
                    changeCartItemQuantity((int) getItemId(position), item.getQuantity() - 1);
                }
            }
        });
        viewHolder.increaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound is the item's total stock, e.g. quantity 4 with 4 in stock shows
                // the toast and sends nothing.
                if (item.getQuantity()+1 <= item.getTotalItemQuantity()){
                    changeCartItemQuantity((int) getItemId(position), item.getQuantity() + 1);
                } else {
                    Toast.makeText(v.getContext(), "Can't increase quantity. Not enough left", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public long getItemId(int position){
        // Returns the cart entry id, which the click handlers pass to the server calls.
        return items.get(position).getId();
    }

    public CartItem getItemByPosition(int position){
        return items.get(position);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * Linear search by id; returns null when no entry carries that id.
     */
    private CartItem getItemById(long itemId){
        for (int i=0; i<items.size(); i++){
            if (items.get(i).getId() == itemId){
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Same chain as the other server calls, but only shows the server's message; the local list is
     * left unchanged. The dialog text switches to "Adding..." once connectivity is confirmed.
     */
    private void addToCart(final int userId, final int itemId, final int quantity){

        // Progress dialog
        final ProgressDialog pd = new ProgressDialog(c);
        pd.setMessage("Connecting...");
        // The dialog is dismissed on each outcome: no connection, an invalid reply, or a valid
        // one, where it closes before the JSON is read.
        pd.show();

        // Check that device has internet connection
        InternetCheck internetCheck = new InternetCheck(this.c, new InternetCheck.InternetCheckResponse() {

            @Override
            public void OnInternetCheckComplete(boolean result) {
                if (result){
                    pd.setMessage("Adding...");
                    Api api = new Api(c, new Api.ApiJsonResponse() {

                        @Override
                        public void OnReceivedResponse(boolean isResponseValid, JSONObject jsonObject) {

                            pd.dismiss();
                            if (isResponseValid){
                                try {
                                    Toast.makeText(c, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(c, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // The reply arrives through the OnReceivedResponse callback registered above,
                    // not as a return value.
                    api.addToCart(userId, itemId, quantity);
                } else {
                    pd.dismiss();
                    Toast.makeText(c, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts the connectivity check; everything after it runs from OnInternetCheckComplete.
        internetCheck.execute();
    }

    private void removeFromCart(final int id){

        // Progress dialog
        final ProgressDialog pd = new ProgressDialog(c);
        pd.setMessage("Removing...");
        pd.show();

        // Check that device has internet connection
        InternetCheck internetCheck = new InternetCheck(this.c, new InternetCheck.InternetCheckResponse() {

            @Override
            public void OnInternetCheckComplete(boolean result) {
                if (result){
                    Api api = new Api(c, new Api.ApiJsonResponse() {

                        @Override
                        public void OnReceivedResponse(boolean isResponseValid, JSONObject jsonObject) {

                            pd.dismiss();
                            if (isResponseValid){
                                try {
                                    // The entry is removed and listeners told before "message" is
                                    // read, so a reply without that key still leaves the removal
                                    // in place and only skips the toast.
                                    items.remove(getItemById(id));
                                    notifyDataSetChanged();
                                    cartItemsChangedListener.OnCartItemChanged(items);
                                    Toast.makeText(c, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(c, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.removeFromCart(id);
                } else {
                    pd.dismiss();
                    Toast.makeText(c, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        internetCheck.execute();
    }

    private void changeCartItemQuantity(final int id, final int newQuantity){

        // Progress dialog
        final ProgressDialog pd = new ProgressDialog(c);
        pd.setMessage("Please wait...");
        pd.show();

        // Check that device has internet connection
        final InternetCheck internetCheck = new InternetCheck(this.c, new InternetCheck.InternetCheckResponse() {

            @Override
            public void OnInternetCheckComplete(boolean result) {
                if (result){
                    Api api = new Api(c, new Api.ApiJsonResponse() {

                        @Override
                        public void OnReceivedResponse(boolean isResponseValid, JSONObject jsonObject) {

                            pd.dismiss();
                            if (isResponseValid){
                                try {
                                    // Quantity changes only when the reply has a "success" key; a
                                    // reply with "error" keeps the old quantity and shows the
                                    // server's message, and one with both keys does both.
                                    if (jsonObject.has("success")){
                                        // The adapter's copy of the item is changed, so the redraw
                                        // and the listener both see the new quantity.
                                        getItemById(id).setQuantity(newQuantity);
                                        notifyDataSetChanged();
                                        cartItemsChangedListener.OnCartItemChanged(items);
                                    }
                                    if (jsonObject.has("error")){
                                        Toast.makeText(c, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(c, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    api.updateCartItemQuantity(id, newQuantity);
                } else {
                    pd.dismiss();
                    Toast.makeText(c, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        internetCheck.execute();
    }

    /**
     * Static, so a holder keeps no reference to the adapter; it only caches the row's views found
     * by id.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final CardView container;
        final ImageView itemImage;
        final TextView itemName;
        final TextView itemPrice;
        final TextView itemAvailability;
        final TextView delete;
        final ImageView decreaseQuantity;
        final TextView quantity;
        final ImageView increaseQuantity;

        ViewHolder(View view){
            super(view);
            container = view.findViewById(R.id.item);
            itemImage = view.findViewById(R.id.itemImage);
            itemName = view.findViewById(R.id.itemName);
            itemPrice = view.findViewById(R.id.itemPrice);
            itemAvailability = view.findViewById(R.id.itemAvailability);
            delete = view.findViewById(R.id.delete);
            decreaseQuantity = view.findViewById(R.id.decreaseQuantity);
            quantity = view.findViewById(R.id.quantity);
            increaseQuantity = view.findViewById(R.id.increaseQuantity);
        }
    }

    public interface CartItemsChangedListener{
        /**
         * Called with the adapter's live list, so the receiver sees later changes made to it too.
         */
        void OnCartItemChanged(ArrayList<CartItem> newItemList);
    }
}
