/*
 * Exercises the doctor search. A doctor is picked from a loaded list, the search runs, and the
 * results must show that doctor's sessions at every hospital and no one else's. The advanced
 * search narrows results by hospital and specialty in the same way. pickFromList opens a picker,
 * waits for the row, taps it and hands the choice back, and every pick goes through it. The last
 * test cuts the network and checks the picker stays open.
 */
package com.zenvinix.mobile.podibusiness.echannelling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.EChannellingAdvancedSearchActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingMainActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingSearchResultsActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingUpdateWithListActivity;
import com.zenvinix.mobile.podibusiness.insurance.OtherAreaTestBase;

import org.junit.Test;

/** Pick a doctor, hospital or specialty from the loaded lists and search the doctors' sessions. */
public class DoctorSearchTest extends OtherAreaTestBase {

    @Test
    public void aPickedDoctorsSessionsAreFoundAtEachOfItsHospitals() {
        EChannellingMainActivity main = fromHome(newMerchant(100), "E-channelling", EChannellingMainActivity.class);
        // Search stays disabled until something is picked.
        assertFalse(main.findViewById(R.id.btnSubmit).isEnabled());
        pickFromList(main, R.id.llDoctorSelector, "Dr Ravi Kumar");
        // A picked doctor must not leave any field showing the literal text "null".
        assertFalse(shows(main, "null"));

        clickOn(main, R.id.btnSubmit);
        EChannellingSearchResultsActivity results = follow(EChannellingSearchResultsActivity.class);
        waitFor("the results", () -> shows(results, "Lakeside Medical Centre") && shows(results, "Hill Clinic"));
        assertTrue(shows(results, "Dr Ravi Kumar"));
        // The results must also leave out a doctor who was not picked.
        assertFalse(shows(results, "Anil Perera"));
    }

    @Test
    public void theAdvancedSearchNarrowsByHospitalAndSpecialty() {
        EChannellingMainActivity main = fromHome(newMerchant(100), "E-channelling", EChannellingMainActivity.class);
        clickOn(main, R.id.tvAdvancedSearch);
        EChannellingAdvancedSearchActivity advanced = follow(EChannellingAdvancedSearchActivity.class);
        pickFromList(advanced, R.id.llHospitalSelector, "City Hospital");
        pickFromList(advanced, R.id.rlSpecialtySelector, "Paediatrics");

        clickOn(advanced, R.id.btnSubmit);
        EChannellingSearchResultsActivity results = follow(EChannellingSearchResultsActivity.class);
        waitFor("the results", () -> shows(results, "Dr Nimali Silva"));
        assertFalse(shows(results, "Anil Perera"));
        assertFalse(shows(results, "Ravi Kumar"));
    }

    @Test
    public void aSearchTypedWithNoNetworkLeavesThePickerOpen() {
        EChannellingMainActivity main = fromHome(newMerchant(100), "E-channelling", EChannellingMainActivity.class);
        // Clearing the active network makes the app's connectivity check find no network before
        // the search is sent.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickOn(main, R.id.llDoctorSelector);
        EChannellingUpdateWithListActivity list = follow(EChannellingUpdateWithListActivity.class);
        typeInto(list, R.id.etSearch, "Ravi");
        clickOn(list, R.id.btnSearch);
        // With no network the picker neither finishes nor returns a choice.
        assertFalse(list.isFinishing());
    }

    /** Opens a picker, waits for its loaded list (no search typed) and taps the row. */
    void pickFromList(android.app.Activity screen, int selector, String row) {
        clickOn(screen, selector);
        EChannellingUpdateWithListActivity list = follow(EChannellingUpdateWithListActivity.class);
        // The wait is needed because the list loads from the server; no search text is typed, so
        // the full list is used.
        waitFor("the row " + row, () -> shows(list, row));
        tapText(list, row);
        handBack(list, screen);
        // After the hand-back, the calling screen must show the picked value.
        assertTrue(shows(screen, row));
    }
}
