package com.brireto.realm;

/**
 * Sync state of a stored model, as bits: 0 clean, 1 dirty (to push), 2 deleted (to delete on the
 * server), 4 marked during a pull (not sent by the server, so removed afterwards).
 */
public interface HasFlags {
    int getFlags();

    void setFlags(int flags);
}
