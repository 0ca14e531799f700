/*
 * Adds a card from Manage cards through PayActivity. The file covers the field checks at submit,
 * the save-card agreement and the Gateway's 3-D Secure screen. For one payment source it also
 * covers a random-amount check, and each success test ends with the masked number SERVER stored.
 * Gateway.setTestPayment is static and decides what the gateway answers, so every test sets it
 * first or relies on the reset after each test. submitCard must come before issuerCheck, since the
 * 3-D Secure screen appears only after the agreement is accepted.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureActivity;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ManageCardsActivity;
import com.zenvinix.mobile.podibusiness.activity.PayActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;
import com.zenvinix.mobile.podibusiness.activity.RandomAmountActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.PaymentsApi;
import server.StandInServer;

/** A card added from the saved cards, checked by 3-D Secure or by a random amount; a declined card. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class AddCardTest extends PaymentsTestBase {

    @After
    public void gatewayAnswersUnpaidAgain() {
        // This runs even after a failed test, so a PROCEED answer set in one test cannot turn the
        // next test's decline into a success.
        Gateway.setTestPayment(null);
    }

    /** The add-card screen, opened from the saved cards. */
    PayActivity addCardScreen() {
        fromDrawer("Manage cards");
        ManageCardsActivity cards = follow(ManageCardsActivity.class);
        clickOn(cards, R.id.add_card_view);
        return follow(PayActivity.class);
    }

    /** Opens the add-card screen from the saved cards, fills the card in and agrees to save it. */
    PayActivity submitCard(String number) {
        PayActivity pay = addCardScreen();
        typeInto(pay, R.id.nameOnCard, "K PERERA");
        typeInto(pay, R.id.cardnumber, number);
        // Typing the number starts a check. The expiry, CVV and submit wait until busy(pay) is
        // false, so they act on a settled form.
        waitFor("the card check", () -> !busy(pay));
        typeInto(pay, R.id.expiry_et, "0829");
        typeInto(pay, R.id.cvv, "123");
        clickOn(pay, R.id.submitButton);
        // Only the first 20 characters of the agreement string are matched, so dialogShows finds
        // the dialog by a prefix of the resource text.
        waitFor("the save-card agreement", () -> dialogShows(pay.getString(R.string.cc_tokenization_info).substring(0, 20)));
        Dialog agree = ShadowDialog.getLatestDialog();
        agree.findViewById(R.id.option1Btn).performClick();
        // idle lets the agreement's click handler and anything it starts run before the caller
        // looks for the next screen.
        idle();
        return pay;
    }

    @Test
    public void anIncompleteCardNumberOrExpiryIsRefusedAtSubmit() {
        newMerchant(100);
        PayActivity pay = addCardScreen();
        typeInto(pay, R.id.nameOnCard, "K PERERA");
        typeInto(pay, R.id.cardnumber, "123456");
        typeInto(pay, R.id.expiry_et, "0829");
        typeInto(pay, R.id.cvv, "123");
        clickOn(pay, R.id.submitButton);
        // A six-digit number fails at submit, and the error lands on the number field.
        assertNotNull(((TextView) pay.findViewById(R.id.cardnumber)).getError());

        // A full 16-digit number clears the first error, so the second submit can only fail on the
        // expiry "08", which has a month but no year.
        typeInto(pay, R.id.cardnumber, "4111111111111111");
        waitFor("the card check", () -> !busy(pay));
        typeInto(pay, R.id.expiry_et, "08");
        clickOn(pay, R.id.submitButton);
        assertNotNull(((TextView) pay.findViewById(R.id.expiry_et)).getError());
    }

    /** The card gateway's 3-D Secure screen, which the app opens for the issuer's check, and its answer. */
    void issuerCheck(PayActivity pay) {
        Gateway3DSecureActivity check = follow(Gateway3DSecureActivity.class);
        // handBack passes the 3-D Secure activity's result back to pay, which carries on with the
        // payment.
        handBack(check, pay);
    }

    @Test
    public void cardCheckedBy3dSecureIsSaved() {
        StandInServer.Account merchant = newMerchant(100);
        // paymentSource INTERNET leads straight to the result screen. The random-amount test below
        // differs only by using OTHER.
        Gateway.setTestPayment(new GatewayMap().set("3DSecureId", "issuer-ref").set("summaryStatus", "PROCEED").set("paymentSource", "INTERNET"));
        issuerCheck(submitCard("4111111111111111"));
        PaymentResultActivity result = follow(PaymentResultActivity.class);
        waitFor("validated text", () -> shows(result, result.getString(R.string.your_card_is_validated)));
        // Only the first six and last four digits are kept: 4111111111111111 is stored as
        // 411111******1111.
        assertEquals("411111******1111", merchant.cards.get(0).get("cardNumber").getAsString());
    }

    @Test
    public void cardCheckedByARandomAmountIsSaved() {
        StandInServer.Account merchant = newMerchant(100);
        Gateway.setTestPayment(new GatewayMap().set("3DSecureId", "issuer-ref").set("summaryStatus", "PROCEED").set("paymentSource", "OTHER"));
        PayActivity pay = submitCard("5555555555554444");
        issuerCheck(pay);
        RandomAmountActivity random = follow(RandomAmountActivity.class);
        String device = prefs().getString(PaymasterConstants.DEVICE_ID, "");
        String charged;
        // The charged amount is read under SERVER's lock, as the other server reads in these tests
        // are.
        synchronized (SERVER) {
            charged = PaymentsApi.randomAmount(SERVER, device);
        }
        // The amount is split between two fields: its first character goes into txtCode and the
        // rest into txtCode2, so "42" would become "4" and "2".
        typeInto(random, R.id.txtCode, charged.substring(0, 1));
        typeInto(random, R.id.txtCode2, charged.substring(1));
        clickOn(random, R.id.btnInvite);
        waitFor("amount accepted", random::isFinishing);
        // Once the amount screen finishes, its result goes back to pay, which then opens the
        // result screen.
        handBack(random, pay);
        follow(PaymentResultActivity.class);
        assertEquals("555555******4444", merchant.cards.get(0).get("cardNumber").getAsString());
    }

    @Test
    public void cardDeclinedByTheGatewayIsNotSaved() {
        StandInServer.Account merchant = newMerchant(100);
        PayActivity pay = submitCard("4111111111111111");
        // No test payment was set, so the gateway declines.
        waitFor("declined message", () -> dialogShows("the card was declined"));
        assertEquals(0, merchant.cards.size());
        // After the decline the submit button is visible again, so the form can be sent once more.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.submitButton).getVisibility());
    }
}
