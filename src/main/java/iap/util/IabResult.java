package iap.util;

import org.json.JSONObject;

/**
 * The outcome of an in-app billing operation: the store's response code, or one of IabHelper's
 * own negative codes, and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toJsonString() {
        return "{\"response\": " + response + ", \"message\": " + JSONObject.quote(message) + "}";
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
