package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

/**
 * A campaign handed to PayActivity under the "app_campaign" extra.
 */
public class Campaign implements Serializable {
}
