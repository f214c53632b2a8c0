// Stands in for Realm's sort order (the store behind it is in-memory).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
