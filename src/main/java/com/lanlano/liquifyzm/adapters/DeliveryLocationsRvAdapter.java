/*
 * Lists saved delivery locations and lets the user pick one as the default. The choice is stored
 * in the default SharedPreferences under "default_delivery_location_id"; the constructor reads it
 * to find the preselected location. Tapping a row writes that row's id there, makes it the
 * selected item and redraws, so only its check mark shows. getSelectedItem gives the owner the
 * current choice.
 */
package com.lanlano.liquifyzm.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.models.DeliveryLocation;

import java.util.ArrayList;

public class DeliveryLocationsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context c;
    private final ArrayList<DeliveryLocation> items;
    /**
     * Stays null when no location has the stored id, including when nothing has been stored yet
     * and no location has id 0.
     */
    private DeliveryLocation selectedItem = null;
    private final SharedPreferences prefs;

    public DeliveryLocationsRvAdapter(ArrayList<DeliveryLocation> items, Context selectDeliveryLocationActivity){
        this.items = items;
        this.c = selectDeliveryLocationActivity;

        prefs = PreferenceManager.getDefaultSharedPreferences(c);

        int selectedId = prefs.getInt("default_delivery_location_id", 0);
        // The loop does not stop at the first match, so among duplicate ids the last one is
        // selected.
        for (DeliveryLocation deliveryLocation : items){
            if (deliveryLocation.getId() == selectedId){
                selectedItem = deliveryLocation;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // load view
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.activity_my_locations_picker_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ViewHolder){
            ViewHolder viewHolder = (ViewHolder) holder;

            // Get item
            DeliveryLocation item = items.get(position);

            // Set location image icon (0 default, 1 home, 2 work, 3 friend)
            Bitmap bitmap = null;
            // Type 0 to 3 picks an icon; any other value leaves the bitmap null and clears the
            // image. Each bind decodes the resource again.
            if (item.getType() == 0){
                bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.location_default);
            }
            if (item.getType() == 1){
                bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.location_home);
            }
            if (item.getType() == 2){
                bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.location_work);
            }
            if (item.getType() == 3){
                bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.location_friend);
            }
            viewHolder.image.setImageBitmap(bitmap);

            // Set location name
            viewHolder.name.setText(item.getName());

            // Set location address
            viewHolder.locationName.setText(item.getLocationName());

            // Set coordinates
            viewHolder.locationCoords.setText(
                    "(" + String.format("%.4f", item.getLocationCoordinates().latitude)
                            + "," + String.format("%.4f", item.getLocationCoordinates().longitude) + ")");

            // Show check mark if default location
            if (selectedItem != null && selectedItem.getId() == item.getId()){
                // Compared by id rather than by object, so a selection still matches an equal
                // location instance.
                viewHolder.checkMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkMark.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position){
        return items.get(position).getId();
    }

    /**
     * Linear search by id; returns null when no location matches.
     */
    private DeliveryLocation getItemById(int itemId){
        for (int i=0; i<items.size(); i++){
            if (items.get(i).getId() == itemId){
                return items.get(i);
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * May be null when no default has been chosen or the stored id matches nothing.
     */
    public DeliveryLocation getSelectedItem(){
        return selectedItem;
    }

    /**
     * Not static, so its click listener can reach prefs, items and selectedItem of the adapter.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout container;
        final ImageView image;
        final TextView name;
        final TextView locationName;
        final TextView locationCoords;
        final ImageView checkMark;

        ViewHolder(View view){
            super(view);
            container = view.findViewById(R.id.container);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            locationName = view.findViewById(R.id.locationName);
            locationCoords = view.findViewById(R.id.locationCoords);
            checkMark = view.findViewById(R.id.checkMark);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap before the list has been laid out again finds no position yet
                    // and is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("default_delivery_location_id", items.get(getAdapterPosition()).getId());
                    // commit writes synchronously, so the new default is stored before the
                    // selection and redraw change.
                    editor.commit();
                    selectedItem = items.get(getAdapterPosition());
                    // Every row is redrawn so the old check mark hides and the new one shows.
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Its only action is a toast; it holds no data from the list.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout container;

        FooterViewHolder(View view){
            super(view);
            container = view.findViewById(R.id.container);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(c, "Open Map", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
