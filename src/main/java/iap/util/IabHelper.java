/*
 * Drives the store's billing service for one app: startSetup binds it and checks version 3
 * support, queries fill an Inventory on a background thread, launchPurchaseFlow opens the purchase
 * screen whose result comes back through handleActivityResult, and consumeAsync spends a bought
 * item. The bound service sits in a field that the other calls read, so they need setup to have
 * connected first; while it is null, their store calls throw and end as failure results.
 * asyncOperation lets only one query, purchase or consume run at a time. Each of these clears that
 * flag before its listener hears the outcome, and the listeners of the threaded calls run on the
 * main looper.
 */
package iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): binds it, queries what is owned and
 * the products' details, starts the purchase screen and consumes purchases. Every purchase that the
 * store reports is checked against the app's RSA public key; one whose signature does not verify
 * is refused.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are the store's own response codes; the negative ones are this class's own,
     * for failures found on this side of the call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types the store's calls take; items are bought and consumed only as inapp, while subs
     * appear only when owned items are queried.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;

    private final Context context;
    private final String publicKey;
    /**
     * Posts the threaded calls' results to the main thread, so their listeners run there.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the binding connects and cleared on disconnect or dispose; every store call reads
     * it.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Name of the one operation under way, or null; it is guarded by the synchronized flag methods
     * and appears in the busy exception's message.
     */
    private String asyncOperation;
    /**
     * Stored only when the purchase screen was started, so handleActivityResult can tell its
     * result from the results of other activities.
     */
    private int purchaseRequestCode;
    /**
     * Non-null only while a purchase screen is open; handleActivityResult, a failed launch and
     * dispose all clear it.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by the async starters when another operation still holds the flag; nothing is started
     * then.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Keeps the application context, which binding and package lookups use; the key stays as
     * Base64 text and is decoded on each verification.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    /**
     * The listener hears either from onServiceConnected once the bind completes, or straight away
     * from this call when the device has no billing service or refuses the bind.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Asks whether version 3 supports inapp items; any nonzero code, or a thrown
                    // call mapped to -1001, becomes a failed setup that keeps that code.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing v" + API_VERSION + " is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped; the connection stays registered so dispose still
                // unbinds it.
                service = null;
            }
        };
        // Pinned to the store's package, so the bind goes only to that app's service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // queryIntentServices is checked first, so no bind is tried when nothing answers the
        // action. If bindService returns false, the connection is nulled so that dispose won't
        // unbind what was never bound, and the listener gets code 3.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds only when a bind succeeded, then forgets the service and any open purchase; a
     * purchase screen still showing then finds no listener, and its result is refused.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Public so a caller can release the flag itself; each operation here already calls it when
     * done.
     */
    public synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    /**
     * Owned inapp items are queried first, and subscriptions only if that worked. With
     * querySkuDetails false, the sku lists are ignored and only owned purchases are gathered.
     * Throws at once, starting no thread, if another operation is under way.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
            final List<String> subsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryItems(inventory, ITEM_TYPE_INAPP, querySkuDetails ? itemSkus : null);
                    if (result.isSuccess()) {
                        result = queryItems(inventory, ITEM_TYPE_SUBS, querySkuDetails ? subsSkus : null);
                    }
                } catch (Exception e) {
                    // Any exception, such as a RemoteException or purchase JSON that won't parse,
                    // ends as -1002; the inventory is still handed over, holding whatever was
                    // added before the exception.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                // Cleared before the post, so the listener may start the next operation straight
                // away.
                flagEndAsync();
                final IabResult finalResult = result;
                uiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds the purchases owned of one item type and, when skus is not null, those products' details.
     */
    private IabResult queryItems(Inventory inventory, String itemType, List<String> skus) throws Exception {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, null);
        int response = owned.getInt("RESPONSE_CODE");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // A store error code is passed on as it is; a zero code with either list missing becomes
        // -1002.
        if (response != BILLING_RESPONSE_RESULT_OK || data == null || signatures == null) {
            return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error refreshing inventory (querying owned items).");
        }
        // Both lists are read by the same index, pairing each purchase with its signature. The
        // first purchase that fails verification stops the loop with -1003, and the purchases
        // before it stay in the inventory.
        for (int i = 0; i < data.size(); i++) {
            if (!verifyPurchase(data.get(i), signatures.get(i))) {
                return new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed: " + data.get(i));
            }
            inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
        }
        // A null or empty sku list skips the details call.
        if (skus != null && !skus.isEmpty()) {
            Bundle query = new Bundle();
            // Copied into an ArrayList, the only list type putStringArrayList takes.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            response = details.getInt("RESPONSE_CODE");
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK || list == null) {
                return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Error refreshing inventory (querying prices of items).");
            }
            for (String json : list) {
                // Each details entry must be JSON; one that isn't throws a JSONException out to
                // the caller's catch.
                inventory.addSkuDetails(json);
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Items are bought only as inapp. On success the screen is open, and the operation stays
     * flagged until handleActivityResult. On any failure the flag is cleared and the listener is
     * called, with a null purchase, before this method returns.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // Request code and listener are stored before the screen starts, so a result that
                // comes back can be matched; if the start throws, the listener is cleared again
                // below.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (Exception e) {
            // A null BUY_INTENT, a missing service and a failed start all end here as -1004.
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
        }
        flagEndAsync();
        purchaseListener = null;
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the result of the purchase screen. Returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a matching code with no purchase open, is left for other
        // handlers by returning false.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Listener and flag are cleared before any callback, so the callback may start another
        // operation; a second result for the same code then returns false.
        purchaseListener = null;
        flagEndAsync();
        // No data gives -1002, and data without a RESPONSE_CODE extra counts as 0. For example,
        // RESULT_OK with null data gives -1002 and takes the second branch, so the success branch
        // never reads a null intent.
        int response = data != null ? data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) : IABHELPER_BAD_RESPONSE;
        // A cancel is checked first, so it reports -1005 whatever the response code says.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase;
            try {
                // Parsed before verification so that a failed check can still hand the listener
                // the purchase and its sku.
                purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase whose signature fails is still passed on, with -1003, so the caller must
            // check the result as well as the purchase.
            if (verifyPurchase(json, signature)) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
            }
        }
        return true;
    }

    /**
     * Runs the consume on a new thread and posts the outcome to the main looper; while another
     * operation is under way, it throws and starts nothing.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                flagEndAsync();
                uiHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Checked before the store is called, so these two failures need no bound service.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        // Purchase keeps an empty token when the JSON has none, so an empty token is the missing
        // case.
        if (purchase.getToken().isEmpty()) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Can't consume " + purchase.getSku() + ": no purchase token.");
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            // The store's code is handed back unchanged, so an item already consumed or not owned
            // fails with whatever code the store gives.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (Exception e) {
            // Every exception, including one from a null service, maps to -1001.
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase data against the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // The key is decoded and built on every call. A bad key, bad Base64, null input or a wrong
        // signature all return false, so a verification never ends in an exception. The signature
        // covers the exact UTF-8 bytes of the JSON as the store sent it, which is why Purchase
        // keeps the original text.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }
}
