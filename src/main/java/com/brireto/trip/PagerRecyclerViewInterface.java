/*
 * Host callbacks for a paged trip list: open a trip modally, track the merge selection, save a
 * trip as business or personal, or pick a calendar event.
 */
package com.brireto.trip;

import com.brireto.model.ClassifiableTrip;

public interface PagerRecyclerViewInterface {
    void makeModal(ClassifiableTrip tripAt);

    void onItemSelectedForMerge();

    void onMergeItemsCleared();

    void saveAsBusiness(ClassifiableTrip classifiableTrip);

    void saveAsPersonal(ClassifiableTrip classifiableTrip);

    void selectEvent(ClassifiableTrip classifiableTrip);
}
