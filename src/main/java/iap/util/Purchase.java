/*
 * Parses a store purchase's JSON once, pulling out the product id, purchase token and developer
 * payload. The original text and the signature are kept unchanged, because the signature check and
 * the inventory need those exact strings.
 */
package iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought from the store: its purchase data as the store sent it, and the store's signature
 * of that data.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;
    private final String developerPayload;

    /**
     * Invalid JSON throws before any field is set. Missing keys read as empty strings through
     * optString, never null, which is what consume tests for an absent token.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
