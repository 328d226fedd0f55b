/*
 * Holds the shared string constants of the API layer: server URLs, request and JSON key names, and
 * order status values. BASE_URL is read once, when the class loads, from the system property
 * liquify.base_url, with a fallback. API_URL and the folder URLs are built from it by
 * concatenation, so all of them follow the property. The key constants are compile-time literals,
 * which is what lets ApiService use them inside @Field annotations.
 */
package com.lanlano.liquifyzm.api;

public class ServerConstants
{
    //base URL
    public static final String  BASE_URL = System.getProperty("liquify.base_url", "https://www.store-backend.example/");

    //api URL
    public static final String API_URL = BASE_URL + "api" + "/" + "v3" +"/";

    //folder url
    public static final String  USERS_FOLDER_URL = BASE_URL + "users/";
    /**
     * Built like USERS_FOLDER_URL, by appending a folder name to BASE_URL.
     */
    public static final String  RIDERS_FOLDER_URL = BASE_URL + "riders/";

    //params
    public static final String TOKEN ="YOUR_API_TOKEN";
    /**
     * USER_ID is "user_id" while ID is plain "id". Several of these keys double as form-field
     * names in ApiService, so editing a value changes request bodies as well as parsing.
     */
    public static final String USER_ID = "user_id";
    public static final String ID = "id";
    public static final String USER_DATE_JOINED = "date_joined";
    public static final String USER_FIRST_NAME = "first_name";
    public static final String USER_LAST_NAME = "last_name";
    public static final String USER_EMAIL = "email";
    public static final String USER_DOB = "dob";
    public static final String USER_MOBILE_NUMBER = "mobile_number";
    public static final String USER_PASSWORD = "password";
    /**
     * Has the same value as ORDER_DELIVERY_ADDRESS, and USER_DEFAULT_DELIVERY_ADDRESS_COORDS
     * matches ORDER_DELIVERY_ADDRESS_COORDS, so the two names are interchangeable at runtime.
     */
    public static final String USER_DEFAULT_DELIVERY_ADDRESS = "delivery_address";
    public static final String USER_DEFAULT_DELIVERY_ADDRESS_COORDS = "delivery_address_coords";
    public static final String USER_PROFILE_PICTURE = "profile_picture";
    public static final String USER_SAVED_LOCATIONS = "saved_locations";
    public static final String USER_REFERRAL_CODE = "referral_code";
    public static final String USER_ACCOUNT_ACTIVATED = "account_activated";

    public static final String DESCRIPTION  = "description";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    /**
     * PPRICE ("p_price") and PRICE ("price") are separate keys.
     */
    public static final String PPRICE = "p_price";
    public static final String PRICE = "price";
    public static final String VALUE = "value";
    public static final String QUANTITY = "quantity";
    public static final String ITEM_ID = "item_id";
    public static final String IMAGE_ID = "image_id";
    public static final String DATE_ADDED = "date_added";
    public static final String NUM_AVAILABLE = "num_available";
    public static final String TOTAL_QUANTITY = "total_quantity";
    public static final String AMOUNT = "amount";

    /**
     * Key name under which user details are grouped.
     */
    public static final String USER_DETAILS = "user_details";

    //USER ORDERS
    public static final String ORDER_ITEMS = "order_items";
    public static final String ORDER_NUMBER = "order_number";
    public static final String ORDER_STATUS  = "order_status";
    public static final String ORDER_DELIVERY_FEE = "delivery_fee";
    public static final String ORDER_EXTRA_CHARGES = "extra_charges";
    public static final String ORDER_PAYMENT_METHOD = "payment_method";
    public static final String ORDER_DELIVERY_ADDRESS = "delivery_address";
    public static final String ORDER_DELIVERY_ADDRESS_COORDS = "delivery_address_coords";
    public static final String ORDER_DELIVERY_NOTE = "delivery_note";
    public static final String ORDER_DISCOUNT_DETAILS = "discount_details";
    public static final String ORDER_RIDER_DETAILS = "rider_details";
    public static final String ORDER_DELIVERY_START_LOCATION = "delivery_start_location";
    public static final String ORDER_DELIVERY_START_DATETIME = "delivery_start_datetime";
    public static final String ORDER_DELIVERY_COMPLETE_DATETIME = "delivery_complete_datetime";

    /**
     * Status values are upper-case literals; String.equals comparisons against them are
     * case-sensitive, so "placed" would not match.
     */
    public static final String ORDER_STATUS_PLACED = "PLACED";
    public static final String ORDER_STATUS_RECEIVED = "RECEIVED";
    public static final String ORDER_STATUS_ENROUTE = "ENROUTE";
    public static final String ORDER_STATUS_ARRIVING = "ARRIVING";
    public static final String ORDER_STATUS_DELIVERED = "DELIVERED";
    public static final String ORDER_STATUS_CANCELLED = "CANCELLED";

    /**
     * The value is "code", which checkAndValidateDiscountCode sends as its field name; placeOrder
     * instead uses the literal key "discount_code".
     */
    public static final String DISCOUNT_CODE = "code";
    public static final String QUANTITY_AVAILABLE = "quantity_available";
    public static final String QUANTITY_ORDERED = "quantity_ordered";
    public static final String DISCOUNT_TYPE = "discount_type";
    public static final String DISCOUNT_CODE_TYPE = "code_type";
    public static final String EXPIRY_DATETIME = "expiry_datetime";
}
