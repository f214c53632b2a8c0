// Stands in for Realm's marker interface of storable classes (the store behind it is in-memory).
package io.realm;

public interface RealmModel {
}
