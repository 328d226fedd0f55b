package com.lanlano.liquifyzm;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.User;

/**
 * Onboarding step for the home delivery address. It is the map screen in "locationAdd" mode,
 * which saves the first point of a user without an address as the Home location and then
 * finishes; from here that finish goes on to ActivityHome. "Skip" goes to ActivityHome without an
 * address and remembers the choice in skip_home_address.
 */
public class ActivityNewAccountPickDeliveryAddress extends ActivityPickDeliveryLocation {

    private static final int MENU_SKIP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("type", "locationAdd");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SKIP, Menu.NONE, "Skip").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_SKIP) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("skip_home_address", true).apply();

            startActivity(new Intent(this, ActivityHome.class));
            super.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The map screen finishes after saving the home address; the saved coordinates tell that
     * finish apart from leaving with Back or Up.
     */
    @Override
    public void finish() {
        User user = new LiquifyDatabase(this).getCurrentUser();
        if (user != null && user.getDeliveryAddressCoords() != null && !user.getDeliveryAddressCoords().isEmpty()) {
            startActivity(new Intent(this, ActivityHome.class));
        }
        super.finish();
    }
}
