/*
 * Seeds a cashout loan with four documents, has the server send it back with ids 3 and 4, then
 * retakes the selfie and proof-of-address photos on the resubmit screen. The photos have distinct
 * widths, 30 and 90, so the stored image bytes show which picture went to which document. The test
 * also checks that the front image was left untouched.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.google.gson.JsonObject;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanResubmitDocumentsActivity;

import org.junit.Test;

import server.LoansApi;
import server.StandInServer;

/** The back office asks for the selfie and the proof of address again; new photos go back with the loan. */
public class ResubmitDocumentsTest extends LoansTestBase {

    @Test
    public void newSelfieAndAddressPhotosAreSentForTheirDocuments() {
        StandInServer.Account a = newMerchant();
        int id = addLoan(a, false, "{'loanStatus':3,'amount':3000.0,'terms':4,'interestRate':0.1,'userLoanDocuments':["
                + "{'id':1,'description':'NIC front','imageName':'front.jpg','type':1,'recordStatus':1},"
                + "{'id':2,'description':'NIC back','imageName':'back.jpg','type':2,'recordStatus':1},"
                + "{'id':3,'description':'selfie','imageName':'selfie.jpg','type':3,'recordStatus':1},"
                + "{'id':4,'description':'proof of address','imageName':'bill.jpg','type':4,'recordStatus':1}]}");
        // The trailing 3 and 4 match the ids of the selfie and proof-of-address records seeded
        // above.
        LoansApi.review(SERVER, a.mobile, id, LoansApi.RESUBMIT_DOCUMENTS, 0, 0, 0, 3, 4);

        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        waitFor("the loan", () -> shows(loans, loans.getString(R.string.loan_resubmit_documents)));
        tap(loans, number(id, false));
        LoanResubmitDocumentsActivity resubmit = opens(LoanResubmitDocumentsActivity.class);
        // The front image is not among those asked for, so its upload text must not show.
        assertFalse(shows(resubmit, "Upload front image"));
        takePhoto(resubmit, R.id.rlUploadSelfie, 30);
        // Next with only the selfie taken must be refused with the all-images-required dialog,
        // which is then dismissed with OK.
        clickOn(resubmit, R.id.btnNext);
        waitFor("the missing photo", () -> dialogShows(resubmit.getString(R.string.all_images_are_required)));
        tapDialog(resubmit.getString(R.string.ok));
        takePhoto(resubmit, R.id.rlUploadProofOfAddress, 90);
        clickOn(resubmit, R.id.btnNext);
        // The screen finishes once the loan has been sent back, and tick advances its delayed
        // steps while the test polls.
        waitFor("the loan sent back", () -> {
            tick();
            return resubmit.isFinishing();
        });

        JsonObject loan = loan(a, id);
        assertEquals(LoansApi.WAITING_APPROVAL, loan.get("loanStatus").getAsInt());
        // Array positions follow the seeded order: 2 is the selfie, 3 the proof of address and 0
        // the NIC front.
        JsonObject selfie = loan.getAsJsonArray("userLoanDocuments").get(2).getAsJsonObject();
        JsonObject address = loan.getAsJsonArray("userLoanDocuments").get(3).getAsJsonObject();
        assertEquals(30, width(selfie.get("imageName").getAsString()));
        assertEquals(90, width(address.get("imageName").getAsString()));
        // The front image still has its original name, so documents that were not asked for are
        // not replaced.
        assertEquals("front.jpg", loan.getAsJsonArray("userLoanDocuments").get(0).getAsJsonObject().get("imageName").getAsString());
    }

    static int width(String image) {
        // Looks up the bytes SERVER stored under the image name and decodes them to read the
        // picture's width.
        byte[] bytes = SERVER.images.get(image);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth();
    }
}
