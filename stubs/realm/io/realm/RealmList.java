// Stands in for Realm's list of linked objects. In the in-memory store a managed object's list is a
// plain RealmList; unmanaged objects added to it are stored at commit.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }
}
