/*
 * Shows the trip list: a TripAdapter that groups trips by month, filled from a TripDataManager's
 * Realm results. The second constructor installs an adapter subclass that wires click handlers
 * onto each row and asks the manager for another page when the last row is drawn. It then creates
 * the manager and binds its list to the adapter through the container's Realm. A tap opens the
 * trip form; a long press asks for confirmation and then deletes through the manager. It also
 * supplies an add button for the top tab bar.
 */
package com.brireto.trip;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brireto.R;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.baseui.BriretoVGActivity;
import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.TopTabContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.ActionListener;
import com.brireto.datamanagers.TripDataManager;
import com.brireto.realm.Trip;
import com.brireto.server.BriretoBackgroundSyncService;
import com.brireto.trip.adapter.TripAdapter;
import com.brireto.ui.AddTripSheet;
import com.brireto.ui.BackgroundForStatus;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.ListItemClickListener;

import io.realm.RealmResults;

public class TripsListView extends TitledContainedView implements TopTabContainedView.ExternalActionButtons {
    /**
     * Assigned only at the end of the second constructor, after the adapter is set; the adapter's
     * paging check reads it.
     */
    private TripDataManager tripDataManager;
    ListView tripList;
    /**
     * Shared by the click and long-click handlers that addListenersToItem puts on every row;
     * onDestroy sets it to null.
     */
    ListItemClickListener<Trip> itemClickListener = new ListItemClickListener<Trip>() {

        @Override
        public void onItemClicked(final Trip item, int position) {
            // Opens the form for the tapped trip's id with the slide-up/down transition.
            container.goTo(new TripFormVG(BriretoVGActivity.Companion.getVgStack(), item.getId(), null, false, false), BaseViewContainerActivity.slideUpDown);
        }

        @Override
        public void onItemLongClicked(final Trip item, int position) {
            // While the sync service's flag is set, a long press only shows a wait message and
            // nothing is deleted.
            if (BriretoBackgroundSyncService.sSyncing) {
                Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
                return;
            }
            new ConfirmationDialog(getContext(),
                    getResources().getString(R.string.label_confirm),
                    getResources().getString(R.string.prompt_confirm_delete), new Runnable() {

                @Override
                public void run() {
                    // Runs only if the user confirms the dialog; the outcome goes to
                    // deleteListener.
                    tripDataManager.delete(item, deleteListener);
                }

            }).show();
        }

    };
    ActionListener<Void> deleteListener = new ActionListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {

        }

        @Override
        public void onError(String message, int code) {
            // The int overload of makeText treats code as a string resource id.
            Toast.makeText(getContext(), code, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Instantiates a new basic contained view.
     *
     * @param context the context
     * @param attr    the attribute set
     */
    public TripsListView(Context context, AttributeSet attr) {
        super(context, attr);

        // Attaches the list_trip layout to this view, so findViewById below searches it.
        inflate(context, R.layout.list_trip, this);

        // This constructor sets no adapter and no data manager, so getTripAdapter returns null
        // here until one is set.
        tripList = (ListView) findViewById(R.id.list);
    }

    /**
     * Instantiates a new basic ordered list.
     *
     * @param context the context
     */
    public TripsListView(Context context, ViewContainer viewContainer, Bundle arguments) {
        super(context, viewContainer, arguments);

        inflate(context, R.layout.list_trip, this);

        tripList = (ListView) findViewById(R.id.list);

        // Subclasses TripAdapter so each bound row also gets click handlers and triggers paging.
        tripList.setAdapter(new TripAdapter(this) {
            @Override
            protected View getItemView(Trip item, View convertView, ViewGroup parent, int position) {
                View v = super.getItemView(item, convertView, parent, position);
                addListenersToItem(v, item, position);
                BackgroundForStatus.apply(v, item);

                // reaching the last row loads the next page
                if (position == getCount() - 1 && tripDataManager.morePagesAvailable()) {
                    tripDataManager.pullMore();
                }

                return v;
            }
        });

        tripDataManager = new TripDataManager(this);
        RealmResults<Trip> trips = tripDataManager.getList();
        // The adapter groups the manager's results into month sections using the container's
        // Realm.
        getTripAdapter().bindResults(trips, getContainer().getRealm());
    }

    @Override
    public void onDestroy() {
        // Drops the listener references before the base teardown runs.
        itemClickListener = null;
        deleteListener = null;
        super.onDestroy();
    }

    public TripAdapter getTripAdapter(){
        ListAdapter listAdapter = tripList.getAdapter();
        // ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are
        // added, so the real TripAdapter is unwrapped here.
        if (listAdapter instanceof HeaderViewListAdapter){
            return (TripAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        }
        return (TripAdapter) tripList.getAdapter();
    }

    /**
     * Called on every bind, so a recycled row view gets fresh handlers that capture its current
     * trip and position.
     */
    private void addListenersToItem(View itemView, final Trip item,
            final int position) {
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClicked(item, position);
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemClickListener.onItemLongClicked(item, position);
                // Returning true consumes the long press so no click fires after it.
                return true;
            }
        });
    }

    @Override
    public void makeActionButtons(FrameLayout frame) {
        // With a root given, View.inflate returns the frame itself, so the button lookup searches
        // the whole frame.
        View add = View.inflate(frame.getContext(), R.layout.view_add, frame);
        ImageButton addButton = (ImageButton) add.findViewById(R.id.add);
        ((FrameLayout.LayoutParams) addButton.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // show sheet to pick how the user wants to add a trip
                FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                AddTripSheet sheet = new AddTripSheet();
                sheet.show(fm, "AddTripOptions");
            }
        });
    }

    @Override
    public int getTitle() {
        return R.string.label_trips;
    }

}
