/*
 * Callback through which data managers report a save or delete outcome, with an error message and
 * string resource id.
 */
package com.brireto.datamanagers;

public interface ActionListener<T> {
    void onSuccess(T object);

    void onError(String errMsg, int errId);
}
