// Stands in for Realm's schema-less object. The in-memory store holds none, so queries on a
// DynamicRealm find nothing.
package io.realm;

public class DynamicRealmObject extends RealmObject {
}
