/*
 * Stands in for the store's billing binder in tests. It answers the app's IInAppBillingService
 * calls with fixed success responses and records the last SKU the app asked to buy. It returns the
 * purchases added through own or ownTampered, signed with its own RSA key pair. publicKey hands
 * out the matching key so the app can verify those signatures.
 */
package com.ralvatec.wifitrack;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

/** A billing service of the test's own, with a key pair of its own; no key ships with the app. */
class FakeStore extends IInAppBillingService.Stub {
    final KeyPair keys;
    final ArrayList<String> skus = new ArrayList<>();
    /**
     * skus, data and signatures are parallel: own and ownTampered add one entry to each, so index
     * i of every list describes the same purchase.
     */
    final ArrayList<String> data = new ArrayList<>();
    final ArrayList<String> signatures = new ArrayList<>();
    String boughtSku;

    FakeStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    String publicKey() {
        // getEncoded on an RSA public key gives X.509 SubjectPublicKeyInfo bytes, the form
        // BillingSecurity reads with X509EncodedKeySpec.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    String sign(String signed) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static String purchase(String sku, String account) {
        // Values are inserted unescaped, so sku and account must not contain quotes; purchase("x",
        // "y") yields {"productId":"x","developerPayload":"y"}.
        return "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + account + "\"}";
    }

    void own(String sku, String account) throws Exception {
        skus.add(sku);
        data.add(purchase(sku, account));
        signatures.add(sign(purchase(sku, account)));
    }

    void ownTampered(String sku, String account) throws Exception {
        skus.add(sku);
        data.add(purchase(sku, account));
        // The stored data names sku, but the signature covers a small_donate purchase, so
        // verification fails for any other sku.
        signatures.add(sign(purchase("small_donate", account)));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Every requested SKU gets the same price text, so each donation row shows 0,99 €.
            details.add("{\"productId\":\"" + sku + "\",\"price\":\"0,99 €\"}");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // boughtSku lets a test check which product the app asked to buy.
        boughtSku = sku;
        Bundle result = new Bundle();
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.BUY"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
