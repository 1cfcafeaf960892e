/*
 * Stand-in for the store's in-app billing service (a host that is not rebuilt). It answers unpaid:
 * billing is supported, details are given only for the in-app products that its caller lists, and
 * no purchase is owned until a test's own call to pay() buys one. Nothing signs purchases, so
 * every purchase it reports fails the app's signature check.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final List<String> products;
    /** Owned purchases by purchase token: their product id and their data. */
    private final Map<String, String[]> owned = new ConcurrentHashMap<String, String[]>();
    private int purchaseCount;

    public BillingService(Context context, String... products) {
        this.context = context;
        this.products = Arrays.asList(products);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if ("inapp".equals(type) && products.contains(sku)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\"}");
            }
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!products.contains(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owns(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : "inapp".equals(type) ? owned.values() : new ArrayList<String[]>()) {
            data.add(purchase[1]);
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /**
     * A test's own call: the player pays for the product on the purchase screen. The product is
     * owned from then on, and the screen's answer, unsigned, is returned.
     */
    public Intent pay(String sku, String developerPayload) throws JSONException {
        String token = "token-" + (++purchaseCount) + "-" + sku;
        String json = new JSONObject().put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        owned.put(token, new String[] {sku, json});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private boolean owns(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
