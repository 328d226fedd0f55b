/*
 * Shows the signed-in user's orders in a paged RecyclerView and keeps a local database copy in
 * step with the server. onCreate reads the cached orders, onCreateView shows them, and onResume
 * then either re-requests as many orders as are cached and reconciles them, or fetches the first
 * page. Scrolling near the end appends later pages. Pull-to-refresh and each status change
 * reported by the receiver, which is registered between onResume and onPause, fetch the first page
 * again. The orders list is shared state: fetch callbacks append to it, replace it, or add and
 * remove null rows at its end, and each change is passed on to the adapter.
 */
package com.lanlano.liquifyzm;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlano.liquifyzm.adapters.OrdersItemsRvAdapter;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.DiscountCode;
import com.lanlano.liquifyzm.models.Item;
import com.lanlano.liquifyzm.models.Order;
import com.lanlano.liquifyzm.models.OrderCharge;
import com.lanlano.liquifyzm.models.Rider;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.receivers.OrderStatusChangedReceiver;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrders extends Fragment implements OrderStatusChangedReceiver.OrderStatusChangedListener {

    /**
     * How close the last visible row may come to the end of the list, in rows, before the next
     * page is requested.
     */
    private final int visibleThreshold = 2;
    private ActivityHome activityHome;
    private SwipeRefreshLayout srl;
    private LinearLayout progressView, emptyView;
    private RecyclerView rv;
    private User user;
    public LiquifyDatabase db;
    /**
     * The held orders. The list may end in a null row, added by showLoading or showEnd.
     */
    private ArrayList<Order> orders;
    private OrdersItemsRvAdapter adapter;
    private OrderStatusChangedReceiver orderStatusChangedReceiver;
    private LinearLayoutManager layoutManager;
    /**
     * True from the start of a page request until its callback clears it, so the scroll listener
     * starts one page request at a time.
     */
    private boolean isLoading;
    /**
     * Set once the server's total count is reached. It blocks further page requests until a
     * refresh resets it.
     */
    private boolean hasListReachedEnd = false;
    /**
     * The last page requested. It is raised before each paged fetch and lowered again when that
     * fetch fails.
     */
    private int page = 1;

    /**
     * Orders per server page. It decides when paging starts and turns a cached count into a page
     * number.
     */
    private static final int SET_LIMIT = 12;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is assumed to be ActivityHome; with any other activity the cast throws
        // ClassCastException.
        activityHome = (ActivityHome) getActivity();
        ActionBar actionbar = activityHome.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle("Your Orders");
        }

        db = new LiquifyDatabase(activityHome);
        user = db.getCurrentUser();

        // onCreate carries on after the forced sign-out, which is why onResume checks user before
        // it fetches.
        if (user == null) {
            Liquify.forceSignOut(getActivity());
        }

        // The cached orders fill the list that onCreateView shows before any fetch returns; a
        // ParseException here is only printed.
        try {
            orders = db.getOrders();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        srl = view.findViewById(R.id.srl);
        progressView = view.findViewById(R.id.progressView);
        rv = view.findViewById(R.id.rv);
        emptyView = view.findViewById(R.id.emptyView);

        layoutManager = new LinearLayoutManager(activityHome);
        rv.setLayoutManager(layoutManager);

        // Clears the cache and the held list and resets paging. fetchOrders(true) then takes
        // processData's empty-list branch, which builds a new adapter from the first page. The
        // spinner is stopped at once because the progress view shows the loading instead.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                db.clearOrdersTableSilent();
                orders.clear();
                page = 1;
                hasListReachedEnd = false;
                srl.setRefreshing(false);
                fetchOrders(true);
            }
        });

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging starts once a full page (SET_LIMIT) of orders is held.
                if (orders.size() >= SET_LIMIT) {
                    // Example: with 12 rows and the last visible row at position 10, 12 <= 10 + 2,
                    // so the next page is requested. At position 9 the check fails.
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    if (!hasListReachedEnd && !isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        page++;
                        Log.e("Page", String.valueOf(page));
                        fetchOrders(page);
                        // Further scroll events are ignored until the fetch callback clears this
                        // flag.
                        isLoading = true;
                    }
                }
            }
        });

        // Shows the cached orders at once, or the empty view if none are cached.
        displayInformation(orders);

        return view;
    }

    @Override
    public void onResume() {
        // A new receiver is registered on each resume and released in onPause, so the two calls
        // must stay paired.
        orderStatusChangedReceiver = new OrderStatusChangedReceiver(this);
        Liquify.registerOrderStatusChangedReceiver(activityHome, orderStatusChangedReceiver);

        if (orders.size() > 0) {
            // Derives the page from the cached count, counting a part page as a page. For example,
            // 25 cached orders give page 3. The limited fetch then re-requests as many orders as
            // are cached so they can be compared.
            page = (orders.size() + SET_LIMIT - 1) / SET_LIMIT;
            fetchOrdersLimited(orders.size());
        } else if (user != null) {
            // Without a user (onCreate signed out and left no orders) nothing is fetched.
            page = 1;
            // No progress view is shown; the list appears when processData builds it from the
            // first page.
            fetchOrders(false);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // The null check and the reset keep a second onPause from unregistering the same receiver
        // again.
        if (orderStatusChangedReceiver != null) {
            activityHome.unregisterReceiver(orderStatusChangedReceiver);
            orderStatusChangedReceiver = null;
        }

        super.onPause();
    }

    /**
     * Always requests page 1, whatever the current page, and passes its items to processData,
     * which either builds the list or reconciles it. With display true, the list is hidden behind
     * the progress view first. Refresh passes true; onResume and status changes pass false.
     */
    public void fetchOrders(boolean display) {
        Log.e("Fetching Orders", "Orders");

        if (display) {
            rv.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        new InternetCheck(activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isReachable) {
                if (isReachable) {
                    new Api(activityHome, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject data) {
                            // The refresh spinner is stopped on success and on failure alike.
                            srl.setRefreshing(false);
                            if (success) {
                                try {
                                    JSONArray newData = data.getJSONArray("items");
                                    processData(newData);
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // On failure the empty view is shown even when orders are held,
                                // and the list's visibility is left as it was.
                                progressView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(activityHome, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).getOrders(user.getId(), 1);
                } else {
                    progressView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    Toast.makeText(activityHome, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Requests as many of the user's orders as are cached, as one array, and reconciles them
     * through processData. Failures only show a toast, so the cached list stays on screen.
     */
    private void fetchOrdersLimited(int limit) {
        Log.e("Fetching Orders", "Orders Limited");

        new InternetCheck(activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isReachable) {
                if (isReachable) {
                    new Api(activityHome, new Api.ApiJsonArrayResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONArray data) {
                            if (success) {
                                try {
                                    processData(data);
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(activityHome, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).getOrdersLimited(user.getId(), limit);
                } else {
                    Toast.makeText(activityHome, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Loads one more page and appends it to the current list. The loading placeholder is removed
     * first so that orders.size() counts only orders when the end is computed. When the page can't
     * be had, paging steps back so that the next scroll asks for it again.
     */
    private void fetchOrders(int pageNumber) {
        Log.e("Fetching Orders", "Orders Paged");

        showLoading();

        new InternetCheck(activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isReachable) {
                if (isReachable) {
                    new Api(activityHome, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject data) {
                            hideLoading();
                            if (success) {
                                try {
                                    JSONArray newData = data.getJSONArray("items");
                                    // no_of_items is the server's total count of orders for the
                                    // user. It is used to tell whether this was the last page.
                                    int count = data.getInt("no_of_items");

                                    // Example: 12 held plus 5 new with a total of 17 gives a size
                                    // of 17, which matches the count, so the end is reached. With
                                    // a total of 30 the size stays 17 and paging goes on. Items
                                    // later skipped as duplicates still count toward the size.
                                    int size = orders.size() + newData.length();
                                    if (count <= size) {
                                        size = count;
                                    }

                                    for (int i = 0; i < newData.length(); i++) {
                                        JSONObject object = newData.getJSONObject(i);
                                        Order order = parseOrder(object);
                                        // A newer order shifts the pages by one, so a page can
                                        // repeat an order already shown.
                                        if (isReceivedOrderInCurrentList(order)) {
                                            continue;
                                        }
                                        orders.add(order);

                                        // An order is cached only if its id is missing from the
                                        // database, so a newer copy of a stored order is not
                                        // written here.
                                        if (!db.doesOrderExist(order.getId())) {
                                            db.addOrder(order);
                                        }
                                    }

                                    Log.e("List Size", String.valueOf(orders.size()));

                                    hasListReachedEnd = (count == size);
                                    isLoading = false;
                                    // The adapter receives the end flag and the updated list
                                    // together.
                                    adapter.refreshAdapter(hasListReachedEnd, orders);

                                    if (hasListReachedEnd) {
                                        showEnd();
                                    }
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                page--;
                                isLoading = false;
                                Toast.makeText(activityHome, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).getOrders(user.getId(), pageNumber);
                } else {
                    hideLoading();
                    // There is no API callback on this path, so the placeholder is removed here.
                    page--;
                    isLoading = false;
                    Toast.makeText(activityHome, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Turns a fetched array into orders and caches any whose id the database lacks, then shows
     * them or reconciles them. An empty array shows the empty view without a toast; a null array
     * shows it with one.
     */
    private void processData(JSONArray data) throws JSONException, ParseException {
        if (data != null) {
            if (data.length() > 0) {
                ArrayList<Order> fetchedOrders = new ArrayList<>();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    Order order = parseOrder(object);
                    fetchedOrders.add(order);

                    if (!db.doesOrderExist(order.getId())) {
                        db.addOrder(order);
                    }
                }

                // With nothing shown yet, the batch becomes the held list and a new adapter is
                // built from it; otherwise the batch is reconciled against the current list.
                if (orders.size() == 0) {
                    orders = fetchedOrders;
                    displayInformation(fetchedOrders);
                } else {
                    checkForUpdates(fetchedOrders);
                }
            } else {
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            progressView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(activityHome, "Empty response from server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an Order from one server object. Fields read with getX are required and throw
     * JSONException when absent. The delivery start and completion fields, the rider, the extra
     * charges and the discount are read only when present; otherwise their setters are not called.
     * Dates are parsed with Liquify.DATE_FORMAT and throw ParseException when they don't match it.
     */
    private Order parseOrder(JSONObject object) throws JSONException, ParseException {
        Order order = new Order();
        order.setId(object.getInt("id"));
        order.setOrderNumber(object.getString("order_number"));
        order.setUserId(object.getInt("user_id"));

        JSONArray itemsJson = object.getJSONArray("order_items");
        ArrayList<Item> items = new ArrayList<>();

        // Each line item carries both the quantity ordered and the quantity available.
        for (int j = 0; j < itemsJson.length(); j++) {
            JSONObject item = itemsJson.getJSONObject(j);
            Item orderItem = new Item();
            orderItem.setId(item.getInt("id"));
            orderItem.setName(item.getString("name"));
            orderItem.setType(item.getString("type"));
            orderItem.setPrice(item.getDouble("price"));
            orderItem.setQuantityAvailable(item.getInt("quantity_available"));
            orderItem.setQuantityOrdered(item.getInt("quantity_ordered"));
            orderItem.setImageId(item.getString("image_id"));

            items.add(orderItem);
        }

        order.setItems(items);
        order.setDeliveryAddress(object.getString("delivery_address"));
        order.setDeliveryAddressCoords(object.getString("delivery_address_coords"));
        order.setDeliveryFee(object.getDouble("delivery_fee"));
        order.setDeliveryNote(object.getString("delivery_note"));
        order.setPaymentMethod(object.getString("payment_method"));
        order.setOrderStatus(object.getString("order_status"));
        order.setOrderDate(Liquify.DATE_FORMAT.parse(object.getString("date_added")));

        if (object.has("delivery_start_location")) {
            order.setDeliveryStartLocation(object.getString("delivery_start_location"));
        }

        if (object.has("delivery_start_datetime")) {
            order.setDeliveryStartDate(Liquify.DATE_FORMAT.parse(object.getString("delivery_start_datetime")));
        }

        if (object.has("delivery_complete_datetime")) {
            order.setDeliveryCompleteDate(Liquify.DATE_FORMAT.parse(object.getString("delivery_complete_datetime")));
        }

        if (object.has("rider_details")) {
            JSONObject riderJson = object.getJSONObject("rider_details");
            Rider rider = new Rider();
            rider.setId(riderJson.getInt("id"));
            rider.setFirstName(riderJson.getString("first_name"));
            rider.setLastName(riderJson.getString("last_name"));
            rider.setMobileNumber(riderJson.getString("mobile_number"));
            rider.setEmail(riderJson.getString("email"));

            order.setRider(rider);
        }

        if (object.has("extra_charges")) {
            JSONArray chargesJson = object.getJSONArray("extra_charges");
            ArrayList<OrderCharge> charges = new ArrayList<>();

            for (int j = 0; j < chargesJson.length(); j++) {
                JSONObject charge = chargesJson.getJSONObject(j);
                OrderCharge orderCharge = new OrderCharge();
                orderCharge.setName(charge.getString("name"));
                orderCharge.setAmount(charge.getDouble("amount"));

                charges.add(orderCharge);
            }

            order.setExtraCharges(charges);
        }

        if (object.has("discount_details")) {
            JSONObject discountJson = object.getJSONObject("discount_details");
            DiscountCode discount = new DiscountCode();
            discount.setId(discountJson.getInt("id"));
            discount.setCodeType(discountJson.getInt("code_type"));
            discount.setDiscountType(discountJson.getInt("discount_type"));
            discount.setCode(discountJson.getString("code"));
            discount.setName(discountJson.getString("name"));
            discount.setValue(discountJson.getDouble("value"));

            order.setDiscountCode(discount);
        }

        return order;
    }

    /**
     * Each call builds a new adapter and sets it on the list. With no orders the list is hidden
     * and the empty view is shown instead.
     */
    private void displayInformation(ArrayList<Order> orders) {
        if (orders.size() != 0) {
            adapter = new OrdersItemsRvAdapter(orders, activityHome, FragmentOrders.this);

            rv.setAdapter(adapter);
            rv.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            rv.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the shown list with a fetched batch. New ids are inserted, changed ones are
     * updated after an equals check against the stored copy, and any held order whose id is absent
     * from the batch is deleted if it is newer than the batch's oldest order. The batch holds the
     * newest orders only, so an order as old as that one or older may lie beyond it and is kept.
     */
    private void checkForUpdates(ArrayList<Order> fetchedOrders) throws ParseException {
        boolean requireUpdates = false;
        // Taken from the batch's last element; processData calls this only with a non-empty batch.
        // Example: the batch has ids 9, 8 and 7, with 7 oldest. Held order 10, dated after 7 and
        // absent from the batch, is deleted. Held order 5, dated before 7, is kept.
        Date oldestFetched = fetchedOrders.get(fetchedOrders.size() - 1).getOrderDate();

        for (Order fetchedOrder : fetchedOrders) {
            if (fetchedOrder != null) {
                if (!isReceivedOrderInCurrentList(fetchedOrder)) {
                    // processData has stored it already. The adapter list is reloaded from the
                    // database, so it follows database order rather than batch order.
                    adapter.setOrders(db.getOrders());
                    requireUpdates = true;
                } else {
                    // The stored copy is compared with Order.equals, so only orders whose content
                    // differs are written and redrawn.
                    Order order = db.getOrder(fetchedOrder.getId());
                    if (!order.equals(fetchedOrder)) {
                        db.updateOrder(fetchedOrder);
                        adapter.updateOrder(fetchedOrder);
                        requireUpdates = true;
                    }
                }
            } else {
                Log.e("Order", "isNull");
            }
        }

        // Null placeholder and end rows are skipped.
        for (Order order : orders) {
            if (order == null) {
                continue;
            }
            boolean isValid = false;

            // The loop does not stop at a match; a single match is enough to keep the order.
            for (int j = 0; j < fetchedOrders.size(); j++) {
                Order fetchedOrder = fetchedOrders.get(j);
                if (order.getId() == fetchedOrder.getId()) {
                    isValid = true;
                }
            }

            if (!isValid && order.getOrderDate().after(oldestFetched)) {
                db.deleteOrder(order.getId());
                adapter.setOrders(db.getOrders());
                requireUpdates = true;
            }
        }

        Log.e("Orders Require Update", String.valueOf(requireUpdates));

        if (requireUpdates) {
            // The field is pointed at the adapter's list, so later id scans and placeholder rows
            // act on what the adapter returns.
            orders = adapter.getOrders();
            adapter.notifyDataSetChanged();
        }

        // The list is made visible whether or not anything changed. This clears any progress or
        // empty view left by an earlier fetch.
        rv.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Matches by id only, with a linear scan that skips null rows; content changes are not
     * considered.
     */
    private boolean isReceivedOrderInCurrentList(Order order) {
        for (int i = 0; i < orders.size(); i++) {
            Order orderInList = orders.get(i);
            if (orderInList != null && order.getId() == orderInList.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks the end of the list with a trailing null row. It is never removed here, so the list
     * may end in null after the last page; the refresh paths skip it.
     */
    private void showEnd() {
        orders.add(null);
        adapter.notifyItemInserted((orders.size() - 1));
    }

    /**
     * Adds a null row at the end as the loading placeholder. hideLoading expects it to still be
     * the last element.
     */
    private void showLoading() {
        orders.add(null);
        adapter.notifyItemInserted((orders.size() - 1));
    }

    /**
     * Removes whatever row is last, so it must follow showLoading with nothing appended in
     * between. After the removal, orders.size() equals the removed row's old index, which is the
     * position notifyItemRemoved needs.
     */
    private void hideLoading() {
        orders.remove(orders.size() - 1);
        adapter.notifyItemRemoved(orders.size());
    }

    @Override
    public void onOrderStatusChanged(String status) {
        fetchOrders(false);
    }
}
