/*
 * Supplies the drop-down rows of a business spinner, showing each business's name on a white
 * background.
 */
package com.brireto.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brireto.realm.Business;

import java.util.List;

public class BusinessSpinnerAdapter extends ArrayAdapter<Business> {

    /**
     * Layout used for each drop-down row; its root view must be a TextView because getDropDownView
     * casts it.
     */
    int mViewResource;

    public BusinessSpinnerAdapter(@NonNull Context context, int resource, @NonNull List<Business> objects) {
        super(context, resource, objects);

        mViewResource = resource;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated and tagged with its holder; a recycled row gives its holder back
        // through the tag, so the text view is not looked up again.
        if (convertView == null) {
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(mViewResource, parent, false);
            holder = new ViewHolder(textView);
            textView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Business business = getItem(position);
        if (business != null) {
            holder.textView.setText(business.getName());
        }

        // Set on every call, new or recycled, so each drop-down row is white.
        holder.textView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        return holder.textView;
    }

    private static class ViewHolder {
        TextView textView;

        ViewHolder(TextView textView) {
            this.textView = textView;
        }
    }
}
