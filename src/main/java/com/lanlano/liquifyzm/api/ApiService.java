/*
 * Declares the HTTP endpoints of the store's backend API for Retrofit: accounts, SMS and
 * password-reset codes, stock, cart, orders, saved locations, discount codes, chat and card
 * payment. Each method returns an unexecuted Call<ResponseBody>, so callers get the raw body and
 * parse it themselves. Every method takes the Token header as its first argument. Many form-field
 * names come from ServerConstants, so request keys follow those constants. Java chooses between
 * the two getOrders and the two changePassword overloads by argument types.
 */
package com.lanlano.liquifyzm.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Package-private, so only code in com.lanlano.liquifyzm.api can build it with Retrofit. A
 * returned Call sends nothing until execute() or enqueue(), and each Call runs once; a retry needs
 * clone().
 */
interface ApiService
{
    /**
     * Mobile number and password go as form fields named by ServerConstants, so renaming those
     * constants changes the login body.
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<ResponseBody> signInUser(@Header("Token") String token, @Field(ServerConstants.USER_MOBILE_NUMBER) String mobile_number, @Field(ServerConstants.USER_PASSWORD) String password);

    /**
     * Activation is addressed by numeric user id, while the two SMS-code calls below put the
     * mobile number itself into the URL path.
     */
    @GET("user/id/{id}/send/activation_code")
    Call<ResponseBody> sendActivationCode(@Header("Token") String token, @Path("id") int id);

    @GET("user/mobile_number/{mobile_number}/verify/sms_verification_code/{code}")
    Call<ResponseBody> verifySMSVerificationCode(@Header("Token") String token, @Path("mobile_number") String mobile_number, @Path("code") String sms_code);

    /**
     * is_resend is a String path segment, so whatever text the caller passes appears verbatim as
     * the last segment.
     */
    @GET("users/send/sms_verification_code/{mobile_number}/{is_resend}")
    Call<ResponseBody> sendSMSVerificationCode(@Header("Token") String token, @Path("mobile_number") String mobile_number, @Path("is_resend") String is_resend);

    @GET("orders/{id}/items")
    Call<ResponseBody> getOrderStockItems(@Header("Token") String token, @Path("id") int order_id);

    /**
     * Both cancelOrder and removeOrder send DELETE; only the "/remove" suffix tells the server
     * which action to run.
     */
    @DELETE("orders/{id}")
    Call<ResponseBody> cancelOrder(@Header("Token") String token, @Path("id") int order_id);

    @DELETE("orders/{id}/remove")
    Call<ResponseBody> removeOrder(@Header("Token") String token, @Path("id") int order_id);

    /**
     * The overload at 192 takes an email; with a String second argument Java picks that route,
     * with an int this one.
     */
    @FormUrlEncoded
    @PUT("user/id/{id}/change/password")
    Call<ResponseBody> changePassword(@Header("Token") String token, @Path("id") int id, @Field("new_password") String new_password);

    /**
     * The page number is appended as a bare segment: getOrders(t, 7, 2) requests orders/user/7/2,
     * while the overload at 172 requests orders/user/7.
     */
    @GET("orders/user/{user_id}/{page}")
    Call<ResponseBody> getOrders(@Header("Token") String token, @Path("user_id") int user_id, @Path("page") int page_number);

    /**
     * Retrofit sends non-String fields through toString, so delivery_fee 15.0 goes as "15.0".
     * details and extra_charges are opaque strings, and "isReorder" is the only camel-case key.
     */
    @FormUrlEncoded
    @POST("orders")
    Call<ResponseBody> placeOrder(@Header("Token") String token, @Field("user_id") int user_id, @Field("details") String details, @Field("delivery_address") String delivery_address,
                                  @Field("delivery_address_coords") String delivery_address_coords, @Field("delivery_fee") double delivery_fee, @Field("delivery_note") String delivery_note,
                                  @Field("payment_method") String payment_method, @Field("extra_charges") String extra_charges, @Field("discount_code") String discount_code,
                                  @Field("isReorder") String is_reorder);

    /**
     * A MultipartBody.Part parameter must carry its own part name, so the annotation names none.
     * The receipts_email argument is sent under "email".
     */
    @POST("user/id/{id}")
    @Multipart
    Call<ResponseBody> updateUserDetails(@Header("Token") String token, @Path("id") int id, @Part MultipartBody.Part profile_picture, @Part("first_name") RequestBody fname,
                                                 @Part("last_name") RequestBody lname, @Part("email") RequestBody receipts_email);

    @GET("user/id/{id}/referral_code")
    Call<ResponseBody> getReferralCode(@Header("Token") String token, @Path("id") int id);

    /**
     * All three parts are prebuilt MultipartBody.Part values, so each carries its own name; they
     * appear in the body in parameter order.
     */
    @Multipart
    @POST("user/id/{id}/update/delivery_address")
    Call<ResponseBody> updateDeliveryAddress(@Header("Token") String token, @Path("id") int id, @Part MultipartBody.Part delivery_address, @Part MultipartBody.Part delivery_address_coords,
                                                     @Part MultipartBody.Part map_image);

    /**
     * Three methods post to this same path. The server can tell them apart only by body: multipart
     * parts (the map image, the locations and action_code) here, and form fields with action_code
     * in the next two.
     */
    @Multipart
    @POST("user/id/{id}/update/saved_locations")
    Call<ResponseBody> updateSavedLocationsWithAddition(@Header("Token") String token, @Path("id") int id, @Part MultipartBody.Part map_image, @Part MultipartBody.Part locations,
                                                @Part MultipartBody.Part action_code);

    /**
     * Removal sends the stored image's filename rather than a new image.
     */
    @FormUrlEncoded
    @POST("user/id/{id}/update/saved_locations")
    Call<ResponseBody> updateSavedLocationsWithRemoval(@Header("Token") String token, @Path("id") int id, @Field("filename") String filename, @Field("locations") String locations,
                                               @Field("action_code") String action_code);

    @FormUrlEncoded
    @POST("user/id/{id}/update/saved_locations")
    Call<ResponseBody> updateSavedLocations(@Header("Token") String token, @Path("id") int id, @Field("locations") String locations, @Field("action_code") String action_code);

    @GET("stock/{type}")
    Call<ResponseBody> getStock(@Header("Token") String token, @Path("type") String type);

    @GET("store/delivery_fee")
    Call<ResponseBody> getUpdatedDeliveryFee(@Header("Token") String token);

    @GET("store/base_location_coords")
    Call<ResponseBody> getBaseLocation(@Header("Token") String token);

    @GET("orders/{id}/email/receipt")
    Call<ResponseBody> emailOrderReceipt(@Header("Token") String token, @Path("id") int order_id);

    /**
     * Checks both mobile number and email in one request.
     */
    @POST("user/check/user_existence")
    @FormUrlEncoded
    Call<ResponseBody> checkIfUserExists(@Header("Token") String token, @Field(ServerConstants.USER_MOBILE_NUMBER) String mobile_number, @Field(ServerConstants.USER_EMAIL)
            String email);

    @GET("store/carousel_images")
    Call<ResponseBody> getCarouselImages(@Header("Token") String token);

    @GET("user/id/{id}")
    Call<ResponseBody> getUserDetails(@Header("Token") String token, @Path("id") int id);

    @Multipart
    @POST("user/id/{id}/upload/profile_image")
    Call<ResponseBody> uploadProfileImage(@Header("Token") String token, @Path("id") int id, @Part MultipartBody.Part profile_picture);

    @FormUrlEncoded
    @PUT("user/id/{id}/update/mobile_number")
    Call<ResponseBody> updateMobileNumber(@Header("Token") String token, @Path("id") int id, @Field(ServerConstants.USER_MOBILE_NUMBER) String mobile_number);

    @GET("users/check/mobile_number/{mobile_number}")
    Call<ResponseBody> checkForMobileNumber(@Header("Token") String token, @Path("mobile_number") String mobile_number);

    /**
     * dob is a plain String, so its format is whatever the caller builds.
     */
    @FormUrlEncoded
    @POST("user/register")
    Call<ResponseBody> signUpUser(@Header("Token") String token, @Field(ServerConstants.USER_FIRST_NAME) String fname, @Field(ServerConstants.USER_LAST_NAME) String lname,
                                  @Field(ServerConstants.USER_DOB) String date_of_birth, @Field(ServerConstants.USER_MOBILE_NUMBER) String mobile_number, @Field(ServerConstants.USER_EMAIL) String email,
                                  @Field(ServerConstants.USER_PASSWORD) String password);

    @GET("cart/items/{user_id}/count")
    Call<ResponseBody> getCartItemsCount(@Header("Token") String token, @Path("user_id") int user_id);

    @GET("cart/items/{user_id}")
    Call<ResponseBody> getCartItems(@Header("Token") String token, @Path("user_id") int user_id);

    /**
     * user_id uses a literal key while item id and quantity use ServerConstants keys ("item_id",
     * "quantity").
     */
    @FormUrlEncoded
    @POST("cart/item")
    Call<ResponseBody> addToCart(@Header("Token") String token, @Field("user_id") int user_id, @Field(ServerConstants.ITEM_ID) int is_id, @Field(ServerConstants.QUANTITY)
            int quantity);

    /**
     * The path id is the cart item's own id, not the user's; updateCartItemQuantity below
     * addresses items the same way.
     */
    @DELETE("cart/item/{id}")
    Call<ResponseBody> removeFromCart(@Header("Token") String token, @Path("id") int is_id);

    @FormUrlEncoded
    @PUT("cart/item/{id}")
    Call<ResponseBody> updateCartItemQuantity(@Header("Token") String token, @Path("id") int is_id, @Field(ServerConstants.QUANTITY) int quantity);

    /**
     * msg_id and msg_time are produced by the client and sent unchanged.
     */
    @FormUrlEncoded
    @POST("chat/send_message")
    Call<ResponseBody> sendMessage(@Header("Token") String token, @Field("from_id") int from, @Field("to") int to,  @Field("msg_id") String msg_id, @Field("msg") String message,
                                   @Field("msg_time") String time);

    /**
     * amount goes through toString, so 120.5 is sent as "120.5".
     */
    @POST("card_payment")
    @FormUrlEncoded
    Call<ResponseBody> openPaymentLink(@Header("Token") String token, @Field("email") String email, @Field("amount") double amount);

    @DELETE("user/id/{id}")
    Call<ResponseBody> deleteAccount(@Header("Token") String token, @Path("id") int id);

    @GET("store/check_open")
    Call<ResponseBody> checkIfStoreIsOpen(@Header("Token") String token);

    @GET("store/app_version/android")
    Call<ResponseBody> getAppVersion(@Header("Token") String token);

    @GET("stock/deals/all")
    Call<ResponseBody> getStockDeals(@Header("Token") String token);

    @GET("stock/recommendations/{user_id}")
    Call<ResponseBody> getStockRecommendations(@Header("Token") String token, @Path("user_id") int user_id);

    @GET("orders/user/{user_id}")
    Call<ResponseBody> getOrders(@Header("Token") String token, @Path("user_id") int user_id);

    @GET("orders/user/{user_id}/limited/{limit}")
    Call<ResponseBody> getOrdersLimited(@Header("Token") String token, @Path("user_id") int user_id, @Path("limit") int limit);

    @FormUrlEncoded
    @POST("discount_codes/check")
    Call<ResponseBody> checkAndValidateDiscountCode(@Header("Token") String token, @Field("user_id") int user_id, @Field(ServerConstants.DISCOUNT_CODE) String code);

    @GET("discount_codes/{user_id}")
    Call<ResponseBody> getDiscountCodes(@Header("Token") String token, @Path("user_id") int user_id);

    @FormUrlEncoded
    @POST("user/send/password_reset_code")
    Call<ResponseBody> sendPasswordResetCode(@Header("Token") String token, @Field("email") String email);

    /**
     * Email and code are both path segments; Retrofit percent-encodes reserved characters in them.
     */
    @GET("user/email/{email}/verify/password_reset_code/{code}")
    Call<ResponseBody> verifyPasswordResetCode(@Header("Token") String token, @Path("email") String email, @Path("code") String code);

    @FormUrlEncoded
    @PUT("user/email/{email}/change/password")
    Call<ResponseBody> changePassword(@Header("Token") String token, @Path("email") String email, @Field("new_password") String new_password);

    @FormUrlEncoded
    @POST("user/id/{id}/check/password")
    Call<ResponseBody> checkUserPassword(@Header("Token") String token, @Path("id") int id, @Field("password") String password);

    /**
     * The search text becomes a path segment, so Retrofit percent-encodes it: "red wine" is sent
     * as red%20wine.
     */
    @GET("stock/search/{query}")
    Call<ResponseBody> fetchStock(@Header("Token") String token,@Path("query") String query );
}
