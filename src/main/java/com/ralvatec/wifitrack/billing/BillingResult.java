package com.ralvatec.wifitrack.billing;

/**
 * A billing response code with its message. Code 0 is success.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "BillingResult " + response + ": " + message;
    }
}
