package iap.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a query of the store found: the products' details and the purchases owned.
 */
public class Inventory {
    private final JSONArray skuDetails = new JSONArray();
    private final JSONArray purchases = new JSONArray();

    void addSkuDetails(String json) throws JSONException {
        skuDetails.put(new JSONObject(json));
    }

    /**
     * Each purchase keeps its item type and signature, which consuming it needs back.
     */
    void addPurchase(Purchase purchase) throws JSONException {
        purchases.put(new JSONObject()
                .put("itemType", purchase.getItemType())
                .put("originalJson", purchase.getOriginalJson())
                .put("signature", purchase.getSignature()));
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("skuDetails", skuDetails).put("purchases", purchases).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
