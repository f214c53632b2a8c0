/*
 * Shows a list of CalendarEvent items as single TextView rows holding each event's title. getView
 * hands off to getDropDownView, so the closed view and the dropdown rows share one code path. Rows
 * are reused through a ViewHolder kept in the view's tag. A row click looks up the event at that
 * position again and reports it, with the position, to the listener from setItemClickListener;
 * with no listener or no item, the click does nothing.
 */
package com.brireto.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brireto.R;
import com.brireto.library.CalendarEvent;

import java.util.List;

public class CalendarEventAdapter extends ArrayAdapter<CalendarEvent> {
    private ItemClickedListener listener;
    /**
     * Layout inflated for each new row. Its root must be a TextView, because getDropDownView casts
     * the inflated view to one.
     */
    private int mViewResource ;

    public CalendarEventAdapter(Context context, int resource, List<CalendarEvent> objects) {
        super(context, resource, objects);

        mViewResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, final ViewGroup parent) {
        TextView textView;

        ViewHolder holder;
        if (convertView == null) {
            textView = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(mViewResource, parent, false);
            holder = new ViewHolder(textView);
            textView.setTag(holder);
        } else {
            // A reused row must have been built by this method, or its tag would not hold a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        CalendarEvent e = getItem(position);
        // With no item, a reused row keeps the title from its previous position.
        if (e != null) {
            holder.textView.setText(e.getTitle());
        }

        holder.textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.mainText));
        holder.textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundSecondaryColor));

        // The listener is replaced on every bind, so a reused row reports its current position
        // rather than the one it first showed.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarEvent clickedItem = getItem(position);
                if (clickedItem == null) return;
                if (listener != null) {
                    listener.onItemClicked(clickedItem, position);
                }
            }
        });

        return holder.textView;
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    private static class ViewHolder {
        TextView textView;

        ViewHolder(TextView textView) {
            this.textView = textView;
        }
    }

    public void setItemClickListener(ItemClickedListener listener) {
        this.listener = listener;
    }

    public interface ItemClickedListener {
        void onItemClicked(CalendarEvent event, int position);
    }
}
