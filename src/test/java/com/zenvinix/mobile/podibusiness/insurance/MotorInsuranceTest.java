/*
 * Drives a third-party motor purchase from start to finish. A new merchant with 10000 rupees opens
 * Insurance from the home screen and fills the motor form through the shared editors and pickers.
 * The test waits for the premium, ticks the terms and pays. It then checks the result screen, the
 * wallet debit and the policy the server stored under the account.
 */
package com.zenvinix.mobile.podibusiness.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InsurancePoliciesActivity;
import com.zenvinix.mobile.podibusiness.activity.InsurancePolicyDetailsMotorActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import server.PaymentsApi;
import server.StandInServer;

/** Buy third-party motor cover: vehicle category, usage and the premium they give, then the payment. */
public class MotorInsuranceTest extends OtherAreaTestBase {

    @Test
    public void aMerchantBuysMotorCoverAtThePremiumOfItsVehicle() {
        // The wallet is kept in cents, so 10000 rupees starts it at 1000000, the starting figure
        // in the balance check below.
        StandInServer.Account merchant = newMerchant(10000);
        InsurancePoliciesActivity policies = fromHome(merchant, "Insurance", InsurancePoliciesActivity.class);
        waitFor("the policies", () -> shows(policies, "Third party motor insurance"));
        tapText(policies, "Third party motor insurance");
        InsurancePolicyDetailsMotorActivity motor = follow(InsurancePolicyDetailsMotorActivity.class);

        // The date listener is called directly, with no picker dialog. Months are zero-based, so 0
        // with 15 is 15 January of next year, which is always in the future.
        motor.onDateSet(null, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 15);
        pick(motor, R.id.llTitle, "Mr");
        edit(motor, R.id.llInitials, "K P");
        edit(motor, R.id.llName, "Kamal Perera");
        edit(motor, R.id.llNIC, "198534000937");
        edit(motor, R.id.llAddress, "5 Hill Street", "", "Peradeniya", "Kandy");
        edit(motor, R.id.llYom, "2018");
        edit(motor, R.id.llRegistrationNumber, "CAB-1234");
        pick(motor, R.id.llVehicleCategory, "Three-wheeler");
        pick(motor, R.id.llVehicleUsage, "Hiring");
        // The premium depends on both picks, so it is awaited only after the category and the
        // usage are set.
        waitFor("the premium", () -> shows(motor, "3900.00"));
        // Filling every field is not enough: submit stays disabled until the terms are ticked.
        assertFalse(motor.findViewById(R.id.btnSubmit).isEnabled());
        tickAll(motor.findViewById(R.id.llTermsAndConditions));

        pay(motor, PASSWORD);
        Intent result = waitForStart("the payment result");
        assertEquals(PaymentResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("SUCCESS", false));
        // The expected balance is the starting 1000000 cents less the 380000 the payment takes.
        assertEquals(1000000 - 380000, PaymentsApi.balance(SERVER, merchant));
        Map<?, ?> policy = (Map<?, ?>) ((List<?>) merchant.data.get("policies")).get(0);
        assertEquals("CAB-1234", policy.get("registrationNumber"));
        // The server stores the codes the form sent for the picked rows, not their labels.
        assertEquals("3", policy.get("vehicleCategory"));
        assertEquals("5", policy.get("vehicleUsage"));
    }
}
