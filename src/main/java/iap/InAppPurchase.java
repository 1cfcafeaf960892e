/*
 * Connects in-app billing, through IabHelper, to native code through the nativeCallback entry
 * point. initialize must run first: it stores the public key, takes the activity from
 * AppActivity.s_Activity, disposes any earlier helper and starts setup, reporting "onStarted" with
 * "Success" or "Failure". After that, buy, consume and queryInventory start asynchronous helper
 * operations. Static listeners post each outcome to the UI thread and forward it through call,
 * under names such as "onPurchase", "onConsume", "onFailedConsume" and "onQueryInventoryComplete".
 * All state is static, so every caller shares one helper, one activity and one key.
 */
package iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import iap.util.IabHelper;
import iap.util.IabResult;
import iap.util.Inventory;
import iap.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;

public class InAppPurchase {
    /**
     * The one helper used by every method. It is null before initialize and after onDestroy, and
     * the listeners check for null before touching it.
     */
    private static IabHelper inAppPurchaseHelper;
    private static Activity mainActivity = null;
    private static String publicKey = "";
    private static String TAG = "InAppPurchase";

    /**
     * Implemented in native code. It receives a callback name and its arguments, which are usually
     * a single JSON string.
     */
    private static native void nativeCallback(String callbackName, Object[] obj);

   /**
    * Opens the purchase dialog under RC_REQUEST, so the result has to reach the helper through
    * onActivityResult; the outcome then arrives in mPurchaseFinishedListener. When the helper is
    * busy it throws, and the error is only logged, so no callback reaches native code.
    */
   public static void buy(String productID, String developerPayload)
   {
        try {
            inAppPurchaseHelper.launchPurchaseFlow(mainActivity, productID, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        }
        catch (IabHelper.IabAsyncInProgressException ex) {
            Log.d(TAG, "Error launching purchase flow. Another async operation in progress. "+inAppPurchaseHelper+" "+productID+ " "+mPurchaseFinishedListener+" "+developerPayload);
        }
        catch (Exception ex) {
            // Any other exception lands here with the same log text, for example the
            // NullPointerException thrown when initialize has not yet created the helper.
            Log.d(TAG, "Error launching purchase flow. Another async operation in progress. "+inAppPurchaseHelper+" "+productID+ " "+mPurchaseFinishedListener+" "+developerPayload);
        }
    }

    /**
     * Rebuilds the Purchase from the three values that onPurchase handed to native code and
     * consumes it on the UI thread. The result comes back through mConsumeFinishedListener.
     */
    public static void consume(final String purchaseJson, final String itemType, final String signature)
    {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Purchase constructor parses purchaseJson; malformed JSON goes to the
                        // JSONException branch below.
                        Purchase purchase = new Purchase(itemType, purchaseJson, signature);
                        inAppPurchaseHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException ex) {
                        Log.d(TAG, "Error consuming gas. Another async operation in progress.");

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The helper is busy, so the failure is reported with code -998
                                // and a null product, because no consume was started.
                                String result = "{\"response\": -998, \"message\":\"Another async operation in progress \"}";
                                InAppPurchase.call("onFailedConsume", new Object[]{"{\"result\":" + result + ", \"product\":" + null + "}"});
                            }
                        });
                    } catch (JSONException ex) {

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The JSON could not be parsed, so the failure is reported with
                                // code -999 and a null product.
                                String result = "{\"response\": -999, \"message\":\"Json Parse Error \"}";
                                InAppPurchase.call("onFailedConsume", new Object[]{"{\"result\":" + result + ", \"product\":" + null + "}"});
                            }
                        });

                    }
                }
            });
        } catch (Exception ex) {
            // Catches failures of runOnUiThread itself, such as a null activity before initialize;
            // nothing is sent to native code.
            Log.i("IAP purchase", "consume error");
        }
    }

    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase dialog
    /**
     * Holds the inventory JSON between the listener and its UI-thread callback. Empty means no
     * report is pending, so a second successful query that finishes before the first is delivered
     * sends nothing.
     */
    static String mCurrentInventory = "";
    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (inAppPurchaseHelper == null)
                return;
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                // A failed query sends the plain word "Failure" instead of JSON, so the receiver
                // must tell the two cases apart.
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        call("onQueryInventoryComplete", new Object[]{"Failure"});
                    }
                });
                return;
            } else {
                Log.d(TAG, "Query inventory was successful. [" + mCurrentInventory + "]");
                Log.d(TAG, "Query inventory was successful. [" + mCurrentInventory.isEmpty() + "]");
                if (mCurrentInventory.isEmpty()) {
                    // Stores the inventory as JSON before posting, so the UI-thread runnable reads
                    // the shared field rather than the listener's argument.
                    mCurrentInventory = inventory.toJsonString();

                    Log.d(TAG, "Initial inventory query finished; enabling main UI:\n" + mCurrentInventory);
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "InAppPurchase.call onQueryInventoryComplete:\n" + mCurrentInventory);
                            InAppPurchase.call("onQueryInventoryComplete", new Object[]{mCurrentInventory});
                            // Clearing the field after delivery lets the next query be reported.
                            mCurrentInventory = "";
                        }
                    });
                    Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                }

            }


        }
    };
    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On failure the purchase may be null, so the literal null is written as the product. On
        // success the JSON, item type and signature are sent separately, so native code can pass
        // them back to consume unchanged.
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            if (result.isFailure()) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        call("onFailedPurchase", new Object[]{"{\"result\":" + result.toJsonString() + ", \"product\":" + (purchase != null ? purchase.getOriginalJson() : "null") + "}"});
                    }
                });
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        call("onPurchase", new Object[]{purchase.getOriginalJson(), purchase.getItemType(), purchase.getSignature()});
                    }
                });
            }
            // Clears the helper's in-progress flag so that the next buy, consume or query is not
            // rejected as busy.
            if (inAppPurchaseHelper != null) inAppPurchaseHelper.flagEndAsync();
        }
    };

    /**
     * Queries ownership and details for the fixed SKUs gold_1 and gold_2 on the UI thread, passing
     * the same list for both SKU arguments. The result goes to mGotInventoryListener.
     */
    public static void queryInventory() {
        try{
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try{
                        Log.d("queryInventory", "mainActivity.runOnUiThread 111");
                        List<String> moreSkus = new ArrayList<String>();
                        moreSkus.add("gold_1");
                        moreSkus.add("gold_2");
                        inAppPurchaseHelper.queryInventoryAsync(true, moreSkus, moreSkus, mGotInventoryListener);
                        Log.d("queryInventory", "end");
                    }catch(Exception ex){
                        Log.d("queryInventory", "error : " + ex.getMessage());
                    }

                }
            });
        }
        catch(Exception e){
            Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
            e.printStackTrace();
        }
    }
    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // A failure reports both the result and the purchase JSON. A success reports only the
        // consumed purchase's JSON.
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            if (result.isFailure()) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        InAppPurchase.call("onFailedConsume", new Object[]{"{\"result\":" + result.toJsonString() + ", \"product\":" + purchase.getOriginalJson() + "}"});
                    }
                });
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        InAppPurchase.call("onConsume", new Object[]{purchase.getOriginalJson()});
                    }
                });
            }
            if (inAppPurchaseHelper != null) inAppPurchaseHelper.flagEndAsync();
        }
    };

    public static String getPublicKey() {
        return publicKey;
    }

    /**
     * The log reads obj[0], so every caller must pass at least one argument.
     */
    public static void call(String str,Object[] obj)
    {
        Log.i("IAP purchase", "callback str: "+str + " obj: "+obj[0]);
        nativeCallback(str, obj);
    }

    public static void initialize(final String iRsaKey)
    {
        try {
            Log.i("IAP", "Initializing billing service");
            publicKey = iRsaKey;
            mainActivity = AppActivity.s_Activity;
            // Disposing the old helper before replacing it means repeated calls, such as with a
            // new key, do not leave two helpers bound.
            if (inAppPurchaseHelper != null) {
                try {
                    inAppPurchaseHelper.dispose();
                }
                catch (Exception ex) {
                    Log.d(TAG, "Error :"+ex.getMessage());
                }
            }
            inAppPurchaseHelper = new IabHelper(mainActivity, publicKey);

            inAppPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(final IabResult result) {
                    // Both branches report on the UI thread, so the native side gets "onStarted"
                    // whether setup succeeds or fails.
                    if (result.isSuccess()) {
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    InAppPurchase.call("onStarted", new Object[]{"Success"});
                                } catch (Exception e) {
                                    Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    InAppPurchase.call("onStarted", new Object[]{"Failure"});
                                } catch (Exception e) {
                                    Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }
        catch(Exception e){
            // Errors thrown before or while setup starts are only logged, so in that case
            // "onStarted" is never sent.
            Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true when the IAP helper did not handle the result
        if (inAppPurchaseHelper == null || !inAppPurchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        return false;
    }

    /**
     * An instance method clearing static state. Once it runs, later listener calls return early or
     * skip flagEndAsync because the helper is null.
     */
    public void onDestroy() {

        if (inAppPurchaseHelper != null) {
            try {
                inAppPurchaseHelper.dispose();
            }
            catch (Exception ex) {
                Log.d(TAG, "Error :"+ex.getMessage());
            }

            inAppPurchaseHelper = null;
        }
    }

    static boolean verifyDeveloperPayload(Purchase purchase)
    {
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Changes only the stored key. An existing helper keeps the key it was built with until
     * initialize runs again.
     */
    public static void setPublicKey(String pub){
        publicKey = pub;
    }

}
