/*
 * Wraps a bound in-app billing service for a single activity, kept as a static instance that
 * createAndStoreNewInstance replaces on each call. The constructor starts an asynchronous bind,
 * and billingService is only set once onServiceConnected runs, so every other method needs that
 * callback to have happened first. A purchase starts in buyTickets, which stores a random payload
 * and a callback and launches the purchase screen. The result must be forwarded from the activity
 * to onActivityResult, which checks the payload, runs the callback and consumes owned items. Every
 * owned item except the unlimited one is consumed so it can be bought again, while the restore
 * methods only read the owned list and getPrice caches price details per item.
 */
package com.calrotro.airpanopanorama.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    /**
     * In-App Purchase item IDs.
     */
    public static final String TEST_COURSE_ID = "android.test.purchased";
    public static final String ONE_TICKET_ID = "ticket_03";
    public static final String FIVE_TICKETS_ID = "tickets_5";
    public static final String UNLIMITED_TICKETS_ID = "buy_unlimited_non_consumable";

    /**
     * Payload alphabet of 10 digits and 26 lowercase letters, 36 characters in all.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    private static final int BUY_RESULT_OK = 0; /* Success */
    private static final int BUY_RESULT_ALREADY_PURCHASED = 7;
    private static final int BUY_COURSE_INTENT_ID = 1002;

    private IInAppBillingService billingService;
    private Activity parentActivity;
    /**
     * Payload of the purchase in flight, or empty when none is pending; onActivityResult compares
     * it case-insensitively.
     */
    private String buyToken = "";
    /**
     * Run after a successful purchase, and run again by onServiceConnected whenever the service
     * connects while it is still set.
     */
    private Runnable boughtCallback;
    /**
     * Cache from item ID to a map holding "price" and "price_amount_micros"; filled only by
     * getPrice and never cleared, so prices are fetched once per instance.
     */
    private Map<String, Map<String, String>> priceMap;

    public static class InstanceNotCreatedException extends Exception {

        private static final long serialVersionUID = 1717641586117239379L;

        public InstanceNotCreatedException(String string) {
            super(string);
        }

    }

    /**
     * Holds the most recent instance; the static listener is shared in the same way.
     */
    private static BillingHelper instance;

    public static interface OnServiceConnectedListener {
        public void onConnected();
    }

    private static OnServiceConnectedListener listener;

    /**
     * BIND_AUTO_CREATE plus setPackage limits the bind to the vending package; the bind returns
     * before connecting, so billingService is still null when the constructor ends.
     */
    private BillingHelper(Activity parentActivity) {
        this.parentActivity = parentActivity;
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        parentActivity.bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        priceMap = new HashMap<>();
    }

    /**
     * The listener is stored before the constructor binds, so the connection callback of this new
     * instance notifies the new listener.
     */
    public synchronized static BillingHelper createAndStoreNewInstance(Activity parentActivity, OnServiceConnectedListener listener) {
        BillingHelper.listener = listener;
        instance = new BillingHelper(parentActivity);
        return instance;
    }

    /**
     * Fails with a checked exception until createAndStoreNewInstance has run once.
     */
    public static BillingHelper getInstance() throws InstanceNotCreatedException {
        if (instance == null) {
            throw new InstanceNotCreatedException("Create instance first");
        }
        return instance;
    }

    private ServiceConnection billingConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect every service call fails until the service connects again.
            billingService = null;
        }

        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // A callback left over from an earlier buy is run again on each reconnection, before
            // the listener is told.
            if (boughtCallback != null) {
                boughtCallback.run();
            }
            if (listener != null) {
                listener.onConnected();
            }
        }
    };

    /**
     * Generates a random string of characters with length equal to the given
     * integer
     */
    private static String getRandomString(int sizeOfRandomString) {
        // Each character is drawn uniformly from the 36 allowed ones, so a size of 32 gives a
        // 32-character token over 36^32 possible values.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sizeOfRandomString; ++i) {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }


    /**
     * The activity must pass its own results here; other request codes and any result that is not
     * RESULT_OK are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == BUY_COURSE_INTENT_ID && resultCode == Activity.RESULT_OK) {

            // A missing RESPONSE_CODE defaults to 0, which equals BUY_RESULT_OK, so it counts as
            // success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final JsonParser parser = new JsonParser();
            final JsonElement object = parser.parse(purchaseData);
            final JsonObject jsObj = object.getAsJsonObject();
            String token = null;

            try {
                // When the purchase data has no developerPayload, get returns null and the caught
                // NullPointerException leaves token null.
                token = jsObj.get("developerPayload").getAsString();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (responseCode == BUY_RESULT_OK) {


                // Accepted when the payload is absent or matches ignoring case; for example "ab12"
                // matches a stored "AB12".
                if (token == null || token.equalsIgnoreCase(buyToken)) {

                    if (boughtCallback != null) {
                        boughtCallback.run();
                    }

                    // Consuming comes after the callback, and clearing the payload afterwards
                    // stops a later result from matching this purchase.
                    consumePurchases();
                    buyToken = "";

                }
            }
        }
    }

    /**
     * Answers from the cache when it can, otherwise makes a blocking service query for that single
     * item. Returns null for a null ID, a remote failure, a non-zero response, or an ID missing
     * from the reply.
     */
    public Map<String, String> getPrice(String ticketSku) {
        if (ticketSku == null) {
            return null;
        }

        if (priceMap.containsKey(ticketSku)) {
            return priceMap.get(ticketSku);
        }


        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(ticketSku);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = billingService.getSkuDetails(3, parentActivity.getPackageName(),
                    "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> responseList = skuDetails
                        .getStringArrayList("DETAILS_LIST");

                // Entries are keyed by the productId in the reply rather than by the requested ID,
                // and malformed entries are skipped.
                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        String amountMicros = object.getString("price_amount_micros");
                        Map<String, String> res = new HashMap<>();
                        res.put("price", price);
                        res.put("price_amount_micros", amountMicros);
                        priceMap.put(sku, res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }

        // Each uncached lookup also consumes outstanding consumable purchases as a side effect.
        consumePurchases();

        return priceMap.get(ticketSku);
    }


    public void buyTickets(String ticketId, Runnable boughtCallback) {
        try {

            /**
             * A random string is used here for the developer payload.
             */
            buyToken = BillingHelper.getRandomString(32);
            // Each call makes a new 32-character payload and replaces any pending payload and
            // callback.
            this.boughtCallback = boughtCallback;

            Bundle buyIntentBundle = billingService.getBuyIntent(3, parentActivity.getPackageName(),
                    ticketId, "inapp", buyToken);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    // Request code 1002 equals BUY_COURSE_INTENT_ID, which is what lets
                    // onActivityResult recognise the result.
                    parentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else if (response == BUY_RESULT_ALREADY_PURCHASED) {

                // When the item is already owned, the unlimited item counts as bought and runs the
                // callback at once, while other items go to consumePurchase. Either way the
                // pending payload and callback are cleared; any other non-zero response leaves
                // them set.
                if (!ticketId.equals(UNLIMITED_TICKETS_ID)) {
                    consumePurchase(buyToken);
                } else {
                    boughtCallback.run();
                }

                buyToken = "";
                this.boughtCallback = null;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the owned items with a null continuation token, so only the first page is returned.
     * The item and data lists are read by the same index, and every item except the unlimited one
     * is consumed.
     */
    public void consumePurchases() {
        try {
            Bundle ownedItems = billingService.getPurchases(3,
                    parentActivity.getPackageName(), "inapp", null);

            int responseCode = ownedItems.getInt("RESPONSE_CODE");

            if (responseCode == BUY_RESULT_OK) {
                ArrayList<String> purchaseDataList = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                ArrayList<String> ownedSkus = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                if (purchaseDataList != null) {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        String purchaseData = purchaseDataList.get(i);
                        JSONObject o = new JSONObject(purchaseData);
                        // Uses "token" when present, otherwise "purchaseToken", otherwise an empty
                        // string.
                        String purchaseToken = o.optString("token",
                                o.optString("purchaseToken"));
                        if (!sku.equals(UNLIMITED_TICKETS_ID)) {
                            billingService.consumePurchase(3,
                                    parentActivity.getPackageName(), purchaseToken);
                        }
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as the unlimited item appears among the owned items, and false when it
     * is absent, the response is not OK, or the remote call fails.
     */
    public boolean restorePurchase() {
        try {

            Bundle ownedItems = billingService.getPurchases(3,
                    parentActivity.getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BUY_RESULT_OK) {

                ArrayList<String> ownedSkus = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems
                        .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems
                        .getString("INAPP_CONTINUATION_TOKEN");

                if (purchaseDataList != null) {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);


                        if (sku.equals(UNLIMITED_TICKETS_ID)) {
                            return true;
                        }
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Returns the IDs of all owned items in service order. The list is empty when the call
     * succeeds with no data, and the method returns null on a non-OK response or a remote failure.
     */
    public ArrayList restoreAllPurchase() {
        try {

            ArrayList list = new ArrayList();
            Bundle ownedItems = billingService.getPurchases(3,
                    parentActivity.getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BUY_RESULT_OK) {

                ArrayList<String> ownedSkus = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems
                        .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems
                        .getString("INAPP_CONTINUATION_TOKEN");

                if (purchaseDataList != null) {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);


                        list.add(sku);
                    }
                }

                return list;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Consumes one purchase by token and only logs remote errors, so the caller cannot tell
     * whether it worked.
     */
    void consumePurchase(String token) {

        try {
            billingService.consumePurchase(3, parentActivity.getPackageName(), token);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
