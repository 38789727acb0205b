// Stand-in for the app store (the billing service bound with ACTION in PACKAGE). The app start and the tests
// register it with Robolectric for that intent. It answers as a store where nothing is paid: prices for the
// known SKUs, no purchases, and every sale refused (RESPONSE_CODE 1, user cancelled). Only a test's own
// setPaid(sku) makes a SKU sellable: then getBuyIntent sells it (a BUY_INTENT, the purchase owned with the
// developer payload), purchaseResult() is what the store sends back to onActivityResult, and
// consumePurchase(token) removes the purchase. State is per instance.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StoreStandIn extends IInAppBillingService.Stub {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final Map<String, String> PRICES = new HashMap<>();
    private static final Map<String, Long> MICROS = new HashMap<>();

    static {
        price("ticket_03", "$0.99", 990000L);
        price("tickets_5", "$3.99", 3990000L);
        price("buy_unlimited_non_consumable", "$9.99", 9990000L);
    }

    private final Context context;
    private final Set<String> paid = new HashSet<>();
    /** Owned purchases: SKU to purchase data JSON. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private String lastSale;

    public StoreStandIn(Context context) {
        this.context = context;
    }

    private static void price(String sku, String price, long micros) {
        PRICES.put(sku, price);
        MICROS.put(sku, micros);
    }

    /** Test-only: from now on the store sells this SKU. */
    public synchronized void setPaid(String sku) {
        paid.add(sku);
    }

    /** The result the store sends back to onActivityResult for the last sale. */
    public synchronized Intent purchaseResult() {
        if (lastSale == null) {
            throw new IllegalStateException("nothing was sold");
        }
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", lastSale)
                .putExtra("INAPP_DATA_SIGNATURE", sign(lastSale));
    }

    @Override public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                if (PRICES.containsKey(sku)) {
                    details.add(json("productId", sku, "price", PRICES.get(sku), "price_amount_micros", MICROS.get(sku)));
                }
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!paid.contains(sku)) {
            return response(1);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        String token = UUID.randomUUID().toString();
        // The purchase data holds only productId, purchaseToken and developerPayload; the Play
        // Store's data also has orderId, packageName, purchaseTime and purchaseState.
        lastSale = json("productId", sku, "purchaseToken", token, "developerPayload", developerPayload);
        // The SKU is owned as soon as the buy intent is issued, before any purchase page runs; the
        // Play Store records a purchase only when the user completes checkout.
        owned.put(sku, lastSale);
        tokens.put(sku, token);
        Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
        Bundle result = response(0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * apiVersion, type and continuationToken are ignored: all owned SKUs come back in one page
     * with no INAPP_CONTINUATION_TOKEN, and a "subs" query lists the in-app items, where the Play
     * Store pages long lists and keeps subscriptions apart.
     */
    @Override public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : owned.values()) {
            signatures.add(sign(data));
        }
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(purchaseToken)) {
                owned.remove(e.getKey());
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A checksum in place of the store's signature (the app does not verify it). */
    private static String sign(String data) {
        return Integer.toHexString(data.hashCode());
    }
}
