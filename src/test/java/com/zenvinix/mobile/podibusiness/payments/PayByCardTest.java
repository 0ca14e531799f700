/*
 * Pays for the voice package picked through ReloadPackagesTest.payVoicePackage with a new card on
 * PayByCardActivity. The flow dismisses the gateway's help dialog, fills the card, agrees to the
 * card terms and, when Gateway has a test payment set, runs the 3-D Secure screen. Success is
 * checked on the result screen and in the history SERVER records, and a decline must record
 * nothing. Clearing the test payment after each test keeps the decline test, which sets none, free
 * of an earlier test's answer.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureActivity;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.PayByCardActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/** A reload picked on the dashboard, paid with a new card checked by 3-D Secure; a declined card. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class PayByCardTest extends PaymentsTestBase {

    @After
    public void gatewayAnswersUnpaidAgain() {
        Gateway.setTestPayment(null);
    }

    /** The card screen of the Dialog voice package of LKR 100, the card filled in and the card terms agreed. */
    PayByCardActivity payWithCard() {
        // openScreen starts PayByCardActivity with the Intent the dashboard's package choice
        // produced.
        PayByCardActivity pay = openScreen(PayByCardActivity.class, ReloadPackagesTest.payVoicePackage(dashboard()));
        // The dialog containing "Powered by" appears once the gateway session is ready. Its
        // option1Btn closes it so the form can be filled.
        waitFor("the gateway session (its card help)", () -> dialogShows("Powered by"));
        clickOn(ShadowDialog.getLatestDialog(), R.id.option1Btn);
        typeInto(pay, R.id.nameOnCard, "K PERERA");
        typeInto(pay, R.id.cardnumber, "4111111111111111");
        typeInto(pay, R.id.expiry_et, "0829");
        typeInto(pay, R.id.cvv, "123");
        clickOn(pay, R.id.submitButton);
        waitFor("the card terms", () -> dialogShows(pay.getString(R.string.cc_tokenization_info).substring(0, 20)));
        // Agreeing to the terms is what sends the card on, to the 3-D Secure screen or to the
        // decline.
        clickOn(ShadowDialog.getLatestDialog(), R.id.option1Btn);
        return pay;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> history(StandInServer.Account merchant) {
        synchronized (SERVER) {
            // getOrDefault returns a new empty list when nothing was recorded, so callers can use
            // get or isEmpty without a null check.
            return (List<Map<String, Object>>) merchant.data.getOrDefault("history", new ArrayList<>());
        }
    }

    @Test
    public void reloadPaidByCardShowsSuccessAndIsRecorded() {
        StandInServer.Account merchant = newMerchant(5000);
        Gateway.setTestPayment(new GatewayMap().set("3DSecureId", "issuer-ref").set("summaryStatus", "PROCEED"));
        PayByCardActivity pay = payWithCard();
        handBack(follow(Gateway3DSecureActivity.class), pay);

        PaymentResultActivity result = follow(PaymentResultActivity.class);
        waitFor("success text", () -> shows(result, "payment has been processed"));
        Map<String, Object> paid = history(merchant).get(0);
        assertEquals(ReloadPackagesTest.NUMBER, paid.get("accountOrMobileNumber"));
        // LKR 100 is stored as −10000 points: 100 points per rupee, negative for money paid out.
        assertEquals(-10000L, ((Number) paid.get("amountInPoints")).longValue());
        // The card paid for the reload, so the merchant's balance stays at 5000.
        assertEquals(5000, balance(merchant));
    }

    @Test
    public void cardDeclinedByTheGatewayShowsAnErrorAndRecordsNothing() {
        StandInServer.Account merchant = newMerchant(5000);
        payWithCard();
        waitFor("declined message", () -> dialogShows("the card was declined"));
        // The decline leaves no history entry at all.
        assertTrue(history(merchant).isEmpty());
    }
}
