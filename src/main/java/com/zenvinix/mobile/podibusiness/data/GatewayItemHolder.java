/*
 * Pairs a name with a GatewayMap value, both set once in the constructor and returned unchanged by
 * the two getters.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.mastercard.gateway.android.sdk.GatewayMap;

public class GatewayItemHolder {
    private String name;

    private GatewayMap gatewayValue;

    public GatewayItemHolder(String name, GatewayMap gatewayValue) {
        this.name = name;
        this.gatewayValue = gatewayValue;
    }

    public GatewayMap getGatewayValue() {
        return gatewayValue;
    }

    public String getName() {
        return name;
    }
}
