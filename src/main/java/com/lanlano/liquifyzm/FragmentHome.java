/*
 * Shows the home screen: a picture carousel, a deals strip, a recommendations strip, a fixed grid
 * of drink categories, and buttons for ordering and contact dialogs. onCreate must run first,
 * because it sets activityHome and prefs, which onCreateView uses. onCreateView restores the
 * deals, recommendations and carousel names saved as JSON in SharedPreferences and shows them at
 * once. It then refreshes each list through InternetCheck, Api and processData, which saves the
 * new list and shows it. The display methods share dealStockItems and recStockItems, so only one
 * of the two strips is visible at a time, and onResume refreshes the carousel names on each
 * resume.
 */
package com.lanlano.liquifyzm;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.lanlano.liquifyzm.adapters.FragmentHomeItemsRvAdapter;
import com.lanlano.liquifyzm.adapters.RecommendedStockItemsRvAdapter;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.api.ServerConstants;
import com.lanlano.liquifyzm.models.HomeItem;
import com.lanlano.liquifyzm.models.StockItem;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.tasks.SaveImageTask;
import com.lanlano.liquifyzm.utils.Liquify;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment {

    /**
     * Set from getActivity() in onCreate and used as the Context for dialogs, adapters, network
     * tasks and file paths, so it is null until onCreate has run.
     */
    public ActivityHome activityHome;


    //Stock Related Variables
    private CarouselView carouselView;
    /**
     * These containers wrap the deals and recommendations lists, and their visibility is switched
     * between them so that only one strip shows.
     */
    private LinearLayout dealsContainer, recContainer;
    private RecyclerView dealsRv, recRv, rv;
    private RecommendedStockItemsRvAdapter dealsAdapter, recAdapter;
    /**
     * Start as null and stay null until cached JSON or a server response fills them; the display
     * methods read null as "not known yet".
     */
    private ArrayList<StockItem> dealStockItems, recStockItems;
    private ArrayList<String> carouselImageNames;
    /**
     * Set in onCreateView only when a cached list parses to an empty list; true makes the matching
     * fetch hide its strip before loading.
     */
    private boolean isRecFirstTime = false, isDealsFirstTime = false;
    /**
     * Tags passed to processData to pick which list a server response fills; they are compared
     * with equals.
     */
    static String TYPE_RECOMMENDATIONS = "recommendations", TYPE_DEALS = "deals";
    /**
     * Shared by both fetches: each sets it true on start, and whichever finishes first sets it
     * false.
     */
    public boolean isLoading = false;
    private TextView copyrightMsg;
    private ImageListener carouselImageListener;
    private LinearLayout boPreOrder, boWholesale, boContactUs, boFeedback;

    //Shared Preferences
    private SharedPreferences prefs;

    /**
     * The ten fixed category tiles built by getHomeItems.
     */
    private ArrayList<HomeItem> items;
    private FragmentHomeItemsRvAdapter adapter;

    /**
     * Image options shared by carousel loads, with memory and disk caching on and no placeholders
     * for loading, empty or failed images.
     */
    private DisplayImageOptions options;

    /**
     * Read from prefs in onCreateView, where it defaults to 0, and sent with the recommendations
     * request.
     */
    int userId;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs the host activity to be an ActivityHome; getSupportActionBar can still
        // return null, so the title is set only when a bar exists.
        activityHome = (ActivityHome) getActivity();
        ActionBar actionBar = activityHome.getSupportActionBar();
        prefs = PreferenceManager.getDefaultSharedPreferences(activityHome);
        if (actionBar != null) {
            actionBar.setTitle("Liquify");
        }

        // ImageLoader is a process-wide singleton, so it is set up only if nothing has initialised
        // it yet; calling displayImage before init would fail.
        if(!ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity())); // Create Default configuration
        }

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Clear Image Cache Once
        if(prefs.getBoolean("v30FirstTime", true)){
            // Runs once per install: the flag defaults to true, and after both caches are cleared
            // it is stored as false, so later launches skip this step.
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();

            prefs.edit().putBoolean("v30FirstTime", false).apply();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // A missing user_id gives 0.
        userId = prefs.getInt("user_id", 0);

        String dealItemsJson = prefs.getString("deal_items", null);
        String recommendedItemsJson = prefs.getString("recommended_items", null);
        String carouselImageNamesJson = prefs.getString("carousel_image_names", null);
        // Each cached list is restored only if its key exists, so a list removed by saveDealItems
        // or saveRecommendedItems stays null here.
        if(dealItemsJson != null){
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<StockItem>>(){}.getType();
            dealStockItems = gson.fromJson(dealItemsJson, type);
        }
        if(recommendedItemsJson != null){
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<StockItem>>(){}.getType();
            recStockItems = gson.fromJson(recommendedItemsJson, type);
        }
        if(carouselImageNamesJson != null){
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            carouselImageNames = gson.fromJson(carouselImageNamesJson, type);
        }
        carouselView = v.findViewById(R.id.carouselView);
        dealsContainer = v.findViewById(R.id.dealsContainer);
        recContainer = v.findViewById(R.id.recContainer);
        dealsRv = v.findViewById(R.id.dealsRv);
        recRv = v.findViewById(R.id.recRv);
        rv = v.findViewById(R.id.rv);
        boPreOrder = v.findViewById(R.id.boPreOrder);
        boWholesale = v.findViewById(R.id.boWholesale);
        boContactUs = v.findViewById(R.id.boContactUs);
        boFeedback = v.findViewById(R.id.boFeedback);
        copyrightMsg = v.findViewById(R.id.copyrightMsg);

        DisplayMetrics metrics = new DisplayMetrics();
        // Only the width is used, to size the carousel; the height is only logged.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        Log.e("Screen Dimens", "Width: " + width + " | Height: " + height);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) carouselView.getLayoutParams();
        // Makes the carousel twice as wide as it is tall; for example, a 1080-pixel-wide screen
        // gives a 540-pixel-tall carousel.
        params.height = width /2;
        carouselView.setLayoutParams(params);

        dealsRv.setLayoutManager(new LinearLayoutManager(activityHome, LinearLayoutManager.HORIZONTAL, false));
        recRv.setLayoutManager(new LinearLayoutManager(activityHome, LinearLayoutManager.HORIZONTAL, false));
        rv.setLayoutManager(new LinearLayoutManager(activityHome));

        copyrightMsg.setText("© "+ Calendar.getInstance().get(Calendar.YEAR) + " Sample Trading Ltd - All Rights Reserved");

        // Cached lists are shown before the network refresh, so the screen is filled at once; an
        // empty cached list marks a first run and shows nothing.
        if(dealStockItems != null){
            isDealsFirstTime = dealStockItems.size() == 0;
            if(!isDealsFirstTime){
                displayDealsInformation(dealStockItems);
            }
        }
        if(recStockItems != null){
            isRecFirstTime = recStockItems.size() == 0;
            if(!isRecFirstTime){
                displayRecInformation(recStockItems);
            }
        }

        carouselImageListener = new ImageListener() {
            @Override
            public void setImageForPosition( final int position, final ImageView imageView) {
                // Does nothing while no names are known, which leaves the page blank.
                if(carouselImageNames != null) {
                    // Checks for a saved copy under the app's external "images" folder, named
                    // "carousel_" plus the image name.
                    File storedImageFile = new File(activityHome.getExternalFilesDir("images") + File.separator + "carousel_" + carouselImageNames.get(position));
                    if (storedImageFile.exists()) {
                        Log.e("Carousel Image", "Exists");
                        ImageLoader.getInstance().displayImage(Uri.fromFile(storedImageFile).toString(), imageView, options);
                    } else {
                        Log.e("Carousel Image", "Doesn't Exist");

                        final String imageUrl =  ServerConstants.BASE_URL + "res/images/carousel/" + carouselImageNames.get(position);
                        ImageLoader.getInstance().displayImage(imageUrl, imageView, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    // Sets the bitmap on the captured imageView, then saves it
                                    // under the same "carousel_" name the file check above looks
                                    // for.
                                    imageView.setImageBitmap(loadedImage);

                                    SaveImageTask saveImageTask = new SaveImageTask(activityHome, loadedImage, "carousel_" + carouselImageNames.get(position), new SaveImageTask.OnCompletionListener() {
                                        @Override
                                        public void onTaskComplete(int result, String path) {
                                            if(result == SaveImageTask.SUCCESSFUL){
                                                Log.e("Carousel", "Image saved");
                                            }
                                        }
                                    });
                                    saveImageTask.execute();
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }
                }
            }
        };
        carouselView.setImageListener(carouselImageListener);
        // Without names no page count is set; onResume sets it once names arrive from the server.
        if(carouselImageNames != null) {
            carouselView.setPageCount(carouselImageNames.size());
        }


        boPreOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog("preOrder");
            }
        });

        boWholesale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog("wholesale");
            }
        });

        boContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item indexes map in order: 0 and 1 place a call through their own Liquify
                // helpers, and 2 opens email with an empty subject.
                final String[] contacts = {"Call Airtel", "Call MTN", "Send Email"};
                AlertDialog.Builder builder = new AlertDialog.Builder(activityHome);
                builder.setTitle("Contact Us");
                builder.setItems(contacts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i) {
                        if(i == 0){
                            Liquify.callSupport(activityHome);
                        }
                        if(i == 1){
                            Liquify.callSupportMTN(activityHome);
                        }
                        if(i == 2){
                            Liquify.sendEmail(activityHome, "");
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        boFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Liquify.sendFeedback(activityHome);
            }
        });

        // Both fetches run at once and may finish in either order; the display methods handle both
        // orders.
        fetchDeals(false);
        fetchRecommendations(false);
        getHomeItems();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreateView, so carouselView is already set. A null list is
        // ignored, and a non-null list replaces the names, saves them and updates the page count.
        Liquify.getCarouselImages(getActivity(), new Liquify.CarouselImagesReceivedListener() {
            @Override
            public void OnImagesReceived(ArrayList<String> images) {
                if(images != null){
                    for(String name: images){
                        Log.e("Carousel Image", name);
                    }
                    carouselImageNames = images;
                    saveCarouselImageNames(carouselImageNames);
                    carouselView.setPageCount(carouselImageNames.size());
                }
            }
        });
    }

    /**
     * Builds the category tiles in a fixed order. Each HomeItem takes a drawable, a label and a
     * second string, which is not always the label; for example, "Others" carries "Liqueur".
     */
    private void getHomeItems(){
        items = new ArrayList<>();
        HomeItem whiskey = new HomeItem(R.drawable.home_whiskey, "Whiskey", "Whiskey");
        HomeItem vodka = new HomeItem(R.drawable.home_vodka, "Vodka", "Vodka");
        HomeItem gin = new HomeItem(R.drawable.home_gin, "Gin", "Gin");
        HomeItem wine = new HomeItem(R.drawable.home_wine, "Wine", "Wine");
        HomeItem others = new HomeItem(R.drawable.home_liqueur, "Others", "Liqueur");
        HomeItem beers = new HomeItem(R.drawable.home_beer, "Beers", "Beer");
        HomeItem ciders = new HomeItem(R.drawable.home_cider, "Ciders", "Cider");
        HomeItem drinks = new HomeItem(R.drawable.home_drinks, "Drinks/Mixers", "Drinks_Mixers");
        HomeItem addons = new HomeItem(R.drawable.home_other, "Add-ons", "Add-ons");
        HomeItem nibbles = new HomeItem(R.drawable.home_nibbles, "Nibbles", "Nibbles");

        items.add(whiskey);
        items.add(vodka);
        items.add(gin);
        items.add(wine);
        items.add(others);
        items.add(beers);
        items.add(ciders);
        items.add(drinks);
        items.add(addons);
        items.add(nibbles);

        adapter = new FragmentHomeItemsRvAdapter(items, activityHome);
        rv.setAdapter(adapter);
    }

    /**
     * Checks connectivity first and requests deals only when online. Success goes to processData;
     * a failed response hides the deals strip; no connection only clears isLoading and leaves the
     * cached strip as it was.
     */
    private void fetchDeals(final boolean isSwipeToRefresh){
        isLoading = true;
        // On a first run or a swipe refresh the strip is hidden while loading; otherwise the
        // cached deals stay visible until new ones replace them.
        if(isDealsFirstTime || isSwipeToRefresh){
            dealsContainer.setVisibility(View.GONE);
        }
        final InternetCheck check = new InternetCheck(activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if(isConnected){
                    Api api = new Api(activityHome, new Api.ApiJsonArrayResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONArray response) {
                            if(success){
                                try {
                                    processData(response, TYPE_DEALS);
                                } catch (JSONException | ParseException e) {
                                    isLoading = false;
                                    e.printStackTrace();
                                }
                            } else {
                                isLoading = false;
                                dealsContainer.setVisibility(View.GONE);
                                Log.e("FragmentHome", "Error getting data from server.");
                            }
                        }
                    });
                    api.getStockDeals();
                } else {
                    isLoading = false;
                    Log.e("FragmentHome", "No internet connection");
                }
            }
        });
        check.execute();
    }

    /**
     * Same flow as fetchDeals, but it calls getStockRecommendations with userId and works on the
     * recommendations strip.
     */
    private void fetchRecommendations(final boolean isSwipeToRefresh){
        isLoading = true;
        if(isRecFirstTime || isSwipeToRefresh){
            recContainer.setVisibility(View.GONE);
        }
        final InternetCheck check = new InternetCheck(activityHome, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if(isConnected){
                    Api api = new Api(activityHome, new Api.ApiJsonArrayResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONArray response) {
                            if(success){
                                try {
                                    processData(response, TYPE_RECOMMENDATIONS);
                                } catch (JSONException | ParseException e) {
                                    isLoading = false;
                                    e.printStackTrace();
                                }
                            } else {
                                isLoading = false;
                                recContainer.setVisibility(View.GONE);
                                Log.e("FragmentHome", "Error getting data from server.");
                            }
                        }
                    });
                    api.getStockRecommendations(userId);
                } else {
                    isLoading = false;
                    Log.e("FragmentHome", "No internet connection");
                }
            }
        });
        check.execute();
    }

    /**
     * Turns each array element into a StockItem, reading every listed key. A missing key or a bad
     * date throws, and the list, cache and display are then left unchanged for the caller to
     * handle.
     */
    private void processData(JSONArray response, String type) throws JSONException, ParseException {
        // A null response only logs. An empty array still goes through the steps below, which
        // removes the saved list and, for deals, hides the strip.
        if(response != null){
            ArrayList<StockItem> stockItems = new ArrayList<>();
            if(response.length() > 0){
                for(int i = 0; i < response.length(); i++){
                    JSONObject object = response.getJSONObject(i);
                    StockItem s = new StockItem();
                    s.setId(object.getInt("id"));
                    s.setName(object.getString("name"));
                    s.setType(object.getString("type"));
                    s.setPPrice(object.getDouble("p_price"));
                    s.setPrice(object.getDouble("price"));
                    s.setQuantity(object.getInt("quantity"));
                    s.setImageId(object.getString("image_id"));
                    // The date string must match Liquify.DATE_FORMAT, or parse throws
                    // ParseException.
                    s.setDateAdded(Liquify.DATE_FORMAT.parse(object.getString("date_added")));

                    stockItems.add(s);
                }
            }
            // Order matters: the field is set before display, because displayDealsInformation and
            // displayRecInformation each read the other list's field to decide visibility.
            if(type.equals(TYPE_DEALS)){
                dealStockItems = stockItems;
                saveDealItems(stockItems);
                displayDealsInformation(stockItems);
            }
            if(type.equals(TYPE_RECOMMENDATIONS)){
                recStockItems = stockItems;
                saveRecommendedItems(stockItems);
                displayRecInformation(stockItems);
            }
        } else {
            Log.e("FragmentHome", "Error response from server.");
        }

        // Cleared only after a non-throwing run; on an exception the callers clear it.
        isLoading = false;
    }

    private void displayDealsInformation(ArrayList<StockItem> stockItems){
        Log.e("DealsInfo", "Displaying");
        dealsAdapter = new RecommendedStockItemsRvAdapter(stockItems, this);
        dealsRv.setAdapter(dealsAdapter);
        // Deals need at least 4 items to appear. For example, 4 items show the strip, and 3 items
        // hide it even though the adapter is still set. Recommendations show whenever deals don't,
        // also when these arrived first and were hidden for the deals held then.
        if(stockItems.size() > 3){
            dealsContainer.setVisibility(View.VISIBLE);
            recContainer.setVisibility(View.GONE);
        } else {
            dealsContainer.setVisibility(View.GONE);
            // While recommendations are still null, neither strip is shown; displayRecInformation
            // shows them when they arrive.
            if(recStockItems != null){
                recContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors displayDealsInformation. For example, with 5 deals held, arriving recommendations
     * stay hidden; with 2 deals, recommendations show and deals hide; with no deals known yet,
     * recommendations show.
     */
    private void displayRecInformation(ArrayList<StockItem> stockItems){
        Log.e("RecInfo", "Displaying");
        recAdapter = new RecommendedStockItemsRvAdapter(stockItems, this);
        recRv.setAdapter(recAdapter);

        if(dealStockItems != null){
            if (dealStockItems.size() > 3) {
                recContainer.setVisibility(View.GONE);
            } else{
                recContainer.setVisibility(View.VISIBLE);
                dealsContainer.setVisibility(View.GONE);
            }
        } else {
            recContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * An empty list removes the key rather than storing "[]", so the next onCreateView sees null
     * and does not mark a first run.
     */
    private void saveDealItems(ArrayList<StockItem> items){
        if(items.size() > 0){
            Gson gson = new Gson();
            String json = gson.toJson(items);
            prefs.edit().putString("deal_items", json).apply();
        } else {
            prefs.edit().remove("deal_items").apply();
        }
    }
    private void saveRecommendedItems(ArrayList<StockItem> items){
        if(items.size() > 0){
            Gson gson = new Gson();
            String json = gson.toJson(items);
            prefs.edit().putString("recommended_items", json).apply();
        } else {
            prefs.edit().remove("recommended_items").apply();
        }
    }
    /**
     * Always stores the list, even an empty one, which then gives the carousel zero pages on
     * restore.
     */
    private void saveCarouselImageNames(ArrayList<String> names){
        Gson gson = new Gson();
        String json = gson.toJson(names);
        prefs.edit().putString("carousel_image_names", json).apply();
    }

    /**
     * Expects "preOrder" or "wholesale"; any other id gives a dialog with no title or message,
     * only Call and Close.
     */
    private void openDialog(String id){

        AlertDialog.Builder builder = new AlertDialog.Builder(activityHome);
        if(id.equals("preOrder")){
            builder.setTitle("Pre-Order");
            builder.setMessage("Liquify gives you the ability to pre-order drinks for yourself or friends" +
                    " or for upcoming parties or events. All you have to do is email or call us with all " +
                    "your order details and we'll handle the rest! If your orders contain items that may be" +
                    " currently unavailable on our platform, kindly allow about 24hrs-48hrs time before your" +
                    " requested delivery date to allow us enough time to source your items. \n\nContact us for your pre-orders now!");

            builder.setPositiveButton("Email", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Liquify.sendEmail(activityHome, "Pre-Order Request");
                }
            });
        }
        if(id.equals("wholesale")){
            builder.setTitle("Wholesale Inquiry");
            builder.setMessage("We offer wholesale services for customers wishing to order bulk quantities of our stock. If you require supply of stock at wholesale price kindly email us and we'll be able to provide you with our wholesale price list and other associated details. Terms and conditions apply.");
            builder.setPositiveButton("Email", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Liquify.sendEmail(activityHome, "Wholesale Inquiry");
                }
            });
        }
        // Added for every id, and always calls the same support line, whichever dialog is open.
        builder.setNeutralButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Liquify.callSupport(activityHome);
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
