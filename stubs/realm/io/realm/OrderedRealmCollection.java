// Stands in for Realm's ordered collection interface (the store behind it is in-memory).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
