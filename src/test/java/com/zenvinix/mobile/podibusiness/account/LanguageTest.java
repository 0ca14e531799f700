/*
 * Changes the app language from its settings screen and checks three outcomes. An accepted change
 * saves the language on the account and in preferences and restarts at the splash screen. With no
 * network nothing is changed and the screen is not left busy. A refused change keeps the old
 * language and the app running. NoExit is installed as the JVM's security manager around each
 * update, so that an attempt to end the process is recorded rather than ending the run.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.activity.UpdateLanguageActivity;

import org.junit.Test;

import java.security.Permission;

import server.StandInServer;

/** The app's language. */
public class LanguageTest extends AccountTestBase {

    /** Stands for the process end the screen asks for after a change (so the test's own process goes on). */
    private static final class NoExit extends SecurityManager {
        /**
         * This stays null until the app calls System.exit; it is volatile because the exit may
         * happen on a different thread from the one polling it.
         */
        volatile Integer status;

        /**
         * Both permission checks allow everything, so only the exit is intercepted.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int code) {
            // The exit code is recorded first, and the exception then stops System.exit from
            // ending the JVM.
            status = code;
            throw new SecurityException("the app ended its process");
        }
    }

    @Test
    public void theMerchantSwitchesToSinhalaAndTheAppStartsAgain() {
        StandInServer.Account merchant = newMerchant();
        openDashboard(merchant);
        UpdateLanguageActivity language = openScreen(UpdateLanguageActivity.class);
        clickOn(language, R.id.sinhalaRb);
        NoExit exit = new NoExit();
        SecurityManager before = System.getSecurityManager();
        // NoExit is installed only around the update, and the finally block restores the previous
        // manager even if the wait fails.
        System.setSecurityManager(exit);
        try {
            clickOn(language, R.id.updateBtn);
            waitFor("the restart", () -> exit.status != null);
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("SI", merchant.language);
        // The 15 passed to getInt is only the fallback for a missing key; 16 is the value stored
        // after choosing Sinhala.
        assertEquals(16, prefs().getInt("SELECTED_LANGUAGE", 15));
        assertEquals(SplashActivity.class.getName(), waitForStart("the splash").getComponent().getClassName());
    }

    @Test
    public void anUpdateWithNoNetworkLeavesTheScreenFree() {
        StandInServer.Account merchant = newMerchant();
        openDashboard(merchant);
        UpdateLanguageActivity language = openScreen(UpdateLanguageActivity.class);
        clickOn(language, R.id.sinhalaRb);
        // Clearing the active network makes the update find no connection.
        shadowOf((ConnectivityManager) language.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickOn(language, R.id.updateBtn);
        // Busy must already be false right after the click, and the server's account keeps EN.
        assertFalse(busy(language));
        assertEquals("EN", merchant.language);
    }

    @Test
    public void aRefusedChangeKeepsTheLanguageAndTheApp() {
        StandInServer.Account merchant = newMerchant();
        openDashboard(merchant);
        UpdateLanguageActivity language = openScreen(UpdateLanguageActivity.class);
        // Blocking the merchant makes the server refuse the update.
        merchant.blocked = true;
        clickOn(language, R.id.tamilRb);
        NoExit exit = new NoExit();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(exit);
        try {
            // The button is clicked directly, so the busy state can be asserted before the refusal
            // is handled.
            language.findViewById(R.id.updateBtn).performClick();
            assertTrue(busy(language));
            waitFor("the refusal", () -> !busy(language));
        } finally {
            System.setSecurityManager(before);
        }
        // A null status shows the app never tried to end its process. The preference still reads
        // 15, the same value as the fallback, and the screen stays open.
        assertNull(exit.status);
        assertEquals("EN", merchant.language);
        assertEquals(15, prefs().getInt("SELECTED_LANGUAGE", 15));
        assertFalse(language.isFinishing());
    }
}
