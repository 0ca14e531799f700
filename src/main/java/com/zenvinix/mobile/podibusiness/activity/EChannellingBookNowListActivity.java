/*
 * Shows the bookable sessions for one doctor at one hospital and turns a chosen session into a
 * booking. onCreate copies fields from the "DATA" PersonalInfo and "HOSPITAL" Hospital extras into
 * the query strings, then loadDoctors queues a GetDoctorSessionsWebJob. The result comes back over
 * EventBus as a NamedHeaderList and fills BookingAdapter. Tapping Book Now stores the Payment in
 * selectedDoctor and opens PatientDetailsFragment, whose onDetailsEntered callback leads to
 * bookAppointment. The OrderDetail result of that request starts EChannellingPayActivity on
 * success; both results reach this screen only while it is registered between onStart and onStop.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.BookingAdapter;
import com.zenvinix.mobile.podibusiness.api.CreateBookingRequest;
import com.zenvinix.mobile.podibusiness.api.GetDoctorSessionsWebJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.NamedHeaderList;
import com.zenvinix.mobile.podibusiness.data.OrderDetail;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.PatientDetailsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.model.PersonalInfo;
import com.zenvinix.mobile.podibusiness.model.Payment;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the listener for the drawer menu, the base drawer and the patient details dialog, so
 * those components call back into this activity.
 */
public class EChannellingBookNowListActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, PatientDetailsFragment.PatientDetailsListener {

    private DrawerLayout drawerLayout;
    private PlaceHolderView placeHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    private RecyclerView recyclerView;
    private CustomFontTextView doctorNameView;
    private CustomFontTextView hospitalNameView;
    private CustomFontTextView doctorNotesView;
    private LinearLayout doctorNotesLayout;
    private CustomFontButton submitButton;

    private BookingAdapter doctorAdapter;
    /**
     * The query fields start as empty strings, so a missing intent extra sends "" to the job
     * rather than null.
     */
    private String doctorNumber = "";
    private String specialtyId = "";
    private String hospitalId = "";
    /**
     * sessionId, sessionDate and sessionTime are not reassigned anywhere in this class, so
     * loadDoctors always sends them as empty strings.
     */
    private String sessionId = "";
    private String sessionDate = "";
    private String sessionTime = "";
    /**
     * Set in onBookNow before the patient dialog opens; bookAppointment reads status, currency and
     * type from this field rather than from its parameter.
     */
    private Payment selectedDoctor = null;
    /**
     * Filled from the "DATA" extra; onCreate treats its title as doctor notes, first name as
     * doctor name, last name as doctor number and nic as specialty id.
     */
    private PersonalInfo searchResult;
    /**
     * Filled from the "HOSPITAL" extra; its address field doubles as the hospital id for both web
     * jobs.
     */
    private Hospital hospital;

    /**
     * Left empty; the drawer is closed through closeNavigationDrawer instead.
     */
    @Override
    public void closeDrawer(boolean animate) {
    }

    @Override
    public void onMenuClicked() {
        // The drawer is anchored to the right edge, and closeNavigationDrawer closes the same
        // edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void closeNavigationDrawer() {
        DrawerLayout layout = drawerLayout;
        // Skips the call if the layout has not been assigned yet.
        if (layout != null) {
            layout.closeDrawer(Gravity.RIGHT);
        }
    }


    /**
     * Needs both hospital and searchResult to have been read from the intent, since it
     * dereferences them. When online it shows progress and queues the request; progress is
     * dismissed later in onPostCreateBookingWebJobCompletedEvent, not here.
     */
    private void bookAppointment(String patientName, String mobileNo, Payment selectedDoctor, String email, String nic, String address) {
        if (isNetworkConnected()) {
            showProgress();
            Log.d(TAG, "GetSearchResultsWebJobcheck1: " + hospital.getName());
            Log.d(TAG, "GetSearchResultsWebJobcheck2: " + hospital.getAddress());
            Log.d(TAG, "GetSearchResultsWebJobcheck3: " + searchResult.getLastName());
            Log.d(TAG, "GetSearchResultsWebJobcheck3 getDocNo: " +selectedDoctor.getNote());
            Log.d(TAG, "GetSearchResultsWebJobcheck3: " + searchResult.getFirstName());
            Log.d(TAG, "GetSearchResultsWebJobcheck3: " + this.selectedDoctor.getStatus());
            Log.d(TAG, "GetSearchResultsWebJobcheck3: " + this.selectedDoctor.getCurrency());
            Log.d(TAG, "GetSearchResultsWebJobcheck3: " + this.selectedDoctor.getType());
            // Arguments are positional, so their order decides what the request carries. The note
            // comes from the Payment parameter, the doctor name from searchResult, and status,
            // currency and type from the stored field; the Payment parameter itself is also
            // passed.
            requestManager.addJobInBackground(new CreateBookingRequest("", "",
                    "", "", mobileNo, email, patientName, nic, "", hospital.getAddress(),
                    hospital.getName(), selectedDoctor.getNote(), searchResult.getFirstName(), this.selectedDoctor.getStatus(), this.selectedDoctor.getCurrency(), this.selectedDoctor.getType(), "", selectedDoctor, address, "",""));
        } else {
            dismissProgress();
            showSnackbar(doctorNameView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Both branches push the transaction onto the back stack; when addToBackStack is false the
     * entry simply has a null name. Any exception from commit, such as the IllegalStateException
     * raised after state is saved, is printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerView, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerView, fragment);
            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);
            else
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Only queues the job; the list is filled later by onGetDoctorsWebJobCompletedEvent, which
     * also dismisses the progress shown here.
     */
    private void loadDoctors() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new GetDoctorSessionsWebJob(doctorNumber, hospitalId, specialtyId, sessionId, sessionDate, sessionTime));
        } else {
            dismissProgress();
            showSnackbar(doctorNameView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onBackClicked() {
        // Finishes right away instead of popping fragments, the same as onBackPressed.
        finish();
    }

    @Override
    public void onDetailsEntered(String patientName, String mobileNo, Payment selectedDoctor, String email, String patientNic, String address) {
        Log.d(TAG, "onEnterAccountPasswordConfirmClicked1: " + patientName);
        Log.d(TAG, "onEnterAccountPasswordConfirmClicked2: " + mobileNo);
        Log.d(TAG, "onEnterAccountPasswordConfirmClicked3: " + email);
        Log.d(TAG, "onEnterAccountPasswordConfirmClicked4: " + patientNic);
        Log.d(TAG, "onBookNowClicked3: " + selectedDoctor.getCode());

        bookAppointment(patientName, mobileNo, selectedDoctor, email, patientNic, address);
    }

    @Override
    public void onCancel() {
        // Cancelling the dialog only logs, so selectedDoctor keeps the last tapped Payment.
        Log.d(TAG, "onEnterAccountPasswordCancelClicked");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning from another activity, the drawer is closed and the keyboard hidden.
        closeNavigationDrawer();
        hideKeyboardFor(this);
    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly, so the back stack entry pushed for the drawer menu fragment
        // is never popped first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echannelling_book_now_list);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        recyclerView = findViewById(R.id.rvChannelAgain);
        doctorNameView = findViewById(R.id.tvDoctorName);
        hospitalNameView = findViewById(R.id.tvHospitalName);
        doctorNotesView = findViewById(R.id.tvDoctorNotes);
        doctorNotesLayout = findViewById(R.id.llDoctorNotes);
        submitButton = findViewById(R.id.btnSubmit);

        // The drawer menu fragment is placed into container_view before setupDrawer wires the
        // drawer views.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(placeHolderView, drawerLayout);
        setDrawerListener(this);

        doctorAdapter = new BookingAdapter(this);
        // The listener is attached before the adapter gets any data, so every row it binds can
        // report taps.
        doctorAdapter.setListener(new BookingAdapter.BookingListener() {
            @Override
            public void onBookNow(Payment doctor) {
                Log.d(TAG, "onBookNowClicked1");
                // Kept so that bookAppointment can still read this Payment after the dialog
                // returns.
                selectedDoctor = doctor;

                FragmentManager manager = getSupportFragmentManager();
                DialogFragment dialog = PatientDetailsFragment.newInstance("", "", doctor);
                Log.d(TAG, "onBookNowClicked2: " + doctor.getCode());
                dialog.show(manager, "enter_acount_password_dialog_fragment");
            }

            @Override
            public void onBookingError(String message) {
                // Every booking error shows the same add-more-credit message; the message argument
                // is not displayed.
                showErrorDialog(EChannellingBookNowListActivity.this, null, getString(R.string.booking_not_completed_add_more_credit), "Ok", null, null, false);
            }
        });

        // Both the bundle and the key must be present; otherwise the doctor views keep their
        // layout defaults and doctorNumber and specialtyId stay "".
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("DATA") != null) {
            searchResult = (PersonalInfo) getIntent().getExtras().getSerializable("DATA");

            // equalsIgnoreCase("") is true only for an empty title, so any non-empty title shows
            // the notes block and an empty one hides it.
            if (!searchResult.getTitle().equalsIgnoreCase("")) {
                doctorNotesView.setText(searchResult.getTitle());
                doctorNotesLayout.setVisibility(View.VISIBLE);
            } else {
                doctorNotesLayout.setVisibility(View.GONE);
            }

            doctorNameView.setText(searchResult.getFirstName());
            doctorNumber = searchResult.getLastName();
            specialtyId = searchResult.getNic();
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("HOSPITAL") != null) {
            hospital = (Hospital) getIntent().getExtras().getSerializable("HOSPITAL");
            hospitalNameView.setText(hospital.getName());
            // hospitalId takes the hospital's address field, which loadDoctors then sends as the
            // hospital id.
            hospitalId = hospital.getAddress();
        }

        Log.d(TAG, "docNo: " + doctorNumber);
        Log.d(TAG, "specId: " + specialtyId);
        Log.d(TAG, "hosId: " + hospitalId);

        // An empty list is bound first so the screen renders before the session job returns.
        List<Payment> emptyList = new ArrayList<>();
        LinearLayoutManager lm = new LinearLayoutManager(EChannellingBookNowListActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);

        doctorAdapter.setDataToAdapter(emptyList);
        recyclerView.setAdapter(doctorAdapter);
        doctorAdapter.notifyDataSetChanged();

        // Runs after all extras have been copied into the query fields, so the job sees their
        // final values.
        loadDoctors();
    }

    @Subscribe
    public void onGetDoctorsWebJobCompletedEvent(final NamedHeaderList doctorsData) {
        // EventBus delivers on the posting thread by default, which can be a background job
        // thread, so all view and adapter work is moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                // Any name other than the success constant, compared case-insensitively, ends in
                // the generic error dialog and leaves the list as it was.
                if (doctorsData.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // A null or empty item list both end up as an empty ArrayList, so the adapter
                    // is never given null.
                    if (doctorsData.getItems() != null && doctorsData.getItems().size() > 0) {
                        doctorAdapter.setDataToAdapter(doctorsData.getItems());
                    } else {
                        doctorAdapter.setDataToAdapter(new ArrayList<Payment>());
                    }
                    recyclerView.setAdapter(doctorAdapter);
                    doctorAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(EChannellingBookNowListActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
                }
            }
        });
    }

    @Subscribe
    public void onPostCreateBookingWebJobCompletedEvent(final OrderDetail orderDetail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                // On success the order fields are forwarded under the keys the payment screen
                // reads, together with the hospital and searchResult objects already held here.
                if (orderDetail.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Log.d(TAG, "Session Details: " + orderDetail.getJson());
                    Intent paymentActivityIntent = new Intent(EChannellingBookNowListActivity.this, EChannellingPayActivity.class);
                    paymentActivityIntent.putExtra("NAME", orderDetail.getLabel());
                    paymentActivityIntent.putExtra("NUMBER", orderDetail.getSubtitle());
                    paymentActivityIntent.putExtra("DATA", orderDetail.getItem());
                    paymentActivityIntent.putExtra("APPOINTMENT", orderDetail.getJson().toString());
                    paymentActivityIntent.putExtra("NIC", orderDetail.getCode());
                    paymentActivityIntent.putExtra("EMAIL", orderDetail.getStatus());
                    paymentActivityIntent.putExtra("HOSPITAL", hospital);
                    paymentActivityIntent.putExtra("SEARCH_RESULT", searchResult);
                    startActivity(paymentActivityIntent);

                } else if (orderDetail.getType() != null
                        && orderDetail.getType().length() > 0
                        && !orderDetail.getType().equalsIgnoreCase("null")) {
                    // The type field carries the server's message. It is shown only if it is
                    // non-null, non-empty and not the literal text "null"; for example, a type of
                    // "null" falls through to the generic message below.
                    showErrorDialog(EChannellingBookNowListActivity.this,
                            "",
                            orderDetail.getType(),
                            getResources().
                                    getString(R.string.
                                            ok), null,
                            null, false);
                } else {
                    showErrorDialog(EChannellingBookNowListActivity.this
                            , "",
                            getString(R.string.
                                    default_error_message), getResources().getString(R.string.
                                    ok),
                            null, null, false);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
                                           final @NonNull int[] grantResults) {
        // Only defers to the base class; this screen adds no permission handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The Throwable catch lets a failed registration, such as EventBus refusing a second
            // registration of the same subscriber, pass silently.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so events posted while the activity is stopped
        // are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        Log.d(TAG, "onSystemNotificationReceived1: ");
        // Notifications are stored as one string with entries separated by "\n \n", so "a\n \nb"
        // counts as 2. The empty check gives 0, because splitting "" would yield one piece.
        String notifications = prefs.getString("in_app_notifications", "");
        int size = 0;
        if (notifications.length() > 0) {
            size = notifications.split("\n \n").length;
        }

        Log.d(TAG, "onSystemNotificationReceived2: ");
        if (placeHolderView != null) {
            Log.d(TAG, "onSystemNotificationReceived4: ");
            // The item at the notification position is removed and re-added so the drawer shows
            // the new count.
            placeHolderView.removeView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION);
            placeHolderView.addView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION, new
                            DrawerNotificationItem(this,
                            8,
                    this,
                    size));
            Log.d(TAG, "onSystemNotificationReceived5: ");
        }
    }
}
