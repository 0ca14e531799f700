/*
 * Holds request codes, a drawer size, an API path and product type codes for the screens that
 * import this class. The PRODUCT_TYPE values are aliases that take their numbers from
 * PaymasterConstants, so a comparison against either name matches the same product.
 */
package com.zenvinix.mobile.podibusiness.util;

/**
 * Constants only the screens using this class name; shared names live in PaymasterConstants.
 */
public final class AppConstants {

    public static final int CONFIRM_CREDENTIALS_REQUEST = 1009;
    public static final int DRAWER_ITEM_COUNT = 4;
    public static final String GET_CELEBRATION = "api/v1/celebration";
    public static final int PRODUCT_TYPE_DIALOG_4G = PaymasterConstants.DIALOG_4G_CATEGORY;
    public static final int PRODUCT_TYPE_DIALOG_BROADBAND = PaymasterConstants.DIALOG_BROADBAND_CATEGORY;
    public static final int PRODUCT_TYPE_DIALOG_CDMA = PaymasterConstants.DIALOG_CDMA_CATEGORY;
    public static final int PRODUCT_TYPE_DISH_TV = PaymasterConstants.DISHTV_CATEGORY;
    public static final int PRODUCT_TYPE_DTV = PaymasterConstants.DTV_CATEGORY;
    /**
     * Distinct from CONFIRM_CREDENTIALS_REQUEST and from Constants.INT_CONST_LOCATION, so one
     * activity can tell these results apart by request code.
     */
    public static final int REQUEST_CODE_CONFIRM_CREDENTIALS = 1010;

    private AppConstants() {
    }
}
