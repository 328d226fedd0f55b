/*
 * Shows home-screen items as cards, each with a name and a drawable image loaded through the
 * shared image loader. Tapping a card turns its HomeItem into JSON with Gson and opens
 * ActivityViewStock with that JSON in the "item" extra. The constructor builds one set of display
 * options used for every image and sets up the image loader if nothing has yet.
 */
package com.lanlano.liquifyzm.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanlano.liquifyzm.ActivityViewStock;
import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.models.HomeItem;

import java.util.ArrayList;

public class FragmentHomeItemsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<HomeItem> items;
    private final DisplayImageOptions options;
    private final Context context;

    public FragmentHomeItemsRvAdapter(ArrayList<HomeItem> items, Context context) {
        this.items = items;
        this.context = context;

        // No placeholder is set for loading, empty or failed images. Loaded images fade in over
        // 400 ms and are cached in memory and on disk, so scrolling back shows them again without
        // reloading.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .displayer(new FadeInBitmapDisplayer(400))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating without a parent means the root's layout_ params from the XML are not applied;
        // the lint warning for that is suppressed.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_home_list_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final HomeItem item = items.get(position);
        final ViewHolder holder = (ViewHolder) viewHolder;
        holder.name.setText(item.getName());

        // Builds the image loader's drawable scheme from the item's resource id, so the image
        // comes from app resources and not from the network.
        final String uri = "drawable://" + item.getImageId();
        ImageLoader.getInstance().displayImage(uri, holder.image, options);

        // A new listener is set on every bind and captures this item, so a recycled card always
        // opens the item it now shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String jsonString = new Gson().toJson(item);

                Intent intent = new Intent(view.getContext(), ActivityViewStock.class);
                intent.putExtra("item", jsonString);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final CardView container;
        final TextView name;
        final ImageView image;

        ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.item);
            image = view.findViewById(R.id.itemImage);
            name = view.findViewById(R.id.itemName);
        }
    }
}
