/*
 * Shows a list of discount codes in one of two row styles, promo or voucher, picked once per
 * adapter by the codeType given to the constructor. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it from the DiscountCode at that position. Both row styles
 * format the discount the same way, but only promo rows show a count and an expiry date. Each
 * row's view holder copies the code to the clipboard when tapped. The list passed in is held by
 * reference and is read again on every bind, count and click, so removeDiscountCode changes what
 * later reads see.
 */
package com.lanlano.liquifyzm.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.models.DiscountCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DiscountCodesRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "DiscountCodesRvAdapter";
    private ArrayList<DiscountCode> discountCodes;
    private AppCompatActivity activity;
    /**
     * One formatter per adapter, used for both the added and expiry dates, giving a four-digit
     * year, two-digit month and two-digit day joined by hyphens.
     */
    private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Compared against DiscountCode.TYPE_PROMO and TYPE_VOUCHER to choose the row layout for every
     * row in the list.
     */
    private int codeType;

    public DiscountCodesRvAdapter(ArrayList<DiscountCode> discountCodes, AppCompatActivity activity, int codeType) {
        // The image loader is a shared singleton, so it is set up only if no earlier code has done
        // so, and later adapters reuse the first configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        }

        this.discountCodes = discountCodes;
        this.activity = activity;
        this.codeType = codeType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The layout comes from codeType, not from the row. viewType is always 0 because
        // getItemViewType is not overridden.
        if (codeType == DiscountCode.TYPE_PROMO) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discount_code_promo_list_item, viewGroup, false);
            return new PromoCodeViewHolder(view);

        } else if (codeType == DiscountCode.TYPE_VOUCHER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discount_code_voucher_list_item, viewGroup, false);
            return new VoucherCodeViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The two instanceof checks are separate ifs, but only one can match because each holder
        // class extends RecyclerView.ViewHolder directly.
        if (viewHolder instanceof PromoCodeViewHolder) {
            PromoCodeViewHolder holder = (PromoCodeViewHolder) viewHolder;
            DiscountCode item = discountCodes.get(position);

            if (item.getDiscountType() == DiscountCode.DISCOUNT_AMOUNT) {
                // A whole amount loses its ".0": 12.0 formats as "K12.0" and becomes "K12\nOFF",
                // while 12.5 stays "K12.5\nOFF".
                holder.discountText.setText(String.format("K%.1f", item.getValue()).replaceAll("\\.0", "") + "\nOFF");
                holder.discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            } else if (item.getDiscountType() == DiscountCode.DISCOUNT_PERCENTAGE) {
                // Same trimming as the amount case but with a percent sign and no prefix, so 15.0
                // shows as "15%\nOFF".
                holder.discountText.setText(String.format("%.1f", item.getValue()).replaceAll("\\.0", "") + "%\nOFF");
                holder.discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            } else {
                // Any discount type other than amount or percentage is shown as free delivery, in
                // a smaller 14sp font so the two words fit where a number would be.
                holder.discountText.setText("Free\nDelivery");
                holder.discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            }

            holder.name.setText(item.getName());
            holder.code.setText(item.getCode());

            // A count of -1 hides the field; any other count is shown in brackets, so 5 shows as
            // "(5)".
            if (item.getNumAvailable() != -1) {
                holder.numberAvailable.setText(String.format("(%d)", item.getNumAvailable()));
                holder.numberAvailable.setVisibility(View.VISIBLE);
            } else {
                holder.numberAvailable.setVisibility(View.GONE);
            }

            holder.description.setText(item.getDescription());
            holder.dateAdded.setText(DATE_FORMAT.format(item.getDateAdded()));
            // Only promo rows have an expiry field; voucher rows show the added date alone.
            holder.expiryDate.setText("Expiry: " + DATE_FORMAT.format(item.getExpiryDateTime()));
        }

        if (viewHolder instanceof VoucherCodeViewHolder) {
            VoucherCodeViewHolder holder = (VoucherCodeViewHolder) viewHolder;
            DiscountCode item = discountCodes.get(position);

            if (item.getDiscountType() == DiscountCode.DISCOUNT_AMOUNT) {
                holder.discountText.setText(String.format("K%.1f", item.getValue()).replaceAll("\\.0", "") + "\nOFF");
                holder.discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            } else if (item.getDiscountType() == DiscountCode.DISCOUNT_PERCENTAGE) {
                holder.discountText.setText(String.format("%.1f", item.getValue()).replaceAll("\\.0", "") + "%\nOFF");
                holder.discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            } else {
                holder.discountText.setText("Free\nDelivery");
                holder.discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            }

            holder.name.setText(item.getName());
            holder.code.setText(item.getCode());
            holder.description.setText(item.getDescription());
            holder.dateAdded.setText(DATE_FORMAT.format(item.getDateAdded()));
        }
    }

    @Override
    public long getItemId(int i) {
        // Returns the model's own id rather than the position, so an item keeps the same id when
        // rows move.
        return discountCodes.get(i).getId();
    }

    @Override
    public int getItemCount() {
        return discountCodes.size();
    }

    public DiscountCode getItem(int position) {
        return discountCodes.get(position);
    }

    /**
     * Removes every entry whose id equals the given code's id, not only the first. It calls no
     * notify method, so callers that need the rows redrawn must notify the adapter themselves. A
     * null code or list does nothing.
     */
    public void removeDiscountCode(DiscountCode code) {
        if (code != null && discountCodes != null) {
            for (int i = 0; i < discountCodes.size(); i++) {
                if (discountCodes.get(i).getId() == code.getId()) {
                    // the next entry moves up to i, so i is looked at again
                    discountCodes.remove(i--);
                }
            }
        }
    }

    /**
     * Holds the views of a promo row, including the count and expiry fields that voucher rows
     * lack.
     */
    class PromoCodeViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout container, content;
        final TextView discountText;
        final TextView name;
        final TextView code;
        final TextView numberAvailable;
        final TextView description;
        final TextView dateAdded;
        final TextView expiryDate;
        final ImageView delete;

        PromoCodeViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.item);
            content = view.findViewById(R.id.content);
            discountText = view.findViewById(R.id.discountText);
            name = view.findViewById(R.id.name);
            code = view.findViewById(R.id.code);
            numberAvailable = view.findViewById(R.id.numberAvailable);
            description = view.findViewById(R.id.description);
            dateAdded = view.findViewById(R.id.dateAdded);
            expiryDate = view.findViewById(R.id.expiryDate);
            delete = view.findViewById(R.id.delete);

            // Tapping the item copies its code to the clipboard
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the row was bound, so
                    // the code copied follows the row if items have moved since.
                    String code = discountCodes.get(getAdapterPosition()).getCode();
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The label "Promo Code" goes with the clip, and the toast repeats the copied
                    // code to the user.
                    ClipData clip = ClipData.newPlainText("Promo Code", code);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, "Promo Code: " + code + " copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Holds the views of a voucher row; it has the same click behaviour as the promo row but
     * labels the clip and toast "Voucher Code".
     */
    class VoucherCodeViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout container, content;
        final TextView discountText;
        final TextView name;
        final TextView code;
        final TextView description;
        final TextView dateAdded;
        final ImageView delete;

        VoucherCodeViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.item);
            content = view.findViewById(R.id.content);
            discountText = view.findViewById(R.id.discountText);
            name = view.findViewById(R.id.name);
            code = view.findViewById(R.id.code);
            description = view.findViewById(R.id.description);
            dateAdded = view.findViewById(R.id.dateAdded);
            delete = view.findViewById(R.id.delete);

            // Tapping the item copies its code to the clipboard
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String code = discountCodes.get(getAdapterPosition()).getCode();
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Voucher Code", code);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, "Voucher Code: " + code + " copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
