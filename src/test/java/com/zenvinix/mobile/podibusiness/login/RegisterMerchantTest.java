/*
 * Registers an unknown number through RegisterAsNewMerchantActivity and stands in for every screen
 * the form opens. The text editors, the district list and the picture picker are fed results by
 * hand through receiveResult, against the exact intents the form started. The helpers must follow
 * the form's own order, because each one waits for the next started screen. The test ends by
 * running the main clock until the upload sequence reports success.
 */
package com.zenvinix.mobile.podibusiness.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InsuranceUpdateTextActivity;
import com.zenvinix.mobile.podibusiness.activity.RegisterAsNewMerchantActivity;
import com.zenvinix.mobile.podibusiness.activity.UpdateWithListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** A new number registers as a merchant: details, three pictures uploaded, terms accepted. */
public class RegisterMerchantTest extends AppTestBase {

    /** Clicks a row, lets the user fill the editor it opens and hands the editor's result back. */
    static void edit(Activity form, int row, String... values) {
        // Waits for the editor that the row starts and opens it with that same intent.
        form.findViewById(row).performClick();
        Intent started = waitForStart("editor");
        InsuranceUpdateTextActivity editor = launch(InsuranceUpdateTextActivity.class, started);
        // Values fill these fields in order, so at most four values fit. One value sets only
        // nameEt, and four values fill the address fields.
        int[] fields = {R.id.nameEt, R.id.etAddressLineTwo, R.id.etAddressStreet, R.id.etAddressCity};
        for (int i = 0; i < values.length; i++) {
            ((EditText) editor.findViewById(fields[i])).setText(values[i]);
        }
        editor.findViewById(R.id.updateName).performClick();
        idle();
        // The editor's result is handed to the form against the intent the form started, as on a
        // normal return.
        shadowOf(form).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    static void pickPicture(Activity form, int row, File picture) {
        form.findViewById(row).performClick();
        Intent started = waitForStart("picture picker");
        // The picker is never opened. The form receives RESULT_OK with the file's Uri as its data.
        shadowOf(form).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
    }

    static File picture(String name) throws Exception {
        // A temporary file holding a real 8 by 8 JPEG, so the form has an actual picture to read.
        File file = File.createTempFile(name, ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void tapDialogButton(int button) {
        // Clicks a button of the dialog shown last, then lets the main looper run.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    @Test
    public void newNumberRegistersAsMerchant() throws Exception {
        String mobile = "0770000201";
        Intent next = LogInTest.enterNumber(mobile);
        assertEquals(RegisterAsNewMerchantActivity.class.getName(), next.getComponent().getClassName());
        RegisterAsNewMerchantActivity form = launch(RegisterAsNewMerchantActivity.class, next);
        RecyclerView subscriptions = form.findViewById(R.id.rvSubscriptions);
        // The form's subscriptions load from the server, and the rest of the test waits until at
        // least one row is present.
        waitFor("subscriptions", () -> subscriptions.getAdapter().getItemCount() > 0);

        edit(form, R.id.llFullName, "Nimal Perera");
        edit(form, R.id.llNIC, "901234567V");
        // Four values fill the four address fields, with the second one left empty.
        edit(form, R.id.llAddress, "12", "", "Main Street", "Colombo");
        form.findViewById(R.id.llDistrict).performClick();
        Intent started = waitForStart("district list");
        UpdateWithListActivity districts = launch(UpdateWithListActivity.class, started);
        RecyclerView list = districts.findViewById(R.id.rvPolicies);
        // Picks the first district row, then hands the list's result back in the same way as the
        // editors.
        list.getChildAt(0).findViewById(R.id.title).performClick();
        idle();
        shadowOf(form).receiveResult(started, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
        pickPicture(form, R.id.rlUploadFrontImage, picture("front"));
        pickPicture(form, R.id.rlUploadBackImage, picture("back"));
        pickPicture(form, R.id.rlUploadSelfie, picture("selfie"));
        ((EditText) form.findViewById(R.id.etPassword)).setText("AGENT1");
        idle();

        // Next must be enabled once every field and picture has been set.
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
        form.findViewById(R.id.btnNext).performClick();
        idle();
        // option1Btn is on the dialog that Next opens. The terms dialog fragment follows it and is
        // looked up by its tag.
        tapDialogButton(R.id.option1Btn);
        androidx.fragment.app.DialogFragment terms = (androidx.fragment.app.DialogFragment)
                form.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        ((android.widget.CheckBox) terms.getDialog().findViewById(R.id.cbAgree)).setChecked(true);
        // Ticks the agree box, then proceeds to send the application.
        terms.getDialog().findViewById(R.id.proceedBtn).performClick();
        // the screen waits 2 s between uploads: let the clock run while the uploads go
        waitFor("application submitted", () -> {
            // The clock moves one second per poll, so each two-second gap between uploads takes
            // two polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return dialogShows(form.getString(R.string.merchant_application_submitted));
        });
        // The server must have recorded a merchant application.
        assertNotNull(SERVER.data.get("merchantApplications"));
    }
}
