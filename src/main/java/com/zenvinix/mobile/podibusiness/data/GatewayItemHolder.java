package com.zenvinix.mobile.podibusiness.data;

import com.mastercard.gateway.android.sdk.i_2;

/**
 * Holds the gateway value by reference alongside a name; null is accepted for either.
 */
public class GatewayItemHolder {
    private String name;

    private i_2 gatewayValue;

    public GatewayItemHolder(String name, i_2 gatewayValue) {
        this.name = name;
        this.gatewayValue = gatewayValue;
    }

    public i_2 getGatewayValue() {
        return gatewayValue;
    }

    public String getName() {
        return name;
    }
}
