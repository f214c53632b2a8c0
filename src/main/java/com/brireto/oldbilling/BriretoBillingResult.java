package com.brireto.oldbilling;

/**
 * A billing response code with its message, as BriretoBillingException carries it.
 */
public class BriretoBillingResult {
    int mResponse;
    String mMessage;

    public BriretoBillingResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
}
