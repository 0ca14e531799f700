package com.zenvinix.mobile.podibusiness.account;

import android.app.Activity;

import com.zenvinix.mobile.podibusiness.AppTestBase;

import server.StandInServer;

/** Helpers of the account tests: a merchant of each test's own, sub users, the screen's progress spinner. */
abstract class AccountTestBase extends AppTestBase {

    /** A merchant on the server that only this test uses (Standard package, password 1234). */
    static StandInServer.Account newMerchant() {
        return addMerchant("0765", "Test Shop");
    }

    static StandInServer.Account newSubUser(StandInServer.Account merchant, String name) {
        StandInServer.Account sub = SERVER.addAccount(freshMobile("0765"), name, "PM_MERCHANT_USER", merchant);
        sub.password = "4321";
        return sub;
    }

    /** True while the screen shows its progress spinner (a request of its own is running). */
    static boolean busy(Activity screen) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && c != screen) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (d instanceof android.app.ProgressDialog && c == screen && d.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
