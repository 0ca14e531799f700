/*
 * Subscription option parsed from JSON (id, name, subscriptionAmount and displayOnRegistration),
 * plus a subscribed flag that parseJson never touches. Callers set that flag through
 * setSubscribed.
 */
package com.zenvinix.mobile.podibusiness.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class MerchantSubscription implements Serializable {

    private static final String TAG = MerchantSubscription.class.getSimpleName();

    private int id;

    private String name;

    private boolean displayOnRegistration;

    private double subscriptionAmount;

    /**
     * Defaults to false and is changed only by setSubscribed, so re-parsing leaves it as it was.
     */
    private boolean subscribed;



    public double getSubscriptionAmount() {
        return subscriptionAmount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Keys that are absent or JSON null are skipped. On an exception, the message is logged at
     * debug level and parsing stops, but fields read before it keep their values. For example, a
     * non-boolean active leaves displayOnRegistration false while id, name and subscriptionAmount
     * are set. Returns this.
     */
    public MerchantSubscription parseJson(JSONObject obj) {

        try {

            if (obj.has("id") && !obj.isNull("id")) {
                id = obj.getInt("id");
            }

            if (obj.has("name")&& !obj.isNull("name")) {
                name = obj.getString("name");
            }
            if (obj.has("subscriptionAmount")&& !obj.isNull("subscriptionAmount")) {
                subscriptionAmount = obj.getDouble("subscriptionAmount");
            }
            if (obj.has("active")&& !obj.isNull("active")) {
                boolean active = obj.getBoolean("active");
            }
            if (obj.has("displayOnRegistration")&& !obj.isNull("displayOnRegistration")) {
                displayOnRegistration = obj.getBoolean("displayOnRegistration");
            }

        } catch (Exception ex) {
            Log.d(TAG,"MerchantSubscription exception: " + ex.getMessage());
        }

        return this;
    }


    public boolean isDisplayOnRegistration() {
        return displayOnRegistration;
    }


    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
