// Stands in for Realm's error for an unrecoverable native failure; the in-memory store never throws it.
package io.realm.exceptions;

public class RealmError extends Error {
    public RealmError(String message) {
        super(message);
    }
}
