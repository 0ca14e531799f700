package com.zenvinix.mobile.podibusiness.insurance;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;

import org.junit.Test;

public class InsurancePoliciesTest extends AppTestBase {

    @Test
    public void probe() {
        signIn(MERCHANT);
        launch(SplashActivity.class);
        Intent next = waitForStart("dashboard");
        System.out.println("NEXT " + next);
        DashboardActivity d = launch(DashboardActivity.class, next);
        waitFor("home", () -> shows(d, "Insurance"));
    }
}
