/*
 * Creates per-test accounts on the shared SERVER: merchants through addMerchant, and sub users
 * tied to a merchant.
 */
package com.zenvinix.mobile.podibusiness.account;

import com.zenvinix.mobile.podibusiness.AppTestBase;

import server.StandInServer;

/** Helpers of the account tests: a merchant of each test's own, sub users. */
abstract class AccountTestBase extends AppTestBase {

    /** A merchant on the server that only this test uses (Standard package, password 1234). */
    static StandInServer.Account newMerchant() {
        return addMerchant("0765", "Test Shop");
    }

    static StandInServer.Account newSubUser(StandInServer.Account merchant, String name) {
        // The sub user gets a fresh mobile with the 0765 prefix, the PM_MERCHANT_USER role and the
        // given merchant as the account it belongs to; its password, 4321, is set on the returned
        // account.
        StandInServer.Account sub = SERVER.addAccount(freshMobile("0765"), name, "PM_MERCHANT_USER", merchant);
        sub.password = "4321";
        return sub;
    }
}
