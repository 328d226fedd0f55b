/*
 * Keeps the app's local copy of stock items, orders and one user profile in a SQLite file, and
 * maps rows to and from the model objects. Every method works through the single writable handle
 * opened in the constructor. Several clear and reset methods close that handle, after which this
 * instance can no longer run queries. Stock and user fields are stored column by column. An
 * order's items, rider and extra charges are stored as Gson JSON text and rebuilt with TypeToken
 * types on read. A user's saved delivery locations live in one text column in a
 * '{id|type|name|locationName|lat,lng}' format joined by '++', which the static encode and decode
 * helpers write and read.
 */
package com.lanlano.liquifyzm.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlano.liquifyzm.models.DeliveryLocation;
import com.lanlano.liquifyzm.models.DiscountCode;
import com.lanlano.liquifyzm.models.Item;
import com.lanlano.liquifyzm.models.Order;
import com.lanlano.liquifyzm.models.OrderCharge;
import com.lanlano.liquifyzm.models.Rider;
import com.lanlano.liquifyzm.models.StockItem;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.utils.Liquify;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;

public class LiquifyDatabase extends SQLiteOpenHelper {
    private final Context context;
    /**
     * Opened once in the constructor and shared by every method. Once any method closes it, this
     * instance cannot run further queries, because nothing here reopens it.
     */
    private final SQLiteDatabase mDb;
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade drops
     * and recreates all three tables, so any locally stored stock, orders and user row are lost.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "liquify_db";
    private static final String TABLE_STOCK = "stock";
    private static final String TABLE_ORDERS = "orders";
    private static final String TABLE_USER = "user";

    // Common column names
    private static final String KEY_ID = "id";

    // Stock items table columns names
    private static final String KEY_STOCK_NAME = "name";
    private static final String KEY_STOCK_TYPE = "type";
    private static final String KEY_STOCK_PPRICE = "p_price";
    private static final String KEY_STOCK_PRICE = "price";
    private static final String KEY_STOCK_QUANTITY = "quantity";
    private static final String KEY_STOCK_IMAGE_ID = "image_id";
    private static final String KEY_STOCK_DATE_ADDED = "date_added";

    // Orders table columns names
    private static final String KEY_ORDER_NUMBER = "order_number";
    private static final String KEY_ORDER_ITEMS = "order_items";
    private static final String KEY_ORDER_DELIVERY_ADDRESS = "delivery_address";
    private static final String KEY_ORDER_DELIVERY_ADDRESS_COORDS = "delivery_address_coords";
    private static final String KEY_ORDER_DELIVERY_FEE = "delivery_fee";
    private static final String KEY_ORDER_DELIVERY_NOTE = "delivery_note";
    private static final String KEY_ORDER_PAYMENT_METHOD = "payment_method";
    /**
     * Same column name as the stock table's date_added; the tables are separate, so the names do
     * not clash. Both columns hold text produced by Liquify.DATE_FORMAT.
     */
    private static final String KEY_ORDER_DATE_ADDED = "date_added";
    private static final String KEY_ORDER_STATUS = "order_status";
    private static final String KEY_ORDER_DELIVERY_START_LOCATION = "delivery_start_location";
    private static final String KEY_ORDER_DELIVERY_START_DATETIME = "delivery_start_datetime";
    private static final String KEY_ORDER_DELIVERY_COMPLETE_DATETIME = "delivery_complete_datetime";
    private static final String KEY_ORDER_DISCOUNT_DETAILS = "discount_details";
    private static final String KEY_ORDER_RIDER_DETAILS = "rider_details";
    private static final String KEY_ORDER_EXTRA_CHARGES = "extra_charges";

    // User table column names
    private static final String KEY_FIRST_NAME = "firstname";
    private static final String KEY_LAST_NAME = "lastname";
    private static final String KEY_DOB = "dob";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MOBILE_NUMBER = "mobile_number";
    /**
     * The user table reuses the orders table's column names for the address and its coordinates.
     * The coordinates are text of the form 'lat,lng', which getDeliveryLocation splits on the
     * comma.
     */
    private static final String KEY_DELIVERY_ADDRESS = "delivery_address";
    private static final String KEY_DELIVERY_ADDRESS_COORDS = "delivery_address_coords";
    /**
     * Holds all saved delivery locations as one encoded string; see encodeDeliveryLocations and
     * decodeSavedLocations for the record format.
     */
    private static final String KEY_SAVED_LOCATIONS = "saved_locations";
    /**
     * Stored as an integer; the readers treat exactly 1 as activated and any other value as not
     * activated.
     */
    private static final String KEY_ACCOUNT_ACTIVATED = "account_activated";
    private static final String KEY_DATE_JOINED = "date_joined";
    private static final String KEY_REFERRAL_CODE = "referral_code";

    /**
     * Calling getWritableDatabase here creates the file, or runs onCreate or onUpgrade, at
     * construction time rather than on the first query.
     */
    public LiquifyDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        mDb = this.getWritableDatabase();
    }

    /**
     * onCreate runs only when the database file does not yet exist. A change to these statements
     * therefore reaches existing installs only through a DATABASE_VERSION bump.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // None of the three tables declares a primary key or unique constraint on id, so inserting
        // an existing id adds a second row. The by-id readers take the first matching row, while
        // the by-id deletes and updates touch every match.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_STOCK + "(" +
                KEY_ID + " INTEGER," +
                KEY_STOCK_NAME + " TEXT," +
                KEY_STOCK_TYPE + " TEXT," +
                KEY_STOCK_PPRICE + " REAL," +
                KEY_STOCK_PRICE + " REAL," +
                KEY_STOCK_QUANTITY + " INTEGER," +
                KEY_STOCK_IMAGE_ID + " TEXT," +
                KEY_STOCK_DATE_ADDED + " TEXT" + ")"
        );

        // The item list, rider, extra charges and discount details are TEXT because they hold
        // serialized text. The delivery start and complete columns stay NULL until an order
        // carries those values.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_ORDERS + "(" +
                KEY_ID + " INTEGER," +
                KEY_ORDER_NUMBER + " TEXT," +
                KEY_ORDER_ITEMS + " TEXT," +
                KEY_ORDER_DELIVERY_ADDRESS + " TEXT," +
                KEY_ORDER_DELIVERY_ADDRESS_COORDS + " TEXT," +
                KEY_ORDER_DELIVERY_FEE + " REAL," +
                KEY_ORDER_DELIVERY_NOTE + " TEXT," +
                KEY_ORDER_PAYMENT_METHOD + " TEXT," +
                KEY_ORDER_EXTRA_CHARGES + " TEXT," +
                KEY_ORDER_DATE_ADDED + " TEXT," +
                KEY_ORDER_STATUS + " TEXT," +
                KEY_ORDER_DELIVERY_START_LOCATION + " TEXT," +
                KEY_ORDER_DELIVERY_START_DATETIME + " TEXT," +
                KEY_ORDER_DELIVERY_COMPLETE_DATETIME + " TEXT," +
                KEY_ORDER_DISCOUNT_DETAILS + " TEXT," +
                KEY_ORDER_RIDER_DETAILS + " TEXT" + ")"
        );

        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_USER + "(" +
                KEY_ID + " INTEGER," +
                KEY_FIRST_NAME + " TEXT," +
                KEY_LAST_NAME + " TEXT," +
                KEY_DOB + " TEXT," +
                KEY_EMAIL + " TEXT," +
                KEY_MOBILE_NUMBER + " TEXT," +
                KEY_DELIVERY_ADDRESS + " TEXT," +
                KEY_DELIVERY_ADDRESS_COORDS + " TEXT," +
                KEY_SAVED_LOCATIONS + " TEXT," +
                KEY_ACCOUNT_ACTIVATED + " INTEGER," +
                KEY_DATE_JOINED + " TEXT," +
                KEY_REFERRAL_CODE + " TEXT" + ")"
        );
    }

    /**
     * Ignores both version numbers: an upgrade from any old version drops the tables and rebuilds
     * them empty rather than migrating rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_STOCK);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDERS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(sqLiteDatabase);
    }

    /**
     * Closes only the handle opened in the constructor. After this, every query method on this
     * instance fails, so a new instance is needed to keep using the database.
     */
    @Override
    public void close() {
        mDb.close();
    }

    /**
     * Returns all stock rows whose type equals the filter, in whatever order SQLite yields them;
     * no match gives an empty list. The filter is bound as a parameter. A null filter becomes the
     * text 'null' through String.valueOf, so it matches only rows whose type is literally that
     * text.
     */
    public ArrayList<StockItem> getStockItems(String categoryFilterType) throws ParseException {
        ArrayList<StockItem> stockItemsList = new ArrayList<StockItem>();

        Cursor stockCursor = mDb.query(TABLE_STOCK, null, KEY_STOCK_TYPE + " = ?", new String[]{String.valueOf(categoryFilterType)}, null, null, null);
        if (stockCursor != null) {
            // Positions the cursor before the first row so that the loop's moveToNext visits every
            // row, including the first.
            stockCursor.moveToPosition(-1);
            while (stockCursor.moveToNext()) {
                StockItem stockItem = new StockItem();
                stockItem.setId(stockCursor.getInt(stockCursor.getColumnIndex(KEY_ID)));
                stockItem.setName(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_NAME)));
                stockItem.setType(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_TYPE)));
                stockItem.setPPrice(stockCursor.getDouble(stockCursor.getColumnIndex(KEY_STOCK_PPRICE)));
                stockItem.setPrice(stockCursor.getDouble(stockCursor.getColumnIndex(KEY_STOCK_PRICE)));
                stockItem.setQuantity(stockCursor.getInt(stockCursor.getColumnIndex(KEY_STOCK_QUANTITY)));
                stockItem.setImageId(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_IMAGE_ID)));
                // A date_added value that DATE_FORMAT cannot parse throws ParseException out of
                // the method, so the caller gets no partial list.
                stockItem.setDateAdded(Liquify.DATE_FORMAT.parse(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_DATE_ADDED))));

                stockItemsList.add(stockItem);
            }
            stockCursor.close();
        }

        return stockItemsList;
    }

    /**
     * Same filter and row mapping as the one-argument overload, plus an ORDER BY chosen by
     * sortFlag. A value of 1 sorts by name descending, 2 by price ascending and 3 by price
     * descending. Any other value, such as 0 or 7, sorts by name ascending.
     */
    public ArrayList<StockItem> getStockItems(String categoryFilterType, int sortFlag) throws ParseException {
        ArrayList<StockItem> stockItemsList = new ArrayList<StockItem>();

        Cursor stockCursor;
        // Example: with sortFlag 2 and prices 12.5, 4.0 and 8.0, rows come back as 4.0, 8.0, 12.5.
        // Names compare as text under SQLite's default binary collation, so in the ascending case
        // 'Zebra' comes before 'apple'.
        if(sortFlag == 1) stockCursor = mDb.query(TABLE_STOCK, null, KEY_STOCK_TYPE + " = ?", new String[]{String.valueOf(categoryFilterType)}, null, null, KEY_STOCK_NAME + " DESC");
        else if(sortFlag == 2) stockCursor = mDb.query(TABLE_STOCK, null, KEY_STOCK_TYPE + " = ?", new String[]{String.valueOf(categoryFilterType)}, null, null, KEY_STOCK_PRICE + " ASC");
        else if(sortFlag == 3) stockCursor = mDb.query(TABLE_STOCK, null, KEY_STOCK_TYPE + " = ?", new String[]{String.valueOf(categoryFilterType)}, null, null, KEY_STOCK_PRICE + " DESC");
        else stockCursor = mDb.query(TABLE_STOCK, null, KEY_STOCK_TYPE + " = ?", new String[]{String.valueOf(categoryFilterType)}, null, null, KEY_STOCK_NAME + " ASC");

        if (stockCursor != null) {
            stockCursor.moveToPosition(-1);
            while (stockCursor.moveToNext()) {
                StockItem stockItem = new StockItem();
                stockItem.setId(stockCursor.getInt(stockCursor.getColumnIndex(KEY_ID)));
                stockItem.setName(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_NAME)));
                stockItem.setType(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_TYPE)));
                stockItem.setPrice(stockCursor.getDouble(stockCursor.getColumnIndex(KEY_STOCK_PRICE)));
                stockItem.setPPrice(stockCursor.getDouble(stockCursor.getColumnIndex(KEY_STOCK_PPRICE)));
                stockItem.setQuantity(stockCursor.getInt(stockCursor.getColumnIndex(KEY_STOCK_QUANTITY)));
                stockItem.setImageId(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_IMAGE_ID)));
                stockItem.setDateAdded(Liquify.DATE_FORMAT.parse(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_DATE_ADDED))));

                stockItemsList.add(stockItem);
            }
            stockCursor.close();
        }

        return stockItemsList;
    }

    /**
     * Call only for an id that exists (see doesStockItemExist), because the columns are read from
     * the first row without checking the row count. The int id is placed directly into the WHERE
     * text, so it needs no quoting.
     */
    public StockItem getStockItem(int id) throws ParseException {
        Cursor stockCursor = mDb.query(TABLE_STOCK, null, KEY_ID + " = " + id, null, null, null, null);
        if (stockCursor != null) stockCursor.moveToFirst();

        StockItem stockItem = new StockItem();
        stockItem.setId(stockCursor.getInt(stockCursor.getColumnIndex(KEY_ID)));
        stockItem.setName(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_NAME)));
        stockItem.setType(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_TYPE)));
        stockItem.setPrice(stockCursor.getDouble(stockCursor.getColumnIndex(KEY_STOCK_PRICE)));
        stockItem.setPPrice(stockCursor.getDouble(stockCursor.getColumnIndex(KEY_STOCK_PPRICE)));
        stockItem.setQuantity(stockCursor.getInt(stockCursor.getColumnIndex(KEY_STOCK_QUANTITY)));
        stockItem.setImageId(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_IMAGE_ID)));
        stockItem.setDateAdded(Liquify.DATE_FORMAT.parse(stockCursor.getString(stockCursor.getColumnIndex(KEY_STOCK_DATE_ADDED))));
        stockCursor.close();

        return stockItem;
    }

    /**
     * Counts matching rows. Any count above zero gives true, including duplicates left by repeated
     * inserts.
     */
    public boolean doesStockItemExist(int id) {
        Cursor stockCursor = mDb.query(TABLE_STOCK, null, KEY_ID + " = " + id, null, null, null, null);
        if (stockCursor != null) stockCursor.moveToFirst();

        boolean exists = stockCursor.getCount() > 0;
        stockCursor.close();

        return exists;
    }

    /**
     * Writes every field, including the caller's id, so the row keeps the StockItem's id rather
     * than one assigned by SQLite. SQLiteDatabase.insert returns -1 on failure, which becomes
     * false here. The date is formatted unconditionally, so getDateAdded must not be null.
     */
    public boolean addStockItem(StockItem item) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, item.getId());
        values.put(KEY_STOCK_NAME, item.getName());
        values.put(KEY_STOCK_TYPE, item.getType());
        values.put(KEY_STOCK_PPRICE, item.getPPrice());
        values.put(KEY_STOCK_PRICE, item.getPrice());
        values.put(KEY_STOCK_QUANTITY, item.getQuantity());
        values.put(KEY_STOCK_IMAGE_ID, item.getImageId());
        values.put(KEY_STOCK_DATE_ADDED, Liquify.DATE_FORMAT.format(item.getDateAdded()));

        long insertId = mDb.insert(TABLE_STOCK, null, values);

        return (insertId != -1);
    }

    /**
     * True when at least one row was removed; with duplicate ids, every matching row is removed.
     */
    public boolean deleteStockItem(int id) {
        int deleted = mDb.delete(TABLE_STOCK, KEY_ID + " = " + id, null);
        return deleted > 0;
    }

    /**
     * Removes every stock row of the given type, which is bound as a parameter. It returns false
     * when that type had no rows.
     */
    public boolean deleteStockItems(String type) {
        int deleted = mDb.delete(TABLE_STOCK, KEY_STOCK_TYPE + " = ?", new String[]{String.valueOf(type)});
        return deleted > 0;
    }

    /**
     * Rewrites every column except id for the rows matching item.getId(). It returns false when no
     * row has that id and does not insert a missing item.
     */
    public boolean updateStockItem(StockItem item) {
        ContentValues values = new ContentValues();
        values.put(KEY_STOCK_NAME, item.getName());
        values.put(KEY_STOCK_TYPE, item.getType());
        values.put(KEY_STOCK_PPRICE, item.getPPrice());
        values.put(KEY_STOCK_PRICE, item.getPrice());
        values.put(KEY_STOCK_QUANTITY, item.getQuantity());
        values.put(KEY_STOCK_IMAGE_ID, item.getImageId());
        values.put(KEY_STOCK_DATE_ADDED, Liquify.DATE_FORMAT.format(item.getDateAdded()));
        int rowsUpdated = mDb.update(TABLE_STOCK, values, KEY_ID + "=" + item.getId(), null);

        return rowsUpdated > 0;
    }

    /**
     * Deletes all stock rows and then closes the shared handle, so this must be the last call made
     * on this instance.
     */
    public void clearStockItemsTable() {
        mDb.delete(TABLE_STOCK, null, null);
        mDb.close();
    }

    /**
     * Reads every order, newest first by the date_added text, and rebuilds the JSON columns with
     * Gson. Each order's userId comes from getCurrentUser, which is the first row of the user
     * table. The orders table has no user column.
     */
    public ArrayList<Order> getOrders() throws ParseException {
        ArrayList<Order> ordersList = new ArrayList<Order>();
        Gson gson = new Gson();

        // Sorting is on the stored text, so the result is chronological only as far as
        // DATE_FORMAT's output sorts that way as text.
        Cursor ordersCursor = mDb.query(TABLE_ORDERS, null, null, null, null, null, KEY_ORDER_DATE_ADDED + " DESC");
        if (ordersCursor != null) {
            ordersCursor.moveToPosition(-1);
            while (ordersCursor.moveToNext()) {
                Order order = new Order();
                order.setId(ordersCursor.getInt(ordersCursor.getColumnIndex(KEY_ID)));
                order.setOrderNumber(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_NUMBER)));
                order.setUserId(getCurrentUser().getId());
                // The anonymous TypeToken subclass keeps the generic ArrayList<Item> type that
                // erasure would otherwise drop. This lets Gson build Item objects rather than
                // untyped maps.
                Type orderItemsType = new TypeToken<ArrayList<Item>>(){}.getType();
                ArrayList<Item> items = gson.fromJson(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_ITEMS)), orderItemsType);
                order.setItems(items);
                order.setDeliveryAddress(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DELIVERY_ADDRESS)));
                order.setDeliveryAddressCoords(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DELIVERY_ADDRESS_COORDS)));
                order.setDeliveryFee(ordersCursor.getDouble(ordersCursor.getColumnIndex(KEY_ORDER_DELIVERY_FEE)));
                order.setDeliveryNote(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DELIVERY_NOTE)));
                order.setPaymentMethod(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_PAYMENT_METHOD)));
                order.setOrderDate(Liquify.DATE_FORMAT.parse(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DATE_ADDED))));
                order.setOrderStatus(ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_STATUS)));

                // The optional columns are read first, and each setter runs only when its value is
                // not SQL NULL. An order without a rider, charges, discount or delivery times
                // therefore keeps the Order defaults for those fields.
                String deliveryStartLocation = ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DELIVERY_START_LOCATION));
                String deliveryStartDate = ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DELIVERY_START_DATETIME));
                String deliveryCompleteDate = ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DELIVERY_COMPLETE_DATETIME));
                String riderDetailsValue = ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_RIDER_DETAILS));
                String extraChargesArray = ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_EXTRA_CHARGES));
                String discountDetailsValue = ordersCursor.getString(ordersCursor.getColumnIndex(KEY_ORDER_DISCOUNT_DETAILS));
                if(deliveryStartLocation != null) order.setDeliveryStartLocation(deliveryStartLocation);
                if(deliveryStartDate != null) order.setDeliveryStartDate(Liquify.DATE_FORMAT.parse(deliveryStartDate));
                if(deliveryCompleteDate != null) order.setDeliveryCompleteDate(Liquify.DATE_FORMAT.parse(deliveryCompleteDate));
                if(riderDetailsValue != null){
                    Type riderObjectType = new TypeToken<Rider>(){}.getType();
                    order.setRider(gson.fromJson(riderDetailsValue, riderObjectType));
                }
                if(extraChargesArray != null){
                    Type extraChargesArrayType = new TypeToken<ArrayList<OrderCharge>>(){}.getType();
                    order.setExtraCharges(gson.fromJson(extraChargesArray, extraChargesArrayType));
                }
                // The discount column is parsed as a DiscountCode JSON object, so the text
                // addOrder stores through getDiscountCodeText has to be JSON of that shape.
                if(discountDetailsValue != null){
                    Type discountDetailsValueType = new TypeToken<DiscountCode>(){}.getType();
                    order.setDiscountCode(gson.fromJson(discountDetailsValue, discountDetailsValueType));
                }

                ordersList.add(order);
            }
            ordersCursor.close();
        }

        return ordersList;
    }

    /**
     * Uses the same mapping as getOrders, applied to the first row with this id. Call only for an
     * existing id (see doesOrderExist), because the columns are read without checking that a row
     * was found.
     */
    public Order getOrder(int id) throws ParseException {
        Gson gson = new Gson();
        Cursor orderCursor = mDb.query(TABLE_ORDERS, null, KEY_ID + " = " + id, null, null, null, null);
        if (orderCursor != null) orderCursor.moveToFirst();

        Order order = new Order();
        order.setId(orderCursor.getInt(orderCursor.getColumnIndex(KEY_ID)));
        order.setOrderNumber(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_NUMBER)));
        order.setUserId(getCurrentUser().getId());
        Type orderItemsType = new TypeToken<ArrayList<Item>>(){}.getType();
        ArrayList<Item> items = gson.fromJson(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_ITEMS)), orderItemsType);
        order.setItems(items);
        order.setDeliveryAddress(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DELIVERY_ADDRESS)));
        order.setDeliveryAddressCoords(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DELIVERY_ADDRESS_COORDS)));
        order.setDeliveryFee(orderCursor.getDouble(orderCursor.getColumnIndex(KEY_ORDER_DELIVERY_FEE)));
        order.setDeliveryNote(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DELIVERY_NOTE)));
        order.setPaymentMethod(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_PAYMENT_METHOD)));
        order.setOrderDate(Liquify.DATE_FORMAT.parse(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DATE_ADDED))));
        order.setOrderStatus(orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_STATUS)));

        String deliveryStartLocation = orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DELIVERY_START_LOCATION));
        String deliveryStartDate = orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DELIVERY_START_DATETIME));
        String deliveryCompleteDate = orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DELIVERY_COMPLETE_DATETIME));
        String riderDetailsValue = orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_RIDER_DETAILS));
        String extraChargesArray = orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_EXTRA_CHARGES));
        String discountDetailsValue = orderCursor.getString(orderCursor.getColumnIndex(KEY_ORDER_DISCOUNT_DETAILS));
        if (deliveryStartLocation != null) order.setDeliveryStartLocation(deliveryStartLocation);
        if (deliveryStartDate != null) order.setDeliveryStartDate(Liquify.DATE_FORMAT.parse(deliveryStartDate));
        if (deliveryCompleteDate != null) order.setDeliveryCompleteDate(Liquify.DATE_FORMAT.parse(deliveryCompleteDate));
        if(riderDetailsValue != null){
            Type riderObjectType = new TypeToken<Rider>(){}.getType();
            order.setRider(gson.fromJson(riderDetailsValue, riderObjectType));
        }
        if(extraChargesArray != null){
            Type extraChargesArrayType = new TypeToken<ArrayList<OrderCharge>>(){}.getType();
            order.setExtraCharges(gson.fromJson(extraChargesArray, extraChargesArrayType));
        }
        if(discountDetailsValue != null){
            Type discountDetailsValueType = new TypeToken<DiscountCode>(){}.getType();
            order.setDiscountCode(gson.fromJson(discountDetailsValue, discountDetailsValueType));
        }
        orderCursor.close();

        return order;
    }

    /**
     * True when one or more order rows carry this id.
     */
    public boolean doesOrderExist(int id) {
        Cursor orderCursor = mDb.query(TABLE_ORDERS, null, KEY_ID + " = " + id, null, null, null, null);
        if (orderCursor != null) orderCursor.moveToFirst();
        boolean exists = orderCursor.getCount() > 0;
        orderCursor.close();

        return exists;
    }

    /**
     * Inserts one order under the caller's id, and the items are always written as JSON. The
     * delivery start location and times, rider, extra charges and discount are put only when
     * non-null. Otherwise those columns stay NULL and the readers skip them. The order date is
     * formatted unconditionally, so getOrderDate must not be null.
     */
    public boolean addOrder(Order order) {
        Gson gson = new Gson();

        ArrayList<Item> items = order.getItems();
        String encodedItems = gson.toJson(items);

        ContentValues values = new ContentValues();
        values.put(KEY_ID, order.getId());
        values.put(KEY_ORDER_NUMBER, order.getOrderNumber());
        values.put(KEY_ORDER_ITEMS, encodedItems);
        values.put(KEY_ORDER_DELIVERY_ADDRESS, order.getDeliveryAddress());
        values.put(KEY_ORDER_DELIVERY_ADDRESS_COORDS, order.getDeliveryAddressCoords());
        values.put(KEY_ORDER_DELIVERY_FEE, order.getDeliveryFee());
        values.put(KEY_ORDER_DELIVERY_NOTE, order.getDeliveryNote());
        values.put(KEY_ORDER_PAYMENT_METHOD, order.getPaymentMethod());
        values.put(KEY_ORDER_DATE_ADDED, Liquify.DATE_FORMAT.format(order.getOrderDate()));
        values.put(KEY_ORDER_STATUS, order.getOrderStatus());
        if (order.getDeliveryStartLocation() != null) values.put(KEY_ORDER_DELIVERY_START_LOCATION, order.getDeliveryStartLocation());
        if (order.getDeliveryStartDate() != null) values.put(KEY_ORDER_DELIVERY_START_DATETIME, Liquify.DATE_FORMAT.format(order.getDeliveryStartDate()));
        if (order.getDeliveryCompleteDate() != null) values.put(KEY_ORDER_DELIVERY_COMPLETE_DATETIME, Liquify.DATE_FORMAT.format(order.getDeliveryCompleteDate()));
        if (order.getRider() != null) values.put(KEY_ORDER_RIDER_DETAILS, gson.toJson(order.getRider()));
        if (order.getExtraCharges() != null) values.put(KEY_ORDER_EXTRA_CHARGES, gson.toJson(order.getExtraCharges()));
        // Unlike the rider and charges, the discount column takes getDiscountCodeText rather than
        // Gson output, while the readers parse it back with Gson as a DiscountCode.
        if (order.getDiscountCode() != null) values.put(KEY_ORDER_DISCOUNT_DETAILS, order.getDiscountCodeText());

        long insertId = mDb.insert(TABLE_ORDERS, null, values);

        return (insertId != -1);
    }

    public boolean deleteOrder(int id) {
        int deleted = mDb.delete(TABLE_ORDERS, KEY_ID + " = " + id, null);

        return deleted > 0;
    }

    /**
     * Overwrites the rows with the matching id. Optional fields are added only when non-null, so
     * setting one to null on the Order leaves the old stored value in place rather than clearing
     * it. For example, an order updated after its rider was set to null still reads back with the
     * earlier rider.
     */
    public boolean updateOrder(Order order) {
        Gson gson = new Gson();

        ArrayList<Item> items = order.getItems();
        String encodedItems = gson.toJson(items);

        ContentValues values = new ContentValues();
        values.put(KEY_ID, order.getId());
        values.put(KEY_ORDER_NUMBER, order.getOrderNumber());
        values.put(KEY_ORDER_ITEMS, encodedItems);
        values.put(KEY_ORDER_DELIVERY_ADDRESS, order.getDeliveryAddress());
        values.put(KEY_ORDER_DELIVERY_ADDRESS_COORDS, order.getDeliveryAddressCoords());
        values.put(KEY_ORDER_DELIVERY_FEE, order.getDeliveryFee());
        values.put(KEY_ORDER_DELIVERY_NOTE, order.getDeliveryNote());
        values.put(KEY_ORDER_PAYMENT_METHOD, order.getPaymentMethod());
        values.put(KEY_ORDER_DATE_ADDED, Liquify.DATE_FORMAT.format(order.getOrderDate()));
        values.put(KEY_ORDER_STATUS, order.getOrderStatus());
        if (order.getDeliveryStartLocation() != null) values.put(KEY_ORDER_DELIVERY_START_LOCATION, order.getDeliveryStartLocation());
        if (order.getDeliveryStartDate() != null) values.put(KEY_ORDER_DELIVERY_START_DATETIME, Liquify.DATE_FORMAT.format(order.getDeliveryStartDate()));
        if (order.getDeliveryCompleteDate() != null) values.put(KEY_ORDER_DELIVERY_COMPLETE_DATETIME, Liquify.DATE_FORMAT.format(order.getDeliveryCompleteDate()));
        if (order.getRider() != null) values.put(KEY_ORDER_RIDER_DETAILS, gson.toJson(order.getRider()));
        if (order.getExtraCharges() != null) values.put(KEY_ORDER_EXTRA_CHARGES, gson.toJson(order.getExtraCharges()));
        if (order.getDiscountCode() != null) values.put(KEY_ORDER_DISCOUNT_DETAILS, order.getDiscountCodeText());

        int rowsUpdated = mDb.update(TABLE_ORDERS, values, KEY_ID + "=" + order.getId(), null);

        return rowsUpdated > 0;
    }

    /**
     * Removes all orders and then closes the shared handle. Use clearOrdersTableSilent when the
     * instance is still needed afterwards.
     */
    public void clearOrdersTable() {
        mDb.delete(TABLE_ORDERS, null, null);

        mDb.close();
    }

    /**
     * Performs the same delete as clearOrdersTable but keeps the handle open, so later calls on
     * this instance keep working.
     */
    public void clearOrdersTableSilent() {
        mDb.delete(TABLE_ORDERS, null, null);
    }

    /**
     * An id of 0 returns null without querying. For any other id the row must exist, because the
     * first matching row is read without a count check. saved_locations is not copied into the
     * User; it is read through the delivery location methods.
     */
    public User getUser(int id) {
        if(id == 0) return null;

        Cursor userCursor = mDb.query(TABLE_USER, null, KEY_ID + " = " + id, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        User user = new User();
        user.setId(userCursor.getInt(userCursor.getColumnIndex(KEY_ID)));
        user.setFirstName(userCursor.getString(userCursor.getColumnIndex(KEY_FIRST_NAME)));
        user.setLastName(userCursor.getString(userCursor.getColumnIndex(KEY_LAST_NAME)));
        user.setDob(userCursor.getString(userCursor.getColumnIndex(KEY_DOB)));
        user.setEmail(userCursor.getString(userCursor.getColumnIndex(KEY_EMAIL)));
        user.setMobileNumber(userCursor.getString(userCursor.getColumnIndex(KEY_MOBILE_NUMBER)));
        user.setDeliveryAddress(userCursor.getString(userCursor.getColumnIndex(KEY_DELIVERY_ADDRESS)));
        user.setDeliveryAddressCoords(userCursor.getString(userCursor.getColumnIndex(KEY_DELIVERY_ADDRESS_COORDS)));
        user.setAccountActivated(userCursor.getInt(userCursor.getColumnIndex(KEY_ACCOUNT_ACTIVATED)) == 1);
        user.setDateJoined(userCursor.getString(userCursor.getColumnIndex(KEY_DATE_JOINED)));
        user.setReferralCode(userCursor.getString(userCursor.getColumnIndex(KEY_REFERRAL_CODE)));
        userCursor.close();

        return user;
    }

    /**
     * Treats the user table as holding the current user: whichever row SQLite returns first is
     * mapped, and an empty table gives null. Like getUser, it leaves saved locations out.
     */
    public User getCurrentUser() {
        Cursor userCursor = mDb.query(TABLE_USER, null, null, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        if (userCursor.getCount() > 0) {
            User user = new User();
            user.setId(userCursor.getInt(userCursor.getColumnIndex(KEY_ID)));
            user.setFirstName(userCursor.getString(userCursor.getColumnIndex(KEY_FIRST_NAME)));
            user.setLastName(userCursor.getString(userCursor.getColumnIndex(KEY_LAST_NAME)));
            user.setDob(userCursor.getString(userCursor.getColumnIndex(KEY_DOB)));
            user.setEmail(userCursor.getString(userCursor.getColumnIndex(KEY_EMAIL)));
            user.setMobileNumber(userCursor.getString(userCursor.getColumnIndex(KEY_MOBILE_NUMBER)));
            user.setDeliveryAddress(userCursor.getString(userCursor.getColumnIndex(KEY_DELIVERY_ADDRESS)));
            user.setDeliveryAddressCoords(userCursor.getString(userCursor.getColumnIndex(KEY_DELIVERY_ADDRESS_COORDS)));
            user.setAccountActivated(userCursor.getInt(userCursor.getColumnIndex(KEY_ACCOUNT_ACTIVATED)) == 1);
            user.setDateJoined(userCursor.getString(userCursor.getColumnIndex(KEY_DATE_JOINED)));
            user.setReferralCode(userCursor.getString(userCursor.getColumnIndex(KEY_REFERRAL_CODE)));
            userCursor.close();

            return user;
        } else {
            userCursor.close();
            return null;
        }
    }

    /**
     * True when one or more user rows carry this id.
     */
    public boolean doesUserExist(int id) {
        Cursor userCursor = mDb.query(TABLE_USER, null, KEY_ID + " = " + id, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        boolean exists = userCursor.getCount() > 0;
        userCursor.close();

        return exists;
    }

    /**
     * Inserts a full row, including saved_locations and the caller's id. The activated boolean
     * goes through ContentValues and is stored as 1 or 0, which the readers compare with 1.
     */
    public boolean addUser(User user) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, user.getId());
        values.put(KEY_FIRST_NAME, user.getFirstName());
        values.put(KEY_LAST_NAME, user.getLastName());
        values.put(KEY_DOB, user.getDob());
        values.put(KEY_EMAIL, user.getEmail());
        values.put(KEY_MOBILE_NUMBER, user.getMobileNumber());
        values.put(KEY_DELIVERY_ADDRESS, user.getDeliveryAddress());
        values.put(KEY_DELIVERY_ADDRESS_COORDS, user.getDeliveryAddressCoords());
        values.put(KEY_SAVED_LOCATIONS, user.getSavedLocations());
        values.put(KEY_ACCOUNT_ACTIVATED, user.isAccountActivated());
        values.put(KEY_DATE_JOINED, user.getDateJoined());
        values.put(KEY_REFERRAL_CODE, user.getReferralCode());
        long insertId = mDb.insert(TABLE_USER, null, values);

        return (insertId != -1);
    }

    public boolean deleteUser(int id) {
        int deleted = mDb.delete(TABLE_USER, KEY_ID + " = " + id, null);

        return deleted > 0;
    }

    /**
     * Only non-null string fields are written, so a null field on the passed User keeps the stored
     * value. The activated flag is written every time, so a User whose flag is false clears
     * activation. The id and date_joined columns are never changed here; the row is chosen by
     * user.getId().
     */
    public boolean updateUser(User user) {
        ContentValues values = new ContentValues();
        if (user.getFirstName() != null) values.put(KEY_FIRST_NAME, user.getFirstName());
        if (user.getLastName() != null) values.put(KEY_LAST_NAME, user.getLastName());
        if (user.getDob() != null) values.put(KEY_DOB, user.getDob());
        if (user.getEmail() != null) values.put(KEY_EMAIL, user.getEmail());
        if (user.getMobileNumber() != null) values.put(KEY_MOBILE_NUMBER, user.getMobileNumber());
        if (user.getDeliveryAddress() != null) values.put(KEY_DELIVERY_ADDRESS, user.getDeliveryAddress());
        if (user.getDeliveryAddressCoords() != null) values.put(KEY_DELIVERY_ADDRESS_COORDS, user.getDeliveryAddressCoords());
        if (user.getSavedLocations() != null) values.put(KEY_SAVED_LOCATIONS, user.getSavedLocations());
        values.put(KEY_ACCOUNT_ACTIVATED, user.isAccountActivated());
        if (user.getReferralCode() != null) values.put(KEY_REFERRAL_CODE, user.getReferralCode());

        if (values.size() > 0) {
            int rowsUpdated = mDb.update(TABLE_USER, values, KEY_ID + "=" + user.getId(), null);

            return rowsUpdated > 0;
        } else {
            // Nothing to update counts as success
            return true;
        }
    }

    /**
     * Returns the saved_locations text exactly as stored. It may be NULL, empty or '-' for a user
     * with none, and decodeSavedLocations treats all three as no locations.
     */
    public String getDeliveryLocationsRaw(int userId) {
        Cursor userCursor = mDb.query(TABLE_USER, null, KEY_ID + " = " + userId, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        String savedLocations = userCursor.getString(userCursor.getColumnIndex(KEY_SAVED_LOCATIONS));
        userCursor.close();

        return savedLocations;
    }

    /**
     * A locationId of 0 selects the user's default address from the delivery_address columns. Any
     * other id is looked up in the saved locations string: the first record with that id is
     * returned, or null when none matches.
     */
    public DeliveryLocation getDeliveryLocation(int userId, int locationId) {
        Cursor userCursor = mDb.query(TABLE_USER, null, KEY_ID + " = " + userId, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        if(locationId == 0){//get default location
            // The cursor is closed before getUser runs its own query for the same row; the
            // saved_locations column is not needed on this path.
            userCursor.close();
            User user = getUser(userId);
            // An empty address or the '-' marker means there is no default address, so null is
            // returned. Otherwise the coordinate text is split on its comma, for example
            // '1.5,2.25' gives lat 1.5 and lng 2.25. The result is a location with id 0, type 1
            // and the name 'Home'.
            if(user.getDeliveryAddress().isEmpty() || user.getDeliveryAddress().equals("-")) return null;
            else{
                double lat = Double.parseDouble(user.getDeliveryAddressCoords().split(",")[0]);
                double lng = Double.parseDouble(user.getDeliveryAddressCoords().split(",")[1]);

                return new DeliveryLocation(0, 1, "Home", user.getDeliveryAddress(), new LatLng(lat, lng));
            }
        }else {
            String savedLocations = userCursor.getString(userCursor.getColumnIndex(KEY_SAVED_LOCATIONS));
            userCursor.close();

            ArrayList<DeliveryLocation> tempList = decodeSavedLocations(savedLocations);
            for (DeliveryLocation tempLocation : tempList) {
                if (tempLocation.getId() == locationId) {
                    return tempLocation;
                }
            }

            return null;
        }
    }

    /**
     * Decodes the user's saved_locations column into a list. A user with none yields an empty
     * list, not null.
     */
    public ArrayList<DeliveryLocation> getDeliveryLocations(int userId) {
        Cursor userCursor = mDb.query(TABLE_USER, null, KEY_ID + " = " + userId, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        String savedLocations = userCursor.getString(userCursor.getColumnIndex(KEY_SAVED_LOCATIONS));
        userCursor.close();

        // String.valueOf turns a NULL column into the text 'null', so the log call never receives
        // a null message.
        Log.e("Saved Locations", String.valueOf(savedLocations));

        return decodeSavedLocations(savedLocations);
    }

    /**
     * Compares names after trimming and lower-casing both sides, so ' Home ' matches 'home'. The
     * loop does not stop at the first match, but the result is the same. The name argument must
     * not be null, since it is trimmed directly.
     */
    public boolean doesDeliveryLocationNameExist(int userId, String name) {
        Cursor userCursor = mDb.query(TABLE_USER, null, KEY_ID + " = " + userId, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        String savedLocations = userCursor.getString(userCursor.getColumnIndex(KEY_SAVED_LOCATIONS));
        userCursor.close();

        ArrayList<DeliveryLocation> deliveryLocations = decodeSavedLocations(savedLocations);
        if(deliveryLocations.size() == 0) return false;
        else{
            boolean exists = false;

            for (DeliveryLocation tempLocation : deliveryLocations) {
                if (tempLocation.getName().trim().toLowerCase().equals(name.trim().toLowerCase())) {
                    exists = true;
                }
            }

            return exists;
        }
    }

    /**
     * True when any saved record carries this id. The default address with id 0 is not part of the
     * saved string, so 0 gives true only if a saved record itself uses it.
     */
    public boolean doesDeliveryLocationIdExist(int userId, int tempLocationId) {
        Cursor userCursor = mDb.query(TABLE_USER, null, KEY_ID + " = " + userId, null, null, null, null);
        if (userCursor != null) userCursor.moveToFirst();

        String savedLocations = userCursor.getString(userCursor.getColumnIndex(KEY_SAVED_LOCATIONS));
        userCursor.close();

        ArrayList<DeliveryLocation> deliveryLocations = decodeSavedLocations(savedLocations);
        if(deliveryLocations.size() == 0) return false;
        else{
            boolean exists = false;

            for (DeliveryLocation tempLocation : deliveryLocations) {
                if (tempLocation.getId() == tempLocationId) {
                    exists = true;
                }
            }

            return exists;
        }
    }

    /**
     * Replaces the user's whole saved_locations string. A null or empty list writes '', which
     * decodeSavedLocations reads back as no locations. The method returns false when no user row
     * has this id.
     */
    public boolean updateDeliveryLocations(int userId, ArrayList<DeliveryLocation> deliveryLocations) {
        ContentValues values = new ContentValues();
        values.put(KEY_SAVED_LOCATIONS, "");
        if(deliveryLocations != null && deliveryLocations.size() > 0){
            values.put(KEY_SAVED_LOCATIONS, encodeDeliveryLocations(deliveryLocations));
        }

        if (values.size() > 0) {
            int rowsUpdated = mDb.update(TABLE_USER, values, KEY_ID + "=" + userId, null);

            return rowsUpdated > 0;
        } else {
            return true;
        }
    }

    // Records are "{id|type|name|locationName|lat,lng}" joined by "++"
    public static ArrayList<DeliveryLocation> decodeSavedLocations(String savedLocationsString) {
        // Splits records on '++', strips the first and last character of each record (the braces),
        // then splits on '|' into five fields. For '{2|1|Work|Main St|1.5,2.25}++{3|2|Gym|Park
        // Rd|-0.5,30.0}', this yields ids 2 and 3, the first at lat 1.5 and lng 2.25. Null, '' and
        // '-' give an empty list.
        ArrayList<DeliveryLocation> savedLocations = new ArrayList<>();
        if(savedLocationsString == null || savedLocationsString.isEmpty() || savedLocationsString.equals("-")) return savedLocations;
        else{
            String[] savedLocationsRecords = savedLocationsString.split("\\+\\+");
            for (String locationRecord : savedLocationsRecords) {
                locationRecord = locationRecord.substring(1, locationRecord.length() - 1);
                // '|' and '++' act as separators, and the encoders write names as they are without
                // escaping. A name or location name containing either sequence therefore splits
                // into different fields on read.
                String[] locationFields = locationRecord.split("\\|");
                int id = Integer.parseInt(locationFields[0]);
                int type = Integer.parseInt(locationFields[1]);
                String name = locationFields[2];
                String locationName = locationFields[3];
                String[] locationCoords = locationFields[4].split(",");
                LatLng locationCoordinates = new LatLng(Double.parseDouble(locationCoords[0]), Double.parseDouble(locationCoords[1]));

                DeliveryLocation deliveryLocation = new DeliveryLocation(id, type, name, locationName, locationCoordinates);
                savedLocations.add(deliveryLocation);
            }

            return savedLocations;
        }
    }

    /**
     * Produces one record in the brace-delimited format that decodeSavedLocations reads, with no
     * '++' separator. The coordinates use Java's default double-to-text conversion, for example
     * 1.5 and -0.25.
     */
    public static String encodeDeliveryLocation(DeliveryLocation deliveryLocation) {
        String encodedDeliveryLocation;

        int id = deliveryLocation.getId();
        int type = deliveryLocation.getType();
        String name = deliveryLocation.getName();
        String locationName = deliveryLocation.getLocationName();
        LatLng locationCoords = deliveryLocation.getLocationCoordinates();
        double lat = locationCoords.latitude;
        double lng = locationCoords.longitude;

        encodedDeliveryLocation =
                "{" +
                        id + "|" +
                        type + "|" +
                        name + "|" +
                        locationName + "|" +
                        lat + "," + lng +
                        "}";

        return encodedDeliveryLocation;
    }

    /**
     * Writes each location as a record, in the same layout as encodeDeliveryLocation. A single
     * location gives '{1|1|Home|Main St|1.5,2.25}', and an empty list gives ''.
     */
    public static String encodeDeliveryLocations(ArrayList<DeliveryLocation> deliveryLocations) {
        StringBuilder encodedDeliveryLocations = new StringBuilder();

        for(int i = 0; i < deliveryLocations.size(); i++){
            DeliveryLocation theDeliveryLocation = deliveryLocations.get(i);

            encodedDeliveryLocations.append("{");

            encodedDeliveryLocations.append(theDeliveryLocation.getId());
            encodedDeliveryLocations.append("|");
            encodedDeliveryLocations.append(theDeliveryLocation.getType());
            encodedDeliveryLocations.append("|");
            encodedDeliveryLocations.append(theDeliveryLocation.getName());
            encodedDeliveryLocations.append("|");
            encodedDeliveryLocations.append(theDeliveryLocation.getLocationName());
            encodedDeliveryLocations.append("|");
            encodedDeliveryLocations.append(theDeliveryLocation.getLocationCoordinates().latitude + "," + theDeliveryLocation.getLocationCoordinates().longitude);

            encodedDeliveryLocations.append("}");

            // The separator goes only between records, giving the 'a++b' form that
            // decodeSavedLocations splits on.
            if(i != deliveryLocations.size() - 1) encodedDeliveryLocations.append("++");
        }

        return encodedDeliveryLocations.toString();
    }

    /**
     * Empties all three tables but keeps their schema, then closes the shared handle, so this must
     * be the last call on the instance.
     */
    public void resetTables(){
        mDb.delete(TABLE_STOCK, null, null);
        mDb.delete(TABLE_ORDERS, null, null);
        mDb.delete(TABLE_USER, null, null);

        mDb.close();
    }
}
