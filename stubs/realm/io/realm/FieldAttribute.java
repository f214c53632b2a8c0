// Stands in for Realm's schema field attributes (the store behind them is in-memory).
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
