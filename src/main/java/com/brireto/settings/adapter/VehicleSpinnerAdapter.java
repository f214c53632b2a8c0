/*
 * Supplies the drop-down rows of a vehicle spinner, each showing the vehicle's name in a TextView
 * on a white background.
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

import com.brireto.realm.Vehicle;

import java.util.List;

public class VehicleSpinnerAdapter extends ArrayAdapter<Vehicle> {

    /**
     * Layout inflated for drop-down rows; getDropDownView casts its root to TextView, so the
     * layout must have a TextView root.
     */
    private int mViewResource;

    public VehicleSpinnerAdapter(@NonNull Context context, int resource, List<Vehicle> objects) {
        super(context, resource, objects);

        mViewResource = resource;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        // Fresh rows store their holder as the tag, and recycled rows are read back through that
        // tag, which holds as long as only this method creates the rows.
        if (convertView == null) {
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(mViewResource, parent, false);
            holder = new ViewHolder(textView);
            textView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Vehicle vehicle = getItem(position);
        if (vehicle != null) {
            holder.textView.setText(vehicle.getName());
        }

        // Applied to every row, so recycled ones are white as well.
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
