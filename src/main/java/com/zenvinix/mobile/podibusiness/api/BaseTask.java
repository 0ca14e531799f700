package com.zenvinix.mobile.podibusiness.api;

/**
 * Base of TopupOptionsTask and PayByCardTask: a queue job with BaseJob's params and refreshToken().
 */
public abstract class BaseTask extends BaseJob {
}
