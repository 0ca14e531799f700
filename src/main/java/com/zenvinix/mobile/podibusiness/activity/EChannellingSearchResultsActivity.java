/*
 * Runs a doctor-channelling search in which the user may set any of doctor, hospital, specialty
 * and date, and lists the results vertically. Filters arrive as intent extras in onCreate. They
 * change through list pickers started for result with request codes 40, 41 and 42, and through a
 * date picker; each change re-runs updateSubmitButton. fetchSearchResults turns the filters into
 * ids and queues a job on requestManager. The reply is handled by
 * onGetSearchResultsWebJobCompletedEvent, which can only receive it while the activity is
 * registered between onStart and onStop. A first fetch for page 0 runs at the end of onCreate.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.SearchResultAdapter;
import com.zenvinix.mobile.podibusiness.api.SearchResultsJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedObjectList;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.model.Credentials;
import com.zenvinix.mobile.podibusiness.model.Doctor;
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.model.Section;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * Search results screen. It filters by doctor, hospital, specialty and date, and fetches pages of
 * 10 results through SearchResultsJob. The reply comes back as a SerializableNamedObjectList
 * event on EventBus.
 */
public class EChannellingSearchResultsActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener,
        DatePickerDialog.OnDateSetListener {

    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private RecyclerView recyclerView;
    private SearchResultAdapter searchAdapter;

    /**
     * Each filter object is null when unset. selectedDate uses the empty string instead, and
     * otherwise holds a day-month-year string built by onDateSet or read from the "DATE" extra.
     */
    private Doctor selectedDoctor;
    private RelativeLayout doctorSelector;
    private CustomFontTextView doctorNameText;
    private RelativeLayout hospitalSelector;
    private CustomFontTextView hospitalNameText;
    private Hospital selectedHospital;
    private RelativeLayout specialtySelector;
    private CustomFontTextView specialtyNameText;
    private Credentials selectedSpecialty;
    private String selectedDate = "";
    private CustomFontTextView dateText;
    private RelativeLayout dateSelector;
    private CustomFontButton submitButton;
    private TextView advancedSearchText;

    private LinearLayout emptyLayout;



    /**
     * Paging state. pageNumber is the page the submit button requests. isLoadingMore decides
     * between appending and replacing when a reply arrives, and is reset after each reply.
     * hasReachedEnd is set once a reply brings fewer than 10 items.
     */
    private int pageNumber = 0;
    private boolean isLoadingMore = false;
    private boolean hasReachedEnd;

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Left empty; drawer closing goes through the no-argument closeDrawer further down.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker replies are matched by request code, each only with RESULT_OK: 40 updates the
        // doctor, 41 the hospital and 42 the specialty.
        if (requestCode == 40 && resultCode == RESULT_OK) {
            if (data != null){
                if (data.getExtras().getSerializable("VALUE") != null){
                    Doctor selectedObject = (Doctor) data.getExtras().getSerializable("VALUE");
                    // A doctor named "Any" clears the doctor filter and blanks its label. Any
                    // other doctor is stored and shown as name, id and hospital name.
                    if (!selectedObject.getName().equals("Any"))
                    {
                        selectedDoctor = selectedObject;
                        Log.d(TAG, "REQUEST_ACTIVITY_UPDATE_DOCTOR: " + selectedObject.getId());
                        doctorNameText.setText(selectedDoctor.getName() + " " + selectedDoctor.getId() + " " +
                                selectedDoctor.getHospitalName());
                    }
                    else
                    {
                        selectedDoctor = null;
                        Log.d(TAG, "REQUEST_ACTIVITY_UPDATE_DOCTOR: " + selectedObject.getId());
                        doctorNameText.setText("");
                    }
                    updateSubmitButton();
                }
            }
        }

        if (requestCode == 41 && resultCode == RESULT_OK) {
            if (data != null){
                if (data.getExtras().getSerializable("VALUE") != null){
                    Hospital selectedObject = (Hospital) data.getExtras().getSerializable("VALUE");
                    // Hospitals follow the same rule: "Any" clears the filter, and otherwise the
                    // hospital is kept and its name shown.
                    if (!selectedObject.getName().equals("Any"))
                    {
                        selectedHospital = selectedObject;
                        hospitalNameText.setText(selectedObject.getName());
                    }
                    else
                    {
                        selectedHospital = null;
                        hospitalNameText.setText("");
                    }
                    Log.d(TAG, "REQUEST_ACTIVITY_UPDATE_HOSPITAL: " + selectedObject.getName());
                    updateSubmitButton();
                }
            }
        }

        if (requestCode == 42 && resultCode == RESULT_OK) {
            if (data != null){
                if (data.getExtras().getSerializable("VALUE") != null){
                    // Specialty picks come back as Credentials. getPassword supplies both the text
                    // tested against "Any" and the label text.
                    Credentials selectedObject = (Credentials) data.getExtras().getSerializable("VALUE");
                    if (!selectedObject.getPassword().equals("Any"))
                    {
                        selectedSpecialty = selectedObject;
                        specialtyNameText.setText(selectedObject.getPassword());
                    }
                    else
                    {
                        selectedSpecialty = null;
                        specialtyNameText.setText("");
                    }
                    Log.d(TAG, "REQUEST_ACTIVITY_UPDATE_SPECIALTY: " + selectedObject.getPassword());
                    updateSubmitButton();
                }
            }
        }

        // The drawer is closed and the keyboard hidden after every result, including cancelled or
        // unmatched ones.
        closeDrawer();
        hideKeyboardFor(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_doctor_search_result);

        advancedSearchText = findViewById(R.id.tvAdvancedSearch);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        recyclerView = findViewById(R.id.rvChannelAgain);
        emptyLayout = findViewById(R.id.llEmpty);

        doctorSelector = findViewById(R.id.llDoctorSelector);
        doctorNameText = findViewById(R.id.tvDoctor);

        submitButton = findViewById(R.id.btnSubmit);

        setupDrawer(placeHolderView, drawerLayout);

        setDrawerListener(this);

        // Advanced search receives all four current filters as they stand, including null objects
        // and an empty date.
        advancedSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingAdvancedSearchActivity.class);
                intent.putExtra("DOCTOR", selectedDoctor);
                intent.putExtra("HOSPITAL", selectedHospital);
                intent.putExtra("SPECIALTY", selectedSpecialty);
                intent.putExtra("DATE", selectedDate);
                startActivity(intent);
            }
        });

        doctorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingUpdateWithListActivity.class);
                // The doctor, hospital and specialty selectors all open
                // EChannellingUpdateWithListActivity. Only the request code differs; it is sent
                // both as the "REQUEST_CODE" extra and as the result request code, which
                // onActivityResult uses to pick the filter to update.
                intent.putExtra("REQUEST_CODE", 40);
                startActivityForResult(intent, 40);
            }
        });

        hospitalSelector = findViewById(R.id.llHospitalSelector);
        hospitalNameText = findViewById(R.id.tvHospital);

        hospitalSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 41);
                startActivityForResult(intent, 41);
            }
        });

        dateSelector = findViewById(R.id.rlDateSelector);
        dateText = findViewById(R.id.tvDate);

        dateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, and setMinDate(now) disables earlier days.
                Calendar now = Calendar.getInstance();
                final DatePickerDialog dpd = DatePickerDialog.newInstance(
                        EChannellingSearchResultsActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText("Cancel");
                dpd.setAccentColor(getResources().getColor(R.color.color_blue));

                dpd.setMinDate(now);

                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        specialtySelector = findViewById(R.id.rlSpecialtySelector);
        specialtyNameText = findViewById(R.id.tvSpecialty);

        specialtySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 42);
                startActivityForResult(intent, 42);
            }
        });

        setDrawerListener(this);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false,
                "drawer_menu_fragment");

        searchAdapter = new SearchResultAdapter(this);

        searchAdapter.setListener(new SearchResultAdapter.SearchResultClickListener() {
            @Override
            public void onItemClick(Section object) {
                // A tapped section opens the booking list, with its header passed as "DATA" and
                // its first item, cast to Serializable, passed as "HOSPITAL". This expects every
                // section to hold at least one item.
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingBookNowListActivity.class);
                intent.putExtra("DATA", object.getHeader());
                intent.putExtra("HOSPITAL", (Serializable) object.getItems().get(0));
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(searchAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Intent extras pre-fill the filters, each only when its key is present and its value
        // non-null, so choices made on the launching screen carry over. For example, the main
        // screen sends only "DOCTOR".
        if (getIntent().getExtras() != null){
            if (getIntent().hasExtra("DOCTOR") && getIntent().getExtras().getSerializable("DOCTOR") != null){
                selectedDoctor = (Doctor) getIntent().getExtras().getSerializable("DOCTOR");
                doctorNameText.setText(selectedDoctor.getName() + " " + selectedDoctor.getId() + " " +
                        selectedDoctor.getHospitalName());
            }
            if (getIntent().hasExtra("HOSPITAL") && getIntent().getExtras().getSerializable("HOSPITAL") != null){
                selectedHospital = (Hospital) getIntent().getExtras().getSerializable("HOSPITAL");
                hospitalNameText.setText(selectedHospital.getName());
            }
            if (getIntent().hasExtra("SPECIALTY") && getIntent().getExtras().getSerializable("SPECIALTY") != null){
                selectedSpecialty = (Credentials) getIntent().getExtras().getSerializable("SPECIALTY");
                specialtyNameText.setText(selectedSpecialty.getPassword());
            }
            if (getIntent().hasExtra("DATE") && getIntent().getExtras().getSerializable("DATE") != null){
                selectedDate = getIntent().getExtras().getString("DATE");
                dateText.setText(selectedDate);
            }
        }

        // Runs after the extras are applied, so a screen opened with any filter starts with submit
        // enabled.
        updateSubmitButton();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit re-runs the search with the current filters, using an empty job uuid and
                // the current pageNumber.
                fetchSearchResults("", pageNumber);
            }
        });

        // The first search starts at once, even with no filter set, and its reply fills the list
        // through the EventBus handler.
        pageNumber = 0;
        fetchSearchResults("", 0);
    }

    /**
     * Submit is disabled with the inactive background only when all three filter objects are null
     * and the date is empty. Any single filter enables it.
     */
    private void updateSubmitButton(){

        if (selectedDoctor == null && selectedHospital == null &&
                selectedSpecialty == null && selectedDate.equalsIgnoreCase(""))
        {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        } else {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
    }

    /**
     * Builds the job's filter values from the selections, each left empty when its filter is
     * unset: the hospital id from getAddress, the specialty id from getUsername, and the doctor
     * value as id, a space, then hospital name. Without a network connection no job is queued; the
     * progress indicator is dismissed and a snackbar is shown, anchored on doctorNameText.
     */
    private void fetchSearchResults(String jobUuid, int pageNum) {
        if (isNetworkConnected()) {
            showProgress();

            String hospitalId = "";
            if (selectedHospital != null){
                hospitalId = selectedHospital.getAddress();
            }

            String specialtyId = "";
            if (selectedSpecialty != null){
                specialtyId = selectedSpecialty.getUsername();
            }

            String doctorId = "";
            if (selectedDoctor != null){
                doctorId = selectedDoctor.getId() + " " + selectedDoctor.getHospitalName();
            }

            Log.d(TAG, "GetSearchResultsWebJobcheck1: ");

            // The final argument asks for 10 items per page, the same size the result handler
            // compares against to detect the last page. The progress shown above stays up until
            // that handler dismisses it.
            SearchResultsJob searchResultsWebJob = new SearchResultsJob(jobUuid, pageNum, hospitalId, specialtyId, selectedDate, doctorId, 10);
            requestManager.addJobInBackground(searchResultsWebJob);
        } else {
            dismissProgress();
            showSnackbar(doctorNameText,
                    getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Swaps fragment into containerId and commits. The transaction goes on the back stack either
     * way, and tag is used as its name only when addToBackStack is true. Exceptions are caught and
     * only printed.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check allows a call before the layout has been looked up.
     */
    public void closeDrawer() {
        if (drawerLayout!= null)
            drawerLayout.closeDrawer(Gravity.RIGHT); //CLOSE Nav Drawer!
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * EventBus calls this for each SerializableNamedObjectList posted while the activity is
     * registered. The work is wrapped in runOnUiThread because it changes the adapter and views,
     * which must be touched on the UI thread.
     */
    @Subscribe
    public void onGetSearchResultsWebJobCompletedEvent(final SerializableNamedObjectList event) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                // A reply named PaymasterConstants.SUCCESS updates the list. Any other name clears
                // the list and shows the empty view.
                if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Log.d(TAG, "GetSearchResultsWebJobCompletedEvent: " + event.getItems().size());
                    if (event.getItems() != null && event.getItems().size() > 0){
                        // A page with fewer than the requested 10 items is treated as the last
                        // one. For example, 7 items set hasReachedEnd, while a full 10 leave
                        // further pages possible. A null or empty list also marks the end.
                        if (event.getItems().size() < 10)
                            hasReachedEnd = true;

                        // While loading more, the page is appended; otherwise it replaces the
                        // current results.
                        if (isLoadingMore)
                            searchAdapter.addItems(event.getItems());
                        else
                            searchAdapter.setItems(event.getItems());
                    }
                    else{
                        hasReachedEnd = true;
                    }

                    searchAdapter.notifyDataSetChanged();

                    // The empty view follows the adapter's total item count, not the size of this
                    // page, so an empty follow-up page keeps earlier results visible.
                    if (searchAdapter.getItemCount() > 0)
                        emptyLayout.setVisibility(View.GONE);
                    else
                        emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    searchAdapter.clearItems();
                    searchAdapter.notifyDataSetChanged();
                }

                // Reset after both the success and the failure branch, so the next reply replaces
                // the list unless loading more is started again.
                isLoadingMore = false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registering here is what lets onGetSearchResultsWebJobCompletedEvent receive search
            // replies.
            EventBus.getDefault().register(this);
        } catch (Throwable t){
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, replies posted while the screen is stopped no longer reach the handler.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // monthOfYear is zero-based, so 1 is added, and both parts are zero-padded to two digits.
        // For example, monthOfYear 2 and dayOfMonth 5 give "05-03-" followed by the year. The
        // month test uses < 9 because a raw value of 9 is already month 10.
        String monthString = "" + (monthOfYear + 1);
        if (monthOfYear < 9)
            monthString = "0" + monthString;

        String dayString = "" + dayOfMonth;
        if (dayOfMonth < 10)
            dayString = "0" + dayString;

        selectedDate = dayString + "-" + monthString + "-" + year;
        dateText.setText(selectedDate);
        // A new date only enables the submit button; it does not start a search.
        updateSubmitButton();
    }

    @Override
    public void onNotificationReceived() {
        // Unread notifications are counted as blocks separated by newline, space, newline, and the
        // split is skipped for an empty string because splitting "" yields one element. Unlike the
        // main screen, this always replaces the row at DRAWER_NOTIFICATION_POSITION without
        // checking SHOW_LOANS.
        int unreadNotifications = 0;
        String notificationsString = prefs.getString("in_app_notifications", "");
        if (notificationsString.length() > 0){
            unreadNotifications = notificationsString.split("\n \n").length;
        }

        if (placeHolderView != null) {
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 0);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 0, new DrawerNotificationItem(this, 8, this, unreadNotifications));



        }
    }
}
