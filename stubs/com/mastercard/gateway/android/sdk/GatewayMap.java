// Stand-in for com.mastercard.gateway.android.sdk.GatewayMap (Mastercard Gateway Android SDK, not served here):
// a map whose keys may be dotted paths ("order.amount") into nested maps, built empty, from a map or from JSON.
package com.mastercard.gateway.android.sdk;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class GatewayMap extends LinkedHashMap<String, Object> {

    public GatewayMap() {
    }

    private GatewayMap(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    public GatewayMap(String json) {
        this((Map<String, Object>) new Gson().fromJson(json, Map.class));
    }

    public GatewayMap set(String keyPath, Object value) {
        put(keyPath, value);
        return this;
    }

    /**
     * Only dots split a key path here, so a part such as "items[0]" stays one plain key. The
     * Mastercard Gateway SDK's GatewayMap instead reads a bracketed index as a position in a
     * nested list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object put(String keyPath, Object value) {
        if (value instanceof Map && !(value instanceof GatewayMap)) {
            value = new GatewayMap((Map<String, Object>) value);
        }
        int dot = keyPath.indexOf('.');
        if (dot < 0) {
            return super.put(keyPath, value);
        }
        Object child = super.get(keyPath.substring(0, dot));
        if (!(child instanceof GatewayMap)) {
            child = new GatewayMap();
            super.put(keyPath.substring(0, dot), child);
        }
        return ((GatewayMap) child).put(keyPath.substring(dot + 1), value);
    }

    @Override
    public Object get(Object keyPath) {
        String key = (String) keyPath;
        int dot = key.indexOf('.');
        if (dot < 0) {
            return super.get(key);
        }
        Object child = super.get(key.substring(0, dot));
        return child instanceof GatewayMap ? ((GatewayMap) child).get(key.substring(dot + 1)) : null;
    }

    @Override
    public boolean containsKey(Object keyPath) {
        String key = (String) keyPath;
        int dot = key.indexOf('.');
        if (dot < 0) {
            return super.containsKey(key);
        }
        Object child = super.get(key.substring(0, dot));
        return child instanceof GatewayMap && ((GatewayMap) child).containsKey(key.substring(dot + 1));
    }
}
