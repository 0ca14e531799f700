/*
 * Opens each appointment screen from the e-channelling main screen and checks the fixed content it
 * shows, since nothing loads appointments or sends ratings. The upcoming screen must open the
 * payment-methods sheet and close on its back action. The completed screen must switch its
 * thumbs-up image on tap. The channel-again list must stay empty.
 */
package com.zenvinix.mobile.podibusiness.echannelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.EChannellingChannelAgainActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingCompletedAppointmentActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingMainActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingUpcomingAppointmentActivity;
import com.zenvinix.mobile.podibusiness.insurance.OtherAreaTestBase;

import org.junit.Test;

/**
 * The appointment screens show what the app gives them (no job loads appointments, sends a
 * rating or fills "channel again").
 */
public class AppointmentScreensTest extends OtherAreaTestBase {

    @Test
    public void theUpcomingAppointmentOffersThePaymentSheetAndItsBackButtonCloses() {
        EChannellingMainActivity main = fromHome(newMerchant(100), "E-channelling", EChannellingMainActivity.class);
        clickOn(main, R.id.llUpcoming);
        EChannellingUpcomingAppointmentActivity upcoming = follow(EChannellingUpcomingAppointmentActivity.class);
        assertTrue(shows(upcoming, "Doctor Name"));
        // Only the ending of the amount text is checked, so a currency prefix in front of " 100"
        // does not matter.
        assertTrue("shows the amount it charges", ((TextView) upcoming.findViewById(R.id.tvAmount)).getText().toString().endsWith(" 100"));
        clickOn(upcoming, R.id.btnSubmit);
        // dialog looks up the sheet by fragment tag, so reaching this line shows the sheet opened.
        dialog(upcoming, "show_payment_methods_fragment");

        // The back handler is called directly rather than through the system back key.
        upcoming.onBackClicked();
        assertTrue(upcoming.isFinishing());
    }

    @Test
    public void aCompletedAppointmentTakesAThumbsUp() {
        EChannellingMainActivity main = fromHome(newMerchant(100), "E-channelling", EChannellingMainActivity.class);
        clickOn(main, R.id.llCompleted1);
        EChannellingCompletedAppointmentActivity completed = follow(EChannellingCompletedAppointmentActivity.class);
        assertTrue(shows(completed, "Hospital Name"));
        clickOn(completed, R.id.ivDoctorThumbsUp);
        ImageView thumbsUp = completed.findViewById(R.id.ivDoctorThumbsUp);
        // getCreatedFromResId names the drawable resource the image was loaded from, which shows
        // the tap swapped in the selected image.
        assertEquals(R.drawable.thumbs_up_selected, shadowOf(thumbsUp.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void channelAgainOpensItsList() {
        EChannellingMainActivity main = fromHome(newMerchant(100), "E-channelling", EChannellingMainActivity.class);
        tapText(main, "Dr. Jeff Jeff");
        EChannellingChannelAgainActivity again = follow(EChannellingChannelAgainActivity.class);
        // Nothing fills this list, so its adapter has no items.
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.rvChannelAgain)).getAdapter().getItemCount());
    }
}
