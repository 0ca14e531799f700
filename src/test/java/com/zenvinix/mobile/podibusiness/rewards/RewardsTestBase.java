/*
 * Helpers for the rewards tests, built on AppTestBase: they add and sign in a new merchant, read
 * its balance from SERVER, move the Robolectric main looper's clock forward, and find and tap
 * views by their text. find searches a view tree. tap, rowShowing and row build on it, and row
 * binds a list position into a new holder so that rows not laid out can still be searched. Text
 * must match the whole of a TextView's text, so a word inside a longer label is not found.
 */
package com.zenvinix.mobile.podibusiness.rewards;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.AppTestBase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.PaymentsApi;
import server.StandInServer;

/** Rewards tests: each test signs in as a merchant of its own, so the rewards state on the server is its own. */
public abstract class RewardsTestBase extends AppTestBase {

    /** A new merchant (no points yet, the seeded friends and earnings), signed in. */
    static StandInServer.Account newMerchant() {
        StandInServer.Account a = addMerchant("0768", "Reward Shop");
        signIn(a.mobile);
        return a;
    }

    /** The merchant's wallet balance on the server, in points. */
    static long points(StandInServer.Account a) {
        // The read holds SERVER's monitor, so it cannot run during any other block synchronized on
        // SERVER.
        synchronized (SERVER) {
            return PaymentsApi.balance(SERVER, a);
        }
    }

    /** Lets the app's clock run (delayed steps and animations). */
    static void pass(long millis) {
        // Runs every main-looper task that falls due within the next millis of shadow time; for
        // example, a post delayed by 300 ms needs pass(300) or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Like waitFor, while the app's clock runs too. */
    static void waitWhileRunning(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each check first moves the clock 100 ms, so a condition that becomes true only after
            // a delayed post can be reached.
            pass(100);
            return condition.getAsBoolean();
        });
    }

    /** Taps the view showing exactly this text (or the nearest one around it that takes taps). */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs from the matched text to the nearest ancestor with a click listener, such as a
        // label inside a clickable row; if none has one, the topmost view reached is clicked and
        // no listener runs.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /**
     * A missing id gives a NullPointerException, and a view that is not a TextView gives a
     * ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row a list makes for this position, as it shows once scrolled to (the rows here are tall). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(RecyclerView list, int position) {
        // Builds a new holder instead of asking the list for an attached one, so positions that
        // are off screen still give a bound row; the row is never added to the list.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The position of the first row of the list that shows this text, else -1. */
    static int rowShowing(RecyclerView list, String text) {
        // A list with no adapter gives -1; every position checked costs one new bind.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (find(row(list, i), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches depth-first in child order, so the first match in layout order wins; Buttons count,
     * since they are TextViews.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
