/*
 * Supplies rows of vehicle pricings for a car-choice list, each showing the vehicle kind, its
 * description, a dollar price and an optional picture from the server. The adapter owns its list,
 * which callers fill through clear and addAll. Only addAll notifies the view, so a clear should be
 * followed by addAll. Images load through the shared Universal Image Loader instance, using a
 * server base URL that is read from resources when the adapter is built.
 */
package com.eldelio.limopedia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldelio.limopedia.R;
import com.eldelio.limopedia.objects.Pricing;
import com.eldelio.limopedia.utils.UIUtils;

import java.util.ArrayList;

public class PricingsListAdapter extends BaseAdapter {

    ArrayList<Pricing> mEntries;
    Context mContext;

    ImageLoader imageLoader;
    /**
     * Base address from resources; each vehicle's image path is appended directly to it.
     */
    public final String SERVER_URL;


    public PricingsListAdapter(Context context) {
        mEntries = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
        mContext = context;
        SERVER_URL = mContext.getString(R.string.app_company_api_url);
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Pricing getItem(int index) {
        return mEntries.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Pricing pricing = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.select_car_item_view, null);

            // Sizing happens once, when the row is inflated, and follows the first pricing bound
            // to it. The image view is resized when an image URL exists and is not the literal
            // text "null"; otherwise the text wrapper is resized.
            if (pricing.getVehicle().getImage() != null && pricing.getVehicle().getImage().getUrl() != null && !pricing.getVehicle().getImage().getUrl().equals("null")) {
                UIUtils.resizePercentageHeightView(convertView.findViewById(R.id.select_car_item_car_image_view), (Activity) mContext);
            } else {
                UIUtils.resizePercentageHeightView(convertView.findViewById(R.id.select_car_item_car_text_wraper), (Activity) mContext);
            }
        }

        TextView car1 = (TextView) convertView.findViewById(R.id.car1);
        TextView car2 = (TextView) convertView.findViewById(R.id.car2);
        TextView price = (TextView) convertView.findViewById(R.id.select_car_item_price);
        ImageView carImageView = (ImageView) convertView.findViewById(R.id.select_car_item_car_image_view);

        car1.setText(pricing.getVehicle().getKind());
        car2.setText(pricing.getVehicle().getDescription());
        // The price gets a dollar prefix, so a price of 45 shows as "$45".
        price.setText("$" + pricing.getPrice());

        // Reset to white first so a recycled row does not keep showing the previous vehicle's
        // picture while the new one loads.
        carImageView.setImageResource(android.R.color.white);
        if (pricing.getVehicle().getImage() != null && pricing.getVehicle().getImage ().getUrl() != null && !pricing.getVehicle().getImage ().getUrl().equals("null")) {
            // a recycled row may have hidden the image view
            carImageView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(SERVER_URL+pricing.getVehicle().getImage ().getUrl(), carImageView);
        } else {
            carImageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Empties the entries without notifying the view.
     */
    public void clear() {
        mEntries.clear();
    }

    /**
     * Appends to the existing entries, so callers clear first to replace the list.
     */
    public void addAll(ArrayList<Pricing> pricingsList) {
        mEntries.addAll(pricingsList);
        notifyDataSetChanged();
    }

}
