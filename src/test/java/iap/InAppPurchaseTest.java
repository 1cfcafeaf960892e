/*
 * Robolectric tests of InAppPurchase against a fake store from Host that sells gold_1 and gold_2,
 * with the native callback replaced by a shadow that records each call's name and first argument.
 * They cover initializing with and without the store, querying product details, a cancelled
 * purchase, a paid purchase that fails its signature check, and consuming in its success and
 * failure cases. The key passed in matches no private key, so every purchase the fake store signs
 * fails verification in IabHelper.
 */
package iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppPurchaseTest.NativeSide.class)
public class InAppPurchaseTest {
    /** The game's native side: each callback's name and first argument. */
    @Implements(InAppPurchase.class)
    public static class NativeSide {
        /**
         * Thread-safe and polled with Host.await, since results arrive asynchronously.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeCallback(String callbackName, Object[] obj) {
            calls.add(callbackName + " " + obj[0]);
        }
    }

    /** The app's public key as the game passes it in; nothing holds a private key for it. */
    private static final String RSA_KEY = "app-public-key";

    private AppActivity activity;
    private BillingService store;

    @Before
    public void start() {
        NativeSide.calls.clear();
        // The store is only built here; installStore runs inside initialize, so a test can first
        // start without it.
        store = Host.store("gold_1", "gold_2");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Waits for the oldest callback and removes it, so successive calls read the callbacks in
     * order.
     */
    private String next() throws InterruptedException {
        Host.await(() -> !NativeSide.calls.isEmpty());
        return NativeSide.calls.remove(0);
    }

    private void initialize() throws InterruptedException {
        Host.installStore(store);
        InAppPurchase.initialize(RSA_KEY);
        assertEquals("onStarted Success", next());
    }

    @Test
    public void initializeReportsWhetherTheStoreIsThere() throws Exception {
        // Without the store installed, setup fails; installing it and initializing again then
        // succeeds.
        InAppPurchase.initialize(RSA_KEY);
        assertEquals("onStarted Failure", next());
        initialize();
    }

    @Test
    public void queryInventoryGivesTheProductsDetails() throws Exception {
        initialize();
        InAppPurchase.queryInventory();
        String call = next();
        assertTrue(call, call.startsWith("onQueryInventoryComplete "));
        JSONObject inventory = new JSONObject(call.substring("onQueryInventoryComplete ".length()));
        // Details come back in the order gold_1, gold_2, and nothing is owned yet.
        assertEquals("gold_1", inventory.getJSONArray("skuDetails").getJSONObject(0).getString("productId"));
        assertEquals("gold_2", inventory.getJSONArray("skuDetails").getJSONObject(1).getString("productId"));
        assertEquals(0, inventory.getJSONArray("purchases").length());
    }

    @Test
    public void buyStartsThePurchaseScreenAndACancelIsAFailedPurchase() throws Exception {
        initialize();
        InAppPurchase.buy("gold_1", "payload");
        // The purchase screen is started under request code 10001, the code the billing helper
        // then matches results against.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        // A cancel with no data reaches the game as a failed purchase with -1005.
        assertTrue(next().startsWith("onFailedPurchase {\"result\":{\"response\": -1005,"));
        // The billing helper took the result: Play Games did not get it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPG")) {
            // No GPG log line names request 10001, showing the result never went on to Play Games.
            assertTrue(item.msg, !item.msg.equals("---------- Request code = 10001"));
        }
    }

    @Test
    public void unsignedPurchasesAreRefused() throws Exception {
        initialize();
        InAppPurchase.buy("gold_2", "payload");
        // The store has taken payment for gold_2, but its signature cannot match the test key. The
        // purchase is refused with -1003, and the product JSON is appended to the callback.
        Intent paid = store.pay("gold_2", "payload");
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);
        String call = next();
        assertTrue(call, call.startsWith("onFailedPurchase {\"result\":{\"response\": -1003,"));
        assertTrue(call, call.endsWith(", \"product\":" + paid.getStringExtra("INAPP_PURCHASE_DATA") + "}"));

        // gold_2 is now owned and its signature fails the same check in queryItems, so the whole
        // inventory query fails.
        InAppPurchase.queryInventory();
        assertEquals("onQueryInventoryComplete Failure", next());
    }

    @Test
    public void consumeOwnedNotOwnedBadJsonAndBusy() throws Exception {
        initialize();
        // Paying for gold_1 makes it owned; consuming it reports onConsume with the same JSON.
        String owned = store.pay("gold_1", "").getStringExtra("INAPP_PURCHASE_DATA");
        InAppPurchase.consume(owned, "inapp", "");
        assertEquals("onConsume " + owned, next());

        // A second consume of the same item gets the store's code 8 passed through.
        InAppPurchase.consume(owned, "inapp", "");
        assertTrue(next().startsWith("onFailedConsume {\"result\":{\"response\": 8,"));

        // Text that is not JSON fails with -999.
        InAppPurchase.consume("{not json", "inapp", "");
        assertTrue(next().startsWith("onFailedConsume {\"result\":{\"response\": -999,"));

        // The buy is never answered, so the purchase still holds the helper's operation flag, and
        // the consume is refused as busy with -998.
        InAppPurchase.buy("gold_2", "");
        InAppPurchase.consume(owned, "inapp", "");
        assertTrue(next().startsWith("onFailedConsume {\"result\":{\"response\": -998,"));
    }
}
