/*
 * Checked exception around a billing result; each constructor ends in the (result, cause) one,
 * building the result from a code and message when given those.
 */
package com.brireto.oldbilling;

/**
 * Checked exception that carries a BriretoBillingResult; its message always comes from that result.
 */
public class BriretoBillingException extends Exception {
    BriretoBillingResult mResult;

    public BriretoBillingException(BriretoBillingResult result) {
        this(result, null);
    }
    public BriretoBillingException(int response, String message) {
        this(new BriretoBillingResult(response, message));
    }
    public BriretoBillingException(BriretoBillingResult r, Exception cause) {
        // The message is read from r before mResult is assigned, so a null r fails here with
        // NullPointerException.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public BriretoBillingException(int response, String message, Exception cause) {
        this(new BriretoBillingResult(response, message), cause);
    }

    public BriretoBillingResult getResult() { return mResult; }
}
