package com.zenvinix.mobile.podibusiness.api;

/**
 * Base of BulkPayRequest and TransactionHistoryRequest: a queue job with BaseJob's params and
 * refreshToken().
 */
public abstract class BaseRequest extends BaseJob {
}
