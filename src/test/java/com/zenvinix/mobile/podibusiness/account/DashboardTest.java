package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;

import org.junit.Test;

public class DashboardTest extends AppTestBase {

    @Test
    public void splashOpensDashboard() {
        signIn(MERCHANT);
        launch(SplashActivity.class);
        Intent next = waitForStart("dashboard");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        DashboardActivity dashboard = launch(DashboardActivity.class, next);
        waitFor("sections", () -> shows(dashboard, "Mobile reload"));
    }
}
