/*
 * Shows the user's promo codes and voucher codes in two lists, each in its own container, with a
 * shared progress view and a shared empty view. fetchDiscountCodes runs a connectivity check and
 * then one Api request that returns both kinds of code. processDiscountCodes turns each JSON array
 * into DiscountCode models, stores them in the matching field and passes them to
 * displayInformation. showEmptyViewIfNeeded reads both fields, so the empty view appears only when
 * neither list holds codes. A fetch starts on every onResume and on each swipe-to-refresh, and
 * only a full refresh hides the lists and shows the progress view while it waits.
 */
package com.lanlano.liquifyzm;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlano.liquifyzm.adapters.DiscountCodesRvAdapter;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.DiscountCode;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.tasks.InternetCheck;
import com.lanlano.liquifyzm.utils.Liquify;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDiscountCodes extends AppCompatActivity {

    private ActionBar ab;
    /**
     * Last loaded promo codes. A successful load replaces this list rather than appending to it,
     * and onResume and showEmptyViewIfNeeded read it to decide what to show.
     */
    private ArrayList<DiscountCode> promoCodes;
    /**
     * Same role as promoCodes, for voucher codes.
     */
    private ArrayList<DiscountCode> voucherCodes;
    private DiscountCodesRvAdapter promoCodesAdapter;
    private DiscountCodesRvAdapter voucherCodesAdapter;
    /**
     * Each RecyclerView needs its own layout manager instance, because one manager cannot serve
     * two views.
     */
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.LayoutManager layoutManager1;
    private RecyclerView rv;
    private RecyclerView rv1;
    /**
     * The progress and empty views are shared by both lists, while the two containers below show
     * or hide each list separately.
     */
    private LinearLayout progressView;
    private LinearLayout emptyView;
    private LinearLayout promoCodesContainer;
    private LinearLayout voucherCodesContainer;
    private LiquifyDatabase liquifyDb;
    private User user;
    private SwipeRefreshLayout srl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_codes);
        liquifyDb = new LiquifyDatabase(this);
        user = liquifyDb.getCurrentUser();
        srl = findViewById(R.id.srl);
        promoCodesContainer = findViewById(R.id.promoCodesContainer);
        voucherCodesContainer = findViewById(R.id.voucherCodesContainer);
        rv = findViewById(R.id.rv);
        rv1 = findViewById(R.id.rv1);
        progressView = findViewById(R.id.progressView);
        emptyView = findViewById(R.id.emptyView);

        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // initialize layout managers of both recyclerviews
        layoutManager = new LinearLayoutManager(this);
        layoutManager1 = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        rv1.setLayoutManager(layoutManager1);

        // Created empty here, so the first onResume sees size zero and makes a full refresh.
        promoCodes = new ArrayList<>();
        voucherCodes = new ArrayList<>();

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; during this refresh, progress is shown by the
                // full-refresh progress view instead.
                srl.setRefreshing(false);
                // clear existing data
                if (promoCodes != null) {
                    // Emptying both lists lets showEmptyViewIfNeeded show the empty view if this
                    // fetch fails, since the full refresh has already hidden both containers.
                    promoCodes.clear();
                }
                if (voucherCodes != null) {
                    voucherCodes.clear();
                }
                fetchDiscountCodes(true);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // When codes are already loaded, coming back to the screen refreshes quietly and keeps the
        // lists visible; when nothing is loaded, the progress view is shown. For example, after a
        // load of 2 promo codes and 0 voucher codes, the next resume calls
        // fetchDiscountCodes(false).
        if (promoCodes == null && voucherCodes == null) {
            fetchDiscountCodes(true);
        } else {
            if (promoCodes.size() == 0 && voucherCodes.size() == 0) {
                fetchDiscountCodes(true);
            } else {
                fetchDiscountCodes(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The up arrow closes the screen; the superclass is still called for every item.
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * fullRefresh only controls which views show while waiting; every call makes the same
     * connectivity check and the same request.
     */
    public void fetchDiscountCodes(boolean fullRefresh) {
        Log.e("Fetching", "Discount Codes");
        if (fullRefresh) {
            Log.e("Full Refresh", "True");
            promoCodesContainer.setVisibility(View.GONE);
            voucherCodesContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        new InternetCheck(ActivityDiscountCodes.this, new InternetCheck.InternetCheckResponse() {
            @Override
            public void OnInternetCheckComplete(boolean isConnected) {
                if (isConnected) {
                    new Api(ActivityDiscountCodes.this, new Api.ApiJsonResponse() {
                        @Override
                        public void OnReceivedResponse(boolean success, JSONObject response) {
                            // The swipe spinner is stopped on any reply, whether or not the
                            // request succeeded.
                            srl.setRefreshing(false);
                            if (success) {
                                try {
                                    // Both arrays are required. A missing key, or a bad date in
                                    // the promo list, aborts processing of both types, which ends
                                    // as a failed request does.
                                    JSONArray rawPromoCodes = response.getJSONArray("promo_codes");
                                    JSONArray rawVoucherCodes = response.getJSONArray("voucher_codes");
                                    // Promo codes go first; if that call throws, voucherCodes
                                    // keeps its previous contents and the voucher container keeps
                                    // its previous state.
                                    processDiscountCodes(rawPromoCodes, DiscountCode.TYPE_PROMO);
                                    processDiscountCodes(rawVoucherCodes, DiscountCode.TYPE_VOUCHER);
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                    // Hides the progress view; the empty view appears only when
                                    // both stored lists are empty.
                                    showEmptyViewIfNeeded();
                                    Toast.makeText(ActivityDiscountCodes.this, "Error getting data from server.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // an error has occurred while making the request. show empty view and a toast
                                progressView.setVisibility(View.GONE);
                                showEmptyViewIfNeeded();
                                Toast.makeText(ActivityDiscountCodes.this, "Error getting data from server.", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }).getDiscountCodes(user.getId());
                } else {
                    // no internet, hide progress view, show empty view
                    progressView.setVisibility(View.GONE);
                    showEmptyViewIfNeeded();
                    Toast.makeText(ActivityDiscountCodes.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Parses one array from the reply into models of the given type, then updates that type's
     * field and list. Models are built in a local list first, so a missing key or an unparseable
     * date throws before the field is touched.
     */
    private void processDiscountCodes(JSONArray jsonArray, int codeType) throws JSONException, ParseException {
        if (jsonArray != null) {
            // server replied with a valid response, check if it has any codes
            if (jsonArray.length() > 0) {
                // the server has some codes, so save them to models and a list
                ArrayList<DiscountCode> codes = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject code = jsonArray.getJSONObject(i);
                    DiscountCode model = new DiscountCode();
                    // Every element must have all of these keys; a single missing key throws
                    // JSONException and drops the whole array.
                    model.setId(code.getInt("id"));
                    model.setCodeType(codeType);
                    model.setDiscountType(code.getInt("discount_type"));
                    model.setCode(code.getString("code"));
                    model.setName(code.getString("name"));
                    model.setDescription(code.getString("description"));
                    model.setValue(code.getDouble("value"));
                    model.setDateAdded(Liquify.DATE_FORMAT.parse(code.getString("date_added")));
                    // Only promo codes carry a count and an expiry, so voucher elements are never
                    // asked for these keys.
                    if (codeType == DiscountCode.TYPE_PROMO) {
                        model.setNumAvailable(code.getInt("num_available"));
                        model.setExpiryDateTime(Liquify.DATE_FORMAT.parse(code.getString("expiry_datetime")));
                    }
                    codes.add(model);
                }

                if (codes.size() != 0) {
                    if (codeType == DiscountCode.TYPE_PROMO) {
                        // The field is replaced when the server sent codes. When it sent none,
                        // the branch below empties it and hides its container.
                        promoCodes = codes;
                        // displayInformation builds a new adapter from this list and shows this
                        // type's container, hiding the progress and empty views.
                        displayInformation(promoCodes, codeType);
                    }
                    if (codeType == DiscountCode.TYPE_VOUCHER) {
                        voucherCodes = codes;
                        displayInformation(voucherCodes, codeType);
                    }
                } else {
                    showEmptyViewIfNeeded();
                }

            } else {
                // there are no codes (any more), show empty view
                if (codeType == DiscountCode.TYPE_PROMO) promoCodes = new ArrayList<>();
                if (codeType == DiscountCode.TYPE_VOUCHER) voucherCodes = new ArrayList<>();
                // The empty list makes displayInformation hide this type's container, and the
                // field reset just above lets showEmptyViewIfNeeded see zero codes for this type.
                displayInformation(new ArrayList<DiscountCode>(), codeType);
                showEmptyViewIfNeeded();
            }
        } else {
            // server's response is null, show a toast
            progressView.setVisibility(View.GONE);
            // A null array gets its own toast, separate from the generic request-failure message.
            showEmptyViewIfNeeded();
            Toast.makeText(this, "Empty response from server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The progress view is always hidden here. The empty view is only ever shown here, never
     * hidden; it is hidden by a full refresh or by displayInformation when codes arrive. For
     * example, 0 promo codes and 3 voucher codes leave it as it was.
     */
    private void showEmptyViewIfNeeded() {
        // hide progress view first
        progressView.setVisibility(View.GONE);
        if (promoCodes == null && voucherCodes == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (promoCodes.size() == 0 && voucherCodes.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new adapter for the given type on each call rather than updating the old one, so
     * the list always shows exactly the codes passed in. The two type checks are independent, and
     * an unknown type changes nothing.
     */
    private void displayInformation(ArrayList<DiscountCode> codes, int codeType) {
        if (codeType == DiscountCode.TYPE_PROMO) {
            if (codes.size() != 0) {
                promoCodesAdapter = new DiscountCodesRvAdapter(codes, this, codeType);
                rv.setAdapter(promoCodesAdapter);
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                promoCodesContainer.setVisibility(View.VISIBLE);
            } else {
                // An empty list only hides this type's container; whether the empty view appears
                // is left to showEmptyViewIfNeeded, which checks both types.
                promoCodesContainer.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }
        }

        if (codeType == DiscountCode.TYPE_VOUCHER) {
            if (codes.size() != 0) {
                voucherCodesAdapter = new DiscountCodesRvAdapter(codes, this, codeType);
                rv1.setAdapter(voucherCodesAdapter);
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                voucherCodesContainer.setVisibility(View.VISIBLE);
            } else {
                // The voucher list follows the same rule as promo codes: it hides only its own
                // container and leaves the empty view alone.
                voucherCodesContainer.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }
        }
    }
}
