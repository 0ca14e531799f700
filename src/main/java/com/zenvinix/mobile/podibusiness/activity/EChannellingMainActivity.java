/*
 * Hosts the e-channelling home screen, with a right-side drawer, a horizontal strip of appointment
 * cards, shortcuts to upcoming and completed appointments, and a doctor picker that controls the
 * search button. The doctor selector starts a list picker for result with request code 40.
 * onActivityResult stores the returned Doctor in selectedDoctor, which updateSubmitButton reads to
 * enable or disable submit, and which the submit and advanced-search handlers pass on as the
 * "DOCTOR" extra. A returned doctor named "Any" clears the selection. While started, the activity
 * is registered on the default EventBus, and onNotificationReceived rebuilds the drawer's
 * notification row from the unread count kept in prefs.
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
import com.zenvinix.mobile.podibusiness.adapter.AppointmentAdapter;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.model.Doctor;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class EChannellingMainActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private RecyclerView recyclerView;
    private AppointmentAdapter appointmentAdapter;
    private TextView advancedSearchText;
    private CustomFontButton submitButton;

    private RelativeLayout doctorSelector;
    private CustomFontTextView doctorNameText;
    private LinearLayout upcomingLayout;
    private LinearLayout completedLayout1;
    private LinearLayout completedLayout2;

    /**
     * Doctor chosen through the picker. Null means no doctor, which keeps the submit button
     * disabled and sends a null "DOCTOR" extra to the advanced search.
     */
    private Doctor selectedDoctor;

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Left empty here; this screen closes its drawer through the no-argument closeDrawer further
     * down.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // The drawer opens from the right edge, the same Gravity.RIGHT side that closeDrawer
        // closes.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning activity closes the drawer and hides the keyboard before its result is
        // examined, whatever its request code.
        closeDrawer();
        hideKeyboardFor(this);

        // Only code 40, the code the doctor selector starts its picker with, together with
        // RESULT_OK, updates the selection. Cancelled or other results leave selectedDoctor as it
        // was.
        if (requestCode == 40 && resultCode == RESULT_OK) {
            if (data != null){
                if (data.getExtras().getSerializable("VALUE") != null){
                    Doctor selectedObject = (Doctor) data.getExtras().getSerializable("VALUE");
                    // A doctor named "Any" clears both the selection and the label instead of
                    // being stored. Any other doctor is kept and shown as name, id and hospital
                    // name separated by single spaces.
                    if (!selectedObject.getName().equals("Any"))
                    {
                        selectedDoctor = selectedObject;
                        doctorNameText.setText(selectedDoctor.getName() + " " + selectedDoctor.getId() + " " +
                                selectedDoctor.getHospitalName());
                    }
                    else
                    {
                        selectedDoctor = null;
                        doctorNameText.setText(null);
                    }
                    Log.d(TAG, "REQUEST_ACTIVITY_UPDATE_DOCTOR: " + selectedObject.getId());
                    // Runs after either branch so the button state always follows selectedDoctor.
                    updateSubmitButton();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_a_doctor);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        recyclerView = findViewById(R.id.rvChannelAgain);
        advancedSearchText = findViewById(R.id.tvAdvancedSearch);
        submitButton = findViewById(R.id.btnSubmit);
        doctorSelector = findViewById(R.id.llDoctorSelector);
        doctorNameText = findViewById(R.id.tvDoctor);

        upcomingLayout = findViewById(R.id.llUpcoming);
        completedLayout1 = findViewById(R.id.llCompleted1);
        completedLayout2 = findViewById(R.id.llCompleted2);

        // The upcoming tile and both completed tiles only launch their list screens and pass no
        // extras.
        upcomingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingUpcomingAppointmentActivity.class);
                startActivity(intent);
            }
        });

        completedLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingCompletedAppointmentActivity.class);
                startActivity(intent);
            }
        });

        completedLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingCompletedAppointmentActivity.class);
                startActivity(intent);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled while no doctor is chosen, but this check still guards
                // the click. It shows an error dialog instead of opening the results screen
                // without a "DOCTOR" extra.
                if (selectedDoctor != null){
                    Intent intent = new Intent(EChannellingMainActivity.this, EChannellingSearchResultsActivity.class);
                    intent.putExtra("DOCTOR", selectedDoctor);
                    startActivity(intent);
                }
                else
                    showErrorDialog(EChannellingMainActivity.this, "", getResources().getString(R.string.please_select_a_doctor), getResources().getString(R.string.ok), "", null, false);
            }
        });

        advancedSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingAdvancedSearchActivity.class);
                // selectedDoctor may still be null here, and it is passed on as it is.
                intent.putExtra("DOCTOR", selectedDoctor);
                startActivity(intent);
            }
        });

        setDrawerListener(this);
        // The drawer menu fragment is placed into R.id.container_view through replaceFragment
        // below.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false,
                "drawer_menu_fragment");

        appointmentAdapter = new AppointmentAdapter(this);
        recyclerView.setAdapter(appointmentAdapter);

        // Tapping a card opens the channel-again screen without passing on the tapped doctor.
        appointmentAdapter.setListener(new AppointmentAdapter.AppointmentClickListener() {
            @Override
            public void onItemClick(Doctor doctorData) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingChannelAgainActivity.class);
                startActivity(intent);
            }
        });

        doctorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingUpdateWithListActivity.class);
                // The same value 40 goes into the "REQUEST_CODE" extra and is also used as the
                // request code that onActivityResult matches on return.
                intent.putExtra("REQUEST_CODE", 40);
                startActivityForResult(intent, 40);
            }
        });

        // Builds two Doctor objects with the same fixed name and description and loads them into
        // the adapter, which fills the horizontal card strip.
        ArrayList<Doctor> doctorList = new ArrayList<>();
        Doctor doctor1 = new Doctor();
        doctor1.setName("Dr. Jeff Jeff");
        doctor1.setDescription("Jef Desc");
        doctorList.add(doctor1);
        Doctor doctor2 = new Doctor();
        doctor2.setName("Dr. Jeff Jeff");
        doctor2.setDescription("Jef Desc");
        doctorList.add(doctor2);


        // A horizontal, non-reversed layout makes the appointment cards scroll sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        appointmentAdapter.addData(doctorList);
        appointmentAdapter.notifyDataSetChanged();
        // Runs once at creation while selectedDoctor is still null, so the button starts disabled
        // with the inactive background.
        updateSubmitButton();
    }

    /**
     * Keeps the enabled state and the background in step: the round blue drawable when a doctor is
     * chosen, and the inactive variant otherwise.
     */
    private void updateSubmitButton(){

        if (selectedDoctor != null) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Replaces whatever is in containerId with fragment and commits. In both branches the
     * transaction goes on the back stack; tag becomes the entry's name only when addToBackStack is
     * true, and otherwise the entry has no name. Exceptions from the fragment manager are caught
     * and printed, so a failure is only logged.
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
     * The null check lets this be called safely before onCreate has looked up the layout.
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

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration lasts only from onStart to the matching unregister in onStop.
            EventBus.getDefault().register(this);
        } catch (Throwable t){
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register in onStart, so no events reach this screen while it is stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        // The unread count is the number of blocks in the stored string separated by newline,
        // space, newline. For example, "a\n \nb" counts 2. The length check matters because
        // splitting "" still yields one element, which would report one unread notification.
        int unreadNotifications = 0;
        String notificationsString = prefs.getString("in_app_notifications", "");
        if (notificationsString.length() > 0){
            unreadNotifications = notificationsString.split("\n \n").length;
        }

        if (placeHolderView != null) {

            // With SHOW_LOANS set, the notification row sits at DRAWER_NOTIFICATION_POSITION, and
            // otherwise one position lower. In both cases the old row is removed and a new
            // DrawerNotificationItem carrying the fresh count is inserted at the same index.
            if (prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false)){
                placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 0);
                placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 0, new DrawerNotificationItem(this, 8, this, unreadNotifications));
            }
            else {
                placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
                placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new DrawerNotificationItem(this, 8, this, unreadNotifications));
            }

        }
    }
}
