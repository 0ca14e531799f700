/*
 * Opens the insurance tile from home, waits for the policies the settings provide, and checks that
 * tapping the motor policy starts its details screen with the page request it was given.
 */
package com.zenvinix.mobile.podibusiness.insurance;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.activity.InsurancePoliciesActivity;
import com.zenvinix.mobile.podibusiness.activity.InsurancePolicyDetailsMotorActivity;
import com.zenvinix.mobile.podibusiness.model.PageRequest;

import org.junit.Test;

/** The insurance home tile lists the policies the settings offer; a row opens its policy. */
public class InsurancePoliciesTest extends OtherAreaTestBase {

    @Test
    public void theHomeTileListsThePoliciesAndARowOpensIt() {
        InsurancePoliciesActivity policies = fromHome(newMerchant(1000), "Insurance", InsurancePoliciesActivity.class);
        waitFor("the policies", () -> shows(policies, "Personal accident") && shows(policies, "Third party motor insurance"));

        tapText(policies, "Third party motor insurance");
        // waitForStart returns the intent of the next screen, so the target class and its DATA
        // extra can be checked.
        Intent motor = waitForStart("the motor policy");
        assertEquals(InsurancePolicyDetailsMotorActivity.class.getName(), motor.getComponent().getClassName());
        // The test expects the motor row to carry page 2 in the PageRequest it passes on.
        assertEquals(2, ((PageRequest) motor.getSerializableExtra("DATA")).getPage());
    }
}
