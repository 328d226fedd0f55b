/*
 * Sends every server request in the app through one Retrofit service and hands each reply to a
 * listener as an org.json object or array. Each constructor builds an OkHttp client with equal
 * connect, read and write timeouts, puts Retrofit on ServerConstants.API_URL, and creates the
 * ApiService proxy. Each public method builds its call with the fixed first argument
 * "YOUR_API_CODE", stores it in the shared call field and enqueues it. Its callback reads the body
 * as text, parses it and passes it to the listener given at construction. Each method always uses
 * one of the two listeners, so the caller must pick the matching constructor. Transport errors,
 * non-2xx replies, unreadable bodies and parse errors all reach the listener as false with null.
 */
package com.lanlano.liquifyzm.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {

    /**
     * Log tag used only in onFailure for transport errors. Raw response bodies are logged under
     * the separate tag "Response", so filtering logcat on this tag shows failures without
     * payloads.
     */
    private static final String TAG = "API";

    /**
     * Number of seconds applied to the connect, read and write phases alike. A request that stalls
     * in any one phase for this long is aborted and reaches onFailure, never onResponse.
     */
    private final int TIMEOUT = 20;
    private final Context context;
    /**
     * Receives the JSONObject results. Only the ApiJsonResponse constructor sets it, so it stays
     * null on instances built with either of the other constructors.
     */
    private ApiJsonResponse apiJsonResponse;

    /**
     * The builder is kept as a field, but only the client returned by build() in the constructor
     * is handed to Retrofit. Later changes to this builder do not reach requests that have already
     * been configured.
     */
    private OkHttpClient.Builder client;

    /**
     * Reassigned by every constructor before use, so the null initializer is never seen by a
     * request method.
     */
    private Retrofit retrofit = null;
    /**
     * Proxy generated by Retrofit from the ApiService interface. Each of its methods returns a
     * new, unexecuted Call that the public methods below enqueue exactly once.
     */
    private final ApiService apiService;
    /**
     * Holds only the most recently issued request. Every public method overwrites it, so with
     * several requests in flight on one instance, only the last is reachable here. The callbacks
     * use their own call parameter, which shadows this field.
     */
    private Call<ResponseBody> call;

    /**
     * Receives the JSONArray results. Only the ApiJsonArrayResponse constructor sets it, so it
     * stays null on instances built with either of the other constructors.
     */
    private ApiJsonArrayResponse apiJsonArrayResponse;

    /**
     * Builds the network stack with neither listener set, so both listener fields remain null on
     * an instance made here.
     */
    public Api(Context context){
        this.context = context;
        // The three timeouts must be set before build() below, because the built client keeps the
        // values it had at that moment.
        client = new OkHttpClient.Builder();
        client.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.writeTimeout(TIMEOUT, TimeUnit.SECONDS);

        // Retrofit throws IllegalArgumentException here if the base URL's path does not end in a
        // slash. A bad ServerConstants.API_URL therefore fails at construction, not on the first
        // request.
        retrofit = new Retrofit.Builder()
                .baseUrl(ServerConstants.API_URL)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Creating the proxy does no network work. Requests start only when a returned Call is
        // enqueued.
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * For callers of the methods that parse a JSON array: the stock, cart-items, unpaged order and
     * order-items requests. The object listener stays null.
     */
    public Api(Context context, ApiJsonArrayResponse apiJsonArrayResponse){
        this.context = context;
        this.apiJsonArrayResponse = apiJsonArrayResponse;
        client = new OkHttpClient.Builder();
        client.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.writeTimeout(TIMEOUT, TimeUnit.SECONDS);

        retrofit = new Retrofit.Builder()
                .baseUrl(ServerConstants.API_URL)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * For callers of the methods that parse a JSON object, which is most of them, including the
     * paged getOrders overload. The array listener stays null.
     */
    public Api(Context context, ApiJsonResponse apiJsonResponse){
        this.context = context;
        this.apiJsonResponse = apiJsonResponse;
        client = new OkHttpClient.Builder();
        client.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.writeTimeout(TIMEOUT, TimeUnit.SECONDS);

        retrofit = new Retrofit.Builder()
                .baseUrl(ServerConstants.API_URL)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Sends the getAppVersion request with no parameters except the fixed code. It reports an
     * object through apiJsonResponse, so the instance must come from the ApiJsonResponse
     * constructor. The steps below recur in every request method.
     */
    public void getAppVersion(){
        call = apiService.getAppVersion("YOUR_API_CODE");
        // enqueue returns at once and OkHttp runs the request on its own threads. On Android,
        // Retrofit posts onResponse and onFailure to the main thread, so the listener runs on the
        // UI thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit sets body() to null for any non-2xx status, so an error reply
                    // throws NullPointerException here and ends in the failure branch. string()
                    // reads the whole body into memory and closes it, so it can be read only once.
                    String responseString = response.body().string();
                    // The full body text goes to the log at error level on every reply, not only
                    // on errors.
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // Reports true only after the text parsed as a JSON object. A body that is a
                    // JSON array or plain text throws JSONException and goes to the catch instead.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    // Parse errors, read errors and non-2xx replies all end here, so the listener
                    // cannot tell them apart and always gets null as the object.
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Reached for timeouts after TIMEOUT seconds, unreachable hosts, cancellation and
                // similar transport errors. The message is only logged, and the listener is told
                // nothing beyond false.
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Same flow as getAppVersion for the checkIfStoreIsOpen endpoint. It takes no arguments beyond
     * the fixed code and reports an object through apiJsonResponse.
     */
    public void checkIfStoreIsOpen(){
        call = apiService.checkIfStoreIsOpen("YOUR_API_CODE");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx reply has a null body, which makes this line throw and routes the
                    // result to the false branch below.
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The listener gets the parsed object as is. Any field checks are left to the
                    // caller.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the getUpdatedDeliveryFee request with only the fixed code and reports the parsed
     * object through apiJsonResponse. It returns before the reply arrives, so the fee is only
     * available inside the listener.
     */
    public void getUpdatedDeliveryFee(){
        call = apiService.getUpdatedDeliveryFee("YOUR_API_CODE");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // Success here means only that the body was a JSON object. The server's own
                    // status fields, if any, are not examined.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the getBaseLocation request with only the fixed code. The reply is parsed as a
     * JSONObject and delivered through apiJsonResponse.
     */
    public void getBaseLocation(){
        call = apiService.getBaseLocation("YOUR_API_CODE");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                // The listener gets false and null here just as for a parse error, so a retry
                // decision cannot depend on which one happened.
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the getCarouselImages request and reports an object through apiJsonResponse. Its three
     * separate catch blocks do the same work as the single multi-catch used elsewhere.
     */
    public void getCarouselImages() {
        call = apiService.getCarouselImages("YOUR_API_CODE");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The reply must be a JSON object even though it holds images. A top-level
                    // array would fail parsing and report false.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends mobileNumber and password as given, with no trimming or checks, after the fixed code.
     * The parsed object goes to apiJsonResponse.
     */
    public void signInUser(String mobileNumber, String password) {
        call = apiService.signInUser("YOUR_API_CODE", mobileNumber, password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx status, such as a rejected sign-in answered with an error status,
                    // gives a null body here and reports false, not the server's error text.
                    String responseString = response.body().string();
                    // The entire reply text is written to the log on every sign-in.
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Passes the six profile fields to signUpUser in the order the ApiService method declares
     * them, after the fixed code. dateOfBirth is sent as the caller formatted it, and the result
     * is an object through apiJsonResponse.
     */
    public void signUpUser(String firstName, String lastName, String dateOfBirth, String mobileNumber, String email, String password){
        call = apiService.signUpUser("YOUR_API_CODE", firstName, lastName, dateOfBirth, mobileNumber, email, password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // Success only means the reply parsed as an object. Whether the account was
                    // created has to be read from its fields by the listener.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends getUserDetails for one numeric user id and reports the parsed object through
     * apiJsonResponse. Callers made with the array constructor must not use it, because the object
     * listener would be null there.
     */
    public void getUserDetails(int userID){
        call = apiService.getUserDetails("YOUR_API_CODE", userID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The listener receives the whole object. Nested fields are not unpacked here.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends getReferralCode for the given user id. The reply is parsed as an object and passed to
     * apiJsonResponse, or false with null on any error branch.
     */
    public void getReferralCode(int userId){
        call = apiService.getReferralCode("YOUR_API_CODE", userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the user id and the password string to checkUserPassword. The outcome of the check
     * lives in the parsed object's content, because isSuccessful is true for any 2xx object reply.
     */
    public void checkUserPassword(int userId, String password){
        call = apiService.checkUserPassword("YOUR_API_CODE", userId, password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // true here does not mean the password matched, only that a JSON object came
                    // back with a 2xx status.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Builds a multipart update in which each argument may be null. Each null argument leaves its
     * part null, and Retrofit omits null parts. For example, updateUserDetails(7, null, "x", null,
     * null) sends only the first-name part besides the user id and code.
     */
    public void updateUserDetails(int userId, String fileUri, String firstName, String lastName, String email){
        MultipartBody.Part bodyImages = null;

        if (fileUri != null) {
            // fileUri is used as a plain filesystem path. The file is read only when the request
            // body is written, so a missing file fails the request through onFailure, not here.
            File file = new File(fileUri);

            RequestBody requestBodyImage = RequestBody.create(MediaType.parse("image/*"), file);
            bodyImages = MultipartBody.Part.createFormData("file", file.getName(), requestBodyImage);
        }

        RequestBody firstNameBody = null;
        if(firstName != null) {
            // Wraps the text as a text/plain request body so it travels as a multipart field, not
            // as a file.
            firstNameBody = RequestBody.create(MediaType.parse("text/plain"), firstName);
        }

        RequestBody lastNameBody = null;
        if(lastName != null) {
            lastNameBody = RequestBody.create(MediaType.parse("text/plain"), lastName);
        }

        RequestBody emailBody = null;
        if(email != null) {
            emailBody = RequestBody.create(MediaType.parse("text/plain"), email);
        }

        // Passes the parts in the order the ApiService method declares them. Reordering the
        // arguments here would send values under the wrong part names.
        call = apiService.updateUserDetails("YOUR_API_CODE", userId, bodyImages, firstNameBody, lastNameBody, emailBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed object goes to apiJsonResponse after the upload and the fields
                    // are all sent in one request.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Uploads only the profile image for the user. With a null fileUri the image part is null and
     * is left out, so the request carries just the code and the user id.
     */
    public void uploadProfileImage(int userId, String fileUri){
        MultipartBody.Part bodyImages = null;

        if (fileUri != null) {
            File file = new File(fileUri);

            RequestBody requestBodyImage = RequestBody.create(MediaType.parse("image/*"), file);
            bodyImages = MultipartBody.Part.createFormData("file", file.getName(), requestBodyImage);
        }

        call = apiService.uploadProfileImage("YOUR_API_CODE", userId, bodyImages);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The reply is handled like every other object endpoint: true with the parsed
                    // object, or false with null.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the delivery address and coordinates as two multipart form fields, plus an optional
     * image under the part name "file". Unlike the image, the two text parts are always built, so
     * they are always present in the request.
     */
    public void updateDeliveryAddress(int userId, String deliveryAddress, String deliveryCoords, String fileUri){
        // String.valueOf prints "null" for a missing path, so this log line appears even when no
        // image is sent.
        Log.e("imagepath", String.valueOf(fileUri));

        MultipartBody.Part bodyImages = null;

        if (fileUri != null) {
            File file = new File(fileUri);

            RequestBody requestBodyImage = RequestBody.create(MediaType.parse("image/*"), file);
            bodyImages = MultipartBody.Part.createFormData("file", file.getName(), requestBodyImage);
        }

        // A form field without a filename, named "delivery_address", holding the address text
        // unchanged.
        MultipartBody.Part formDataDeliveryAddress = MultipartBody.Part.createFormData("delivery_address", deliveryAddress);

        // Coordinates travel as one opaque string under "delivery_address_coords". This class does
        // not parse or format them.
        MultipartBody.Part formDataDeliveryCoords = MultipartBody.Part.createFormData("delivery_address_coords", deliveryCoords);

        // The two form parts come before the optional image part in this argument list, matching
        // the ApiService method's parameter order.
        call = apiService.updateDeliveryAddress("YOUR_API_CODE", userId, formDataDeliveryAddress, formDataDeliveryCoords, bodyImages);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the whole location list as one string, with the fixed action value "1". The sibling
     * methods send "2" for addition or edit and "-1" for removal, so the three share one endpoint
     * family and differ in this value.
     */
    public void updateSavedLocations(int userId, String locationArray){
        call = apiService.updateSavedLocations("YOUR_API_CODE", userId, locationArray, "1");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The listener gets the parsed object. The location list sent is not echoed
                    // back or checked here.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the location list and the action value "2" as multipart form fields, named "locations"
     * and "action_code", together with an optional image part. It calls the ApiService method
     * named updateSavedLocationsWithAddition.
     */
    public void updateSavedLocationsWithAdditionOrEdit(int userId, String fileUri, String locationArray){
        MultipartBody.Part requestLocations = MultipartBody.Part.createFormData("locations", locationArray);
        // The action value is fixed at "2" for this method regardless of whether the caller is
        // adding or editing.
        MultipartBody.Part requestActionCode = MultipartBody.Part.createFormData("action_code", "2");

        MultipartBody.Part formDataImage = null;

        // With a null fileUri the image part stays null and Retrofit leaves it out, so an edit
        // without a new picture sends only the two text parts.
        if (fileUri != null) {
            File file = new File(fileUri);

            RequestBody requestBodyImage = RequestBody.create(MediaType.parse("image/*"), file);
            formDataImage = MultipartBody.Part.createFormData("file", file.getName(), requestBodyImage);
        }

        // The image part is passed before the two text parts, matching the parameter order of the
        // service method.
        call = apiService.updateSavedLocationsWithAddition("YOUR_API_CODE", userId, formDataImage, requestLocations, requestActionCode);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the filename, the remaining location list and the fixed action value "-1" as plain
     * arguments, with no multipart parts. The filename is passed as a string and no file is read
     * from disk.
     */
    public void updateSavedLocationsWithRemoval(int userId, String filename, String locationArray){
        call = apiService.updateSavedLocationsWithRemoval("YOUR_API_CODE", userId, filename, locationArray, "-1");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed reply object goes to apiJsonResponse, or false with null on any
                    // error branch.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the user id and the new mobile number string unchanged. The parsed object goes to
     * apiJsonResponse.
     */
    public void updateMobileNumber(int userId, String mobileNumber){
        call = apiService.updateMobileNumber("YOUR_API_CODE", userId, mobileNumber);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // A 2xx object reply reports true even if its content says the number was
                    // refused. Callers must inspect the fields.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends one mobile number to checkForMobileNumber. Whether it was found must be read from the
     * parsed object passed to apiJsonResponse.
     */
    public void checkForMobileNumber(String mobileNumber){
        call = apiService.checkForMobileNumber("YOUR_API_CODE", mobileNumber);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // isSuccessful describes the transport and parse only, not the lookup's
                    // answer.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * The resend flag travels as text. String.valueOf turns true into "true" and false into
     * "false", so the server receives one of those two words.
     */
    public void sendSMSVerificationCode(String mobileNumber, boolean resend){
        call = apiService.sendSMSVerificationCode("YOUR_API_CODE", mobileNumber, String.valueOf(resend));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed reply object is passed on without checking whether a code was
                    // actually sent.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the mobile number and the code the user entered, both as strings, so leading zeros in
     * the code are kept. The verdict comes back inside the parsed object.
     */
    public void verifySMSVerificationCode(String mobileNumber, String code){
        call = apiService.verifySMSVerificationCode("YOUR_API_CODE", mobileNumber, code);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // true only means a 2xx reply parsed as an object. A wrong code still yields
                    // true if the server answers with 2xx.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends both mobileNumber and email in one request. Either can be used by the server, and the
     * answer is read from the parsed object delivered to apiJsonResponse.
     */
    public void checkIfUserExists(String mobileNumber, String email){
        call = apiService.checkIfUserExists("YOUR_API_CODE", mobileNumber, email);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The listener gets the object unchanged. Existence flags are not interpreted
                    // here.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends sendActivationCode with only the user id and the fixed code, and reports an object
     * through apiJsonResponse.
     */
    public void sendActivationCode(int userId){
        call = apiService.sendActivationCode("YOUR_API_CODE", userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The reply object goes to the listener once. Nothing here retries or resends.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the email to sendPasswordResetCode, the first of three steps shown here that all take
     * the email. The next is verifyPasswordResetCode, then changePassword(String, String).
     */
    public void sendPasswordResetCode(String email){
        call = apiService.sendPasswordResetCode("YOUR_API_CODE", email);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // A 2xx object reply is reported as true whether or not the server found the
                    // email.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the email and the code the user typed, both as strings, as the second step of the
     * email-based reset.
     */
    public void verifyPasswordResetCode(String email, String verificationCode){
        call = apiService.verifyPasswordResetCode("YOUR_API_CODE", email, verificationCode);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed reply carries the verification result. isSuccessful does not
                    // reflect it.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Email-based overload: sends the email with the new password. It differs from the int
     * overload below only in the first identifying argument, which selects a different ApiService
     * overload.
     */
    public void changePassword(String email, String newPassword){
        call = apiService.changePassword("YOUR_API_CODE", email, newPassword);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The listener gets the parsed reply object. The new password is not stored or
                    // checked here.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * User-id overload: sends the numeric id with the new password. Java picks this overload at
     * compile time from the int argument, so changePassword(5, "p") always takes this path.
     */
    public void changePassword(int userId, String newPassword){
        call = apiService.changePassword("YOUR_API_CODE", userId, newPassword);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The reply handling is identical to the email overload: true with the object,
                    // or false with null.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends deleteAccount for the user id and reports the parsed object through apiJsonResponse.
     * Nothing in this class clears local data afterwards.
     */
    public void deleteAccount(int userId){
        call = apiService.deleteAccount("YOUR_API_CODE", userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // true means only that a 2xx object reply came back. The listener must read
                    // its fields to know whether anything was removed.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the type string to the ApiService method getStock. This method reports through
     * apiJsonArrayResponse, so the instance must come from the ApiJsonArrayResponse constructor.
     */
    public void getAllStockForType(String type){
        call = apiService.getStock("YOUR_API_CODE", type);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // An empty array "[]" parses fine and is reported as true with zero elements,
                    // so "no stock" and "request failed" stay distinguishable.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }

            }

            // Array methods mirror the object ones but call the array listener from both the parse
            // and the transport failure paths.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends getStockDeals with only the fixed code and delivers a JSONArray through
     * apiJsonArrayResponse.
     */
    public void getStockDeals(){
        call = apiService.getStockDeals("YOUR_API_CODE");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // The array goes to the listener as parsed. Element structure is not checked
                    // here.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the user id to getStockRecommendations and delivers the parsed array through
     * apiJsonArrayResponse.
     */
    public void getStockRecommendations(int userId){
        call = apiService.getStockRecommendations("YOUR_API_CODE", userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // true with an empty array is possible and differs from the false-with-null
                    // failure report.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the query string unchanged to fetchStock. Whatever encoding the ApiService annotation
     * applies, this method adds no trimming or escaping of its own, and the result is a JSONArray.
     */
    public void fetchStock(String query){
        call = apiService.fetchStock("YOUR_API_CODE", query);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // Each call overwrites the call field, so rapid successive searches on one
                    // instance can each still reach the listener, in whatever order their replies
                    // arrive.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the user id, stock id and quantity as integers. The reply is a JSON object reported
     * through apiJsonResponse, unlike getCartItems, which uses the array listener.
     */
    public void addToCart(int userId, int stockId, int quantity){
        call = apiService.addToCart("YOUR_API_CODE", userId, stockId, quantity);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed object is passed on as is. Quantity limits are not checked on
                    // this side.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends getCartItems for the user and parses the reply as a JSONArray. It needs the array
     * listener, whereas the cart's add, count, remove and quantity methods need the object
     * listener, so one instance cannot serve both groups.
     */
    public void getCartItems(int userId){
        call = apiService.getCartItems("YOUR_API_CODE", userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // An empty cart that comes back as "[]" is reported as true with an empty
                    // array.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * The count arrives wrapped in a JSON object, not as a bare number. It is delivered through
     * apiJsonResponse.
     */
    public void getCartItemsCount(int userId){
        call = apiService.getCartItemsCount("YOUR_API_CODE", userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // A bare numeric body would not parse as a JSONObject and would be reported as
                    // false.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * The id identifies the item to remove, not the user. It is sent unchanged and the object
     * reply goes to apiJsonResponse.
     */
    public void removeFromCart(int id){
        call = apiService.removeFromCart("YOUR_API_CODE", id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The listener receives the reply object. Local cart state is not updated
                    // here.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the item id and the new quantity as integers. The quantity is sent as given, including
     * zero or negative values, since this method checks nothing.
     */
    public void updateCartItemQuantity(int id, int quantity) {
        call = apiService.updateCartItemQuantity("YOUR_API_CODE", id, quantity);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed object is the only confirmation the caller gets of the new
                    // quantity.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the user id and the discount code string. Validity is decided by the reply's content,
     * and isSuccessful is true for any 2xx object reply.
     */
    public void checkAndValidateDiscountCode(int userId, String discountCode){
        call = apiService.checkAndValidateDiscountCode("YOUR_API_CODE", userId, discountCode);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // true here means the check ran and answered with an object, not that the code
                    // is valid.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * The codes come back inside a JSON object, not a top-level array, so this method uses
     * apiJsonResponse even though it returns a list.
     */
    public void getDiscountCodes(int userID){
        call = apiService.getDiscountCodes("YOUR_API_CODE", userID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // A top-level array reply would fail this parse and be reported as false.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the order in one request. Order details and extra charges are pre-serialized strings,
     * the delivery fee is a double, and isReorder is passed on as the same text it arrived as.
     */
    public void placeOrder(int userId, String orderDetails, String deliveryAddress, String deliveryAddressCoords, double deliveryFee,
                       String deliveryNote, String paymentMethod, String extraCharges, String discountCode, String isReorder){
        // a reorder is placed without a discount code
        String discountCodeToSend = Boolean.parseBoolean(isReorder) ? "" : discountCode;

        // isReorder is forwarded as the original string, not as the parsed boolean, so the server
        // sees exactly what the caller passed.
        call = apiService.placeOrder("YOUR_API_CODE", userId, orderDetails, deliveryAddress, deliveryAddressCoords, deliveryFee, deliveryNote, paymentMethod, extraCharges, discountCodeToSend, isReorder);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed reply object goes to apiJsonResponse. Cart or order state is not
                    // changed on this side.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends cancelOrder for the given order id and reports the parsed object through
     * apiJsonResponse.
     */
    public void cancelOrder(int id){
        call = apiService.cancelOrder("YOUR_API_CODE", id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // true means only a 2xx object reply. Whether the cancel took effect is in its
                    // fields.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends removeOrder for the id, a separate endpoint from cancelOrder, and reports the parsed
     * object.
     */
    public void removeOrder(int id){
        call = apiService.removeOrder("YOUR_API_CODE", id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // Reply handling is the same as cancelOrder: true with the object, or false
                    // with null.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Unpaged overload: the reply is a top-level JSON array delivered through
     * apiJsonArrayResponse. The paged overload below returns an object instead, so the two
     * overloads need instances built with different constructors.
     */
    public void getOrders(int userId){
        call = apiService.getOrders("YOUR_API_CODE", userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // An empty order history that arrives as "[]" reports true with zero elements.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Paged overload: sends the page number as an integer and parses the reply as a JSONObject
     * through apiJsonResponse. Which number is the first page is not decided in this class.
     */
    public void getOrders(int userId, int pageNumber){
        call = apiService.getOrders("YOUR_API_CODE", userId, pageNumber);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The page's items and any paging fields stay inside this object for the
                    // listener to read.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends a numeric limit on how many orders to return. The reply is a JSON array through
     * apiJsonArrayResponse, and the limit is not enforced on the result here.
     */
    public void getOrdersLimited(int userId, int limit){
        call = apiService.getOrdersLimited("YOUR_API_CODE", userId, limit);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // The array may hold fewer elements than the limit. Its length is not compared
                    // with the limit.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * The id here is an order id. The reply is the order's items as a top-level JSON array,
     * delivered through apiJsonArrayResponse.
     */
    public void getOrderStockItems(int id){
        call = apiService.getOrderStockItems("YOUR_API_CODE", id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONArray jsonResponse = new JSONArray(responseString);
                    // The parsed array is handed over as is, with one call to the array listener.
                    apiJsonArrayResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonArrayResponse.OnReceivedResponse(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonArrayResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends emailOrderReceipt for the order id and reports the parsed object. No email address is
     * passed from this side.
     */
    public void emailOrderReceipt(int orderId){
        call = apiService.emailOrderReceipt("YOUR_API_CODE", orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The listener learns only that a 2xx object reply came back. Delivery of the
                    // email is not confirmed here.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends the email and a double amount to openPaymentLink. Despite the name, this method only
     * returns the parsed reply object and opens nothing itself.
     */
    public void openPaymentLink(String email, double amount){
        call = apiService.openPaymentLink("YOUR_API_CODE", email, amount);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // Any link in the reply is left inside the object for the listener to extract
                    // and use.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Sends sender and receiver ids as integers, while messageId, message and timestamp go as
     * strings formatted by the caller. None of them is checked or changed here.
     */
    public void sendMessage(int senderId, int receiverId, String messageId, String message, String timestamp){
        call = apiService.sendMessage("YOUR_API_CODE", senderId, receiverId, messageId, message, timestamp);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    Log.e("Response", responseString);
                    // parse json response
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The parsed reply object reaches apiJsonResponse. The message is not stored
                    // locally by this method.
                    apiJsonResponse.OnReceivedResponse(true, jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    apiJsonResponse.OnReceivedResponse(false, null);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                String errorMessage = throwable.toString();
                Log.e(TAG, errorMessage);
                apiJsonResponse.OnReceivedResponse(false, null);
            }
        });
    }

    /**
     * Object-result callback. isSuccessful is true exactly when a 2xx reply body parsed as a
     * JSONObject, and response is then non-null. On every failure path it is false with null.
     */
    public interface ApiJsonResponse {
        void OnReceivedResponse(boolean isSuccessful, JSONObject response);
    }

    /**
     * Array-result callback with the same contract: true with a parsed JSONArray, which may be
     * empty, or false with null after a transport, status, read or parse failure.
     */
    public interface ApiJsonArrayResponse {
        void OnReceivedResponse(boolean isSuccessful, JSONArray response);
    }
}
