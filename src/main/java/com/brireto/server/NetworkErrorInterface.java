/*
 * Callback contract separating network failures from server error responses.
 */
package com.brireto.server;

import retrofit2.Response;

public interface NetworkErrorInterface {
    void onNetworkError();
    void onServerError(Response<?> response);
}
