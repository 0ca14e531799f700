/*
 * Starts StandInServer, passes its address to the app through the podi.base.url system property,
 * and runs only the launch method under JUnit so that Robolectric builds the app and its
 * manifest's launcher activity. launch opens each screen in turn, drains the main looper and polls
 * for the next activity that screen starts. It stops once a screen starts nothing within its
 * polling window. The last screen's class name and the texts of its visible views are printed, and
 * the process exits with 0 only when the run had no failures.
 */
package com.zenvinix.mobile.podibusiness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The app's start here (not a test): brings up the stand-in server, lets Robolectric, the app's host, create
 * PayMasterApplication and launch the manifest's launcher activity, runs the main looper until the splash has done
 * its work, follows the screen it opens and prints the screen it ends on (its name and visible texts).
 * Run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // An optional first argument sets the server's port; without one, 0 is passed to
        // StandInServer.start.
        StandInServer server = StandInServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        // This is set before the JUnit run, so app code created inside the run can already read
        // the server's address.
        System.setProperty("podi.base.url", server.baseUrl());
        // Request.method runs only launch, and any failures come back in the Result rather than
        // being thrown here.
        Result result = new JUnitCore().run(Request.method(Launcher.class, "launch"));
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            screen = open(intent);
            intent = null;
            // Each screen gets up to 100 rounds of idling the looper and sleeping 50 ms, so a
            // screen that starts nothing within about 5 seconds is taken as the final one.
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) {
                    // It sleeps only while nothing has started, which gives work on other threads
                    // time to post back to the main looper before the next idle.
                    Thread.sleep(50);
                }
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            // The intent must name an explicit component whose class is on the classpath, or the
            // lookup fails and is rethrown unchecked.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Starting " + type.getSimpleName());
            // setup drives the activity through create, start, resume and becoming visible before
            // it is returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text view with empty text prints its hint instead, so an empty input field still
            // shows what it asks for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
