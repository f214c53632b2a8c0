// Stands in for Realm's exception for an unusable database file; the in-memory store never throws it.
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {
    public RealmFileException(String message) {
        super(message);
    }
}
