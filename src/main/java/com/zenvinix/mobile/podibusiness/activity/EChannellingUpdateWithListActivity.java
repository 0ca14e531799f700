/*
 * Lets the user pick one value and return it to the calling screen, with the integer extra
 * REQUEST_CODE choosing the mode. Codes 29 and 35 show fixed lists built in onCreate. Codes 40, 41
 * and 42 fetch doctors, hospitals or specialties through background jobs, and each result comes
 * back as an EventBus event. The event handler sorts the list, puts an "Any" entry first and
 * clicks the search button, so the first render and every later search go through the same click
 * handler. A row tap puts the choice into the starting intent as "VALUE", sets RESULT_OK and
 * finishes; EventBus is registered in onStart, and a local broadcast receiver registered in
 * onCreate shows in-app banners, both undone in onDestroy.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.RadioAdapter;
import com.zenvinix.mobile.podibusiness.adapter.TitleListAdapter;
import com.zenvinix.mobile.podibusiness.adapter.UpdateAdapter;
import com.zenvinix.mobile.podibusiness.adapter.UpdateListAdapter;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.custom.NoCopyPaseEditText;
import com.zenvinix.mobile.podibusiness.data.ItemList;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedFeeList;
import com.zenvinix.mobile.podibusiness.data.TitledEntries;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Credentials;
import com.zenvinix.mobile.podibusiness.model.Doctor;
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.model.SelectableItem;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.api.DoctorListRequest;
import com.zenvinix.mobile.podibusiness.api.GetHospitalsTask;
import com.zenvinix.mobile.podibusiness.api.GetSpecializationsWebJob;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import inapp.notification.banner.NotificationHelper;

/**
 * Implements the drawer menu callbacks and the base activity's drawer callbacks; the drawer menu
 * fragment is placed in container_view during onCreate and setupDrawer then wires the drawer view
 * and layout.
 */
public class EChannellingUpdateWithListActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener {


    /**
     * Rows for the fixed lists of modes 29 and 35, filled once in onCreate and handed to
     * optionAdapter; the fetched modes never touch it.
     */
    ArrayList<SelectableItem> options = new ArrayList<>();

    /**
     * Only created in modes 29 and 35; stays null in the other modes.
     */
    private UpdateListAdapter optionAdapter;

    /**
     * Set to 0 by the notification receiver when a push of type 9 arrives; nothing else in this
     * class writes it.
     */
    private int pushFlag;

    /**
     * Null until the first successful hospital event; after that it holds the sorted list with
     * "Any" at index 0, and the search handler filters this list without changing it.
     */
    private List<Hospital> hospitals;

    /**
     * Replaced by a new adapter on every search click, so any state held by the old adapter is
     * lost.
     */
    private RadioAdapter hospitalAdapter;

    private UpdateAdapter doctorAdapter;

    /**
     * Null until the first successful specialty event; entries are sorted, filtered and labelled
     * through getPassword().
     */
    private List<Credentials> specializations;

    private TitleListAdapter specializationAdapter;

    /**
     * Kept so the same fragment instance stays reachable after showFragment places it in
     * container_view.
     */
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Null until the first successful doctor event; then sorted by name with the "Any" entry
     * first.
     */
    private List<Doctor> doctors;


    /**
     * Returns a new list holding each doctor whose name contains the query, ignoring case, in
     * input order; the input list is left as is. Example: query "AB" keeps names "abc" and "Cab"
     * but drops "acb". An empty query keeps every entry, since every string contains the empty
     * string. Each getName() must be non-null, or the loop throws NullPointerException.
     */
    public static List<Doctor> filterDoctors(List<Doctor> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<Doctor> filteredModelList = new ArrayList<>();
        for (Doctor model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Same matching rule as filterDoctors, applied to each hospital's name; a null query or a null
     * name throws NullPointerException.
     */
    public static List<Hospital> filterHospitals(List<Hospital> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<Hospital> filteredModelList = new ArrayList<>();
        for (Hospital model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Same matching rule as filterDoctors, but the text searched is each entry's getPassword()
     * value, the same value the specialty list is sorted by.
     */
    public static List<Credentials> filterSpecializations(List<Credentials> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<Credentials> filteredModelList = new ArrayList<>();
        for (Credentials model : models) {
            final String text = model.getPassword().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Queues a doctor request for the given query and page; the answer arrives later in
     * onGetDoctorsWebJobCompletedEvent, which dismisses the progress shown here. Without a
     * connection it only dismisses progress and shows a snackbar anchored on recyclerView, so
     * recyclerView must be bound first, as onCreate does.
     */
    private void loadDoctors(String query, int page) {

        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new DoctorListRequest(query, page));
        } else {
            dismissProgress();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues a hospital request; the answer arrives in onGetHospitalWebJobCompletedEvent. Offline
     * handling matches loadDoctors.
     */
    private void loadHospitals(String query) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new GetHospitalsTask(query));
        } else {
            dismissProgress();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues a specialty request; the answer arrives in onGetSpecializationWebJobCompletedEvent.
     * Offline handling matches loadDoctors.
     */
    private void loadSpecializations(String query) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new GetSpecializationsWebJob(query));
        } else {
            dismissProgress();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Replaces whatever sits in containerId with the given fragment and commits. Both branches add
     * the transaction to the back stack; they differ only in whether the entry is named
     * fragmentTag or left unnamed. Any exception while building or committing is printed and
     * otherwise ignored, which leaves the container unchanged.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackstack,
                              String fragmentTag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(containerId, fragment);
            if (addToBackstack) {
                ft.addToBackStack(fragmentTag);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen without setting a result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * Opens the drawer from the right edge; DrawerLayout throws if the layout has no drawer with
     * that gravity.
     */
    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes directly instead of calling super, so the back stack entry added by showFragment is
     * never popped and one press leaves the screen with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Handles NOTIFICATED_RECIEVED local broadcasts. The extra "push_intent_data" picks the banner
     * text: a ValueHolder shows getValue(), an Address shows getStreet(), and any other type or a
     * missing extra shows no banner. The banner is anchored on recyclerView.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Defaults to 0 when the broadcast carries no push type, which leaves pushFlag
            // unchanged.
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {

                    ValueHolder notification = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    // The banner is set up through the static showNotification, then the shared
                    // instance is fetched again to set a blue background before show() displays
                    // it.
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(recyclerView,
                            EChannellingUpdateWithListActivity.this,
                            NotificationHelper.DEFAULT_TYPE, notification.getValue(),
                            NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView()
                            .setBackgroundColor(
                                    getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address notification =
                            (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(recyclerView,
                            EChannellingUpdateWithListActivity.this,
                            NotificationHelper.DEFAULT_TYPE, notification.getStreet(),
                            NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView()
                            .setBackgroundColor(
                                    getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
            if (pushType == 9) {

                pushFlag = 0;
            }
        }
    };

    /**
     * Bound in onCreate right after setContentView; the load methods and the receiver anchor their
     * snackbar or banner on recyclerView, and the event handlers click searchButton, so none of
     * them may run before binding.
     */
    private RecyclerView recyclerView;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private CustomFontTextView titleText;
    private LinearLayout searchLayout;
    private NoCopyPaseEditText searchInput;
    private CustomFontButton searchButton;
    private SwipeRefreshLayout swipeRefresh;


    /**
     * Order matters here: the layout is set before views are looked up, and views are bound before
     * any load method runs. The receiver registered here is removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_with_list);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        recyclerView = findViewById(R.id.rvPolicies);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        titleText = findViewById(R.id.title_tv);
        searchLayout = findViewById(R.id.llSearch);
        searchInput = findViewById(R.id.etSearch);
        searchButton = findViewById(R.id.btnSearch);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        // The drawer menu is created with both flags false and placed in container_view before
        // setupDrawer wires the drawer.
        drawerMenuFragment =
                DrawerMenuFragment.newInstance(false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false,
                "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);

        // getInt returns 0 when REQUEST_CODE is missing, so a launch without a code, or with an
        // unknown one, matches no branch: the list stays empty and the search button does nothing.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 29) {
            titleText.setText(("Select Title"));
            // All four titles share id 1, so only the label tells them apart, and the label is
            // what goes back as VALUE.
            SelectableItem itemTitle = new SelectableItem(1, "Mr");
            options.add(itemTitle);
            itemTitle = new SelectableItem(1, "Ms");
            options.add(itemTitle);
            itemTitle = new SelectableItem(1, "Mrs");
            options.add(itemTitle);
            itemTitle = new SelectableItem(1, "Rev");
            options.add(itemTitle);

            recyclerView.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false));

            // The adapter starts empty and gets options through updateItems; notifyDataSetChanged
            // then redraws the rows.
            optionAdapter = new UpdateListAdapter(this, new ArrayList<>());
            recyclerView.setAdapter(optionAdapter);
            optionAdapter.setListener(new UpdateListAdapter.UpdateItemListener() {
                @Override
                public void onItemClick(SelectableItem selectedItem) {

                    // getIntent() is the intent that started this screen, so the caller gets back
                    // its own extras, REQUEST_CODE included, plus VALUE holding the label string.
                    Intent i = getIntent();
                    i.putExtra("VALUE", selectedItem.getLabel());
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
            optionAdapter.updateItems(options);
            optionAdapter.notifyDataSetChanged();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 35) {
            titleText.setText((getResources().getString(R.string.reason)));
            // Unlike the titles, the reasons carry distinct ids 1 to 4, but only the label is
            // returned.
            SelectableItem itemTitle = new SelectableItem(1, "Reason 1");
            options.add(itemTitle);
            itemTitle = new SelectableItem(2, "Reason 2");
            options.add(itemTitle);
            itemTitle = new SelectableItem(3, "Reason 3");
            options.add(itemTitle);
            itemTitle = new SelectableItem(4, "Reason 4");
            options.add(itemTitle);

            recyclerView.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false));

            optionAdapter = new UpdateListAdapter(this, new ArrayList<>());
            recyclerView.setAdapter(optionAdapter);
            optionAdapter.setListener(new UpdateListAdapter.UpdateItemListener() {
                @Override
                public void onItemClick(SelectableItem selectedItem) {

                    Intent i = getIntent();
                    i.putExtra("VALUE", selectedItem.getLabel());
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
            optionAdapter.updateItems(options);
            optionAdapter.notifyDataSetChanged();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 40) {
            // Doctor mode shows the search bar and starts an unfiltered load; the list is drawn
            // only once the doctor event arrives.
            titleText.setText((getResources().getString(R.string.select_a_doctor)));
            searchInput.setHint(R.string.doctor_hint);
            searchLayout.setVisibility(View.VISIBLE);
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence,
                                              int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence,
                                          int start, int before, int count) {
                    String text = searchInput.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // An empty query and page 0 are passed unchanged to DoctorListRequest.
            loadDoctors("", 0);
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 41) {
            searchLayout.setVisibility(View.VISIBLE);
            titleText.setText((getResources().getString(R.string.select_a_hospital)));
            // This hint is a literal string, while the other modes take theirs from resources.
            searchInput.setHint("Asiri Surgical");
            loadHospitals("");


        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 42) {
            searchLayout.setVisibility(View.VISIBLE);
            titleText.setText((getResources().getString(R.string.select_a_specialty)));
            searchInput.setHint(R.string.speciality_hint);
            loadSpecializations("");

        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence,
                                          int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence,
                                      int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Search filters the list already held in memory and sends no new request. Each click
        // builds a new layout manager and adapter. Empty input shows the full list again,
        // including the "Any" entry. Nothing happens until the relevant list has been loaded.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event handlers call performClick after storing a list, so this branch also
                // draws the first, unfiltered list while the search box is still empty.
                if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 40) {

                    if (doctors == null) {
                        return;
                    }
                    // Example: with loaded names "abc", "Cab" and "acb" and input "AB", only "abc"
                    // and "Cab" are shown; clearing the box shows the whole stored list again.
                    if (searchInput.getText() != null && searchInput.getText().length() > 0) {
                        List<Doctor> filteredDoctors = filterDoctors(doctors, searchInput.getText().toString());
                        recyclerView.setLayoutManager(new LinearLayoutManager(EChannellingUpdateWithListActivity.this,
                                LinearLayoutManager.VERTICAL, false));

                        doctorAdapter = new UpdateAdapter(EChannellingUpdateWithListActivity.this, filteredDoctors);
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(EChannellingUpdateWithListActivity.this,
                                LinearLayoutManager.VERTICAL, false));

                        doctorAdapter = new UpdateAdapter(EChannellingUpdateWithListActivity.this, doctors);
                    }
                    recyclerView.setAdapter(doctorAdapter);
                    // The tapped Doctor object itself is returned as VALUE, so it travels to the
                    // caller through the intent extras.
                    doctorAdapter.setListener(new UpdateAdapter.OnUpdateClickListener() {
                        @Override
                        public void onUpdateClick(Doctor selectedDoctor) {
                            Intent i = getIntent();
                            i.putExtra("VALUE", selectedDoctor);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    });

                    doctorAdapter.notifyDataSetChanged();

                } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 41) {
                    // Same flow as the doctor branch, with RadioAdapter and the tapped Hospital
                    // returned as VALUE.
                    if (hospitals == null) {
                        return;
                    }
                    if (searchInput.getText() != null && searchInput.getText().length() > 0) {
                        List<Hospital> filteredHospitals = filterHospitals(hospitals, searchInput.getText().toString());
                        recyclerView.setLayoutManager(new LinearLayoutManager(EChannellingUpdateWithListActivity.this,
                                LinearLayoutManager.VERTICAL, false));

                        hospitalAdapter = new RadioAdapter(EChannellingUpdateWithListActivity.this, filteredHospitals);
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(EChannellingUpdateWithListActivity.this,
                                LinearLayoutManager.VERTICAL, false));

                        hospitalAdapter = new RadioAdapter(EChannellingUpdateWithListActivity.this, hospitals);
                    }
                    recyclerView.setAdapter(hospitalAdapter);
                    hospitalAdapter.setListener(new RadioAdapter.OnRadioClickListener() {
                        @Override
                        public void onRadioClick(Hospital selectedHospital) {
                            Intent i = getIntent();
                            i.putExtra("VALUE", selectedHospital);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    });

                    hospitalAdapter.notifyDataSetChanged();


                } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 42) {
                    // Same flow again, with TitleListAdapter and the tapped Credentials entry
                    // returned as VALUE.
                    if (specializations == null) {
                        return;
                    }
                    if (searchInput.getText() != null && searchInput.getText().length() > 0) {
                        List<Credentials> filteredSpecializations = filterSpecializations(specializations, searchInput.getText().toString());
                        recyclerView.setLayoutManager(new LinearLayoutManager(EChannellingUpdateWithListActivity.this,
                                LinearLayoutManager.VERTICAL, false));

                        specializationAdapter = new TitleListAdapter(EChannellingUpdateWithListActivity.this, filteredSpecializations);
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(EChannellingUpdateWithListActivity.this,
                                LinearLayoutManager.VERTICAL, false));

                        specializationAdapter = new TitleListAdapter(EChannellingUpdateWithListActivity.this, specializations);
                    }
                    recyclerView.setAdapter(specializationAdapter);
                    specializationAdapter.setListener(new TitleListAdapter.TitleItemClickListener() {
                        @Override
                        public void onItemClick(Credentials selectedItem) {
                            Intent i = getIntent();
                            i.putExtra("VALUE", selectedItem);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    });

                    specializationAdapter.notifyDataSetChanged();

                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Both registrations are undone here: the local receiver from onCreate and the EventBus
        // subscription from onStart, so no event or broadcast reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        (EventBus.getDefault()).unregister(this);
        super.onDestroy();
    }

    /**
     * Runs for each TitledEntries posted on the default EventBus and moves the work to the UI
     * thread because it touches views. On a success title the list is sorted by name, "Any" is
     * inserted at index 0 after sorting so it always stays first, and performClick renders through
     * the search handler. On any other title an error dialog appears whose OK button closes the
     * screen without a result.
     */
    @Subscribe
    public void onGetDoctorsWebJobCompletedEvent(final TitledEntries entries) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (entries.getTitle()
                        .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    doctors = entries.getEntries();
                    // Collections.sort reorders the list returned by getEntries() in place.
                    // compareTo is case-sensitive, so uppercase sorts before lowercase: "Zed"
                    // comes before "abe".
                    Collections.sort(doctors, new Comparator<Doctor>() {
                        @Override
                        public int compare(Doctor d1, Doctor d2) {
                            return d1.getName().compareTo(d2.getName());
                        }
                    });
                    // Placeholder entry at the top of the list that stands for any doctor
                    Doctor doctor = new Doctor();
                    doctor.setTitle("Any");
                    doctor.setFirstName("Any");
                    doctor.setLastName("Any");
                    doctor.setSpecialization("Any");
                    doctor.setHospital("Any");
                    // The full name joins first, middle and last name with single spaces; the
                    // middle name is never set here, so that part is whatever getMiddleName
                    // returns for a new Doctor.
                    doctor.setFullName(doctor.getFirstName() + " " + doctor.getMiddleName() + " " +
                            doctor.getLastName());
                    // Inserting at index 0 requires getEntries() to return a modifiable list;
                    // otherwise add throws UnsupportedOperationException.
                    doctors.add(0, doctor);
                    searchButton.performClick();
                } else {

                    // Empty title, the default error message, an OK button and no second button;
                    // the false flag is passed on to showErrorDialog as is.
                    showErrorDialog(EChannellingUpdateWithListActivity.this, "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    finish();
                                }

                                @Override
                                public void onSecondary() {

                                }
                            }, false);
                }

            }
        });
    }

    /**
     * Same flow as the doctor handler, for an ItemList of hospitals; the "Any" hospital has only
     * its name set.
     */
    @Subscribe
    public void onGetHospitalWebJobCompletedEvent(final ItemList list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (list.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    hospitals = list.getItems();
                    Collections.sort(hospitals, new Comparator<Hospital>() {
                        @Override
                        public int compare(Hospital d1, Hospital d2) {
                            return d1.getName().compareTo(d2.getName());
                        }
                    });
                    Hospital hospital = new Hospital();
                    hospital.setName("Any");
                    hospitals.add(0, hospital);
                    searchButton.performClick();

                } else {
                    showErrorDialog(EChannellingUpdateWithListActivity.this, "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    finish();
                                }

                                @Override
                                public void onSecondary() {

                                }
                            }, false);
                }
            }
        });
    }

    /**
     * Same flow as the doctor handler, but success is read from getName() instead of getTitle(),
     * and entries are sorted by getPassword(), also case-sensitive.
     */
    @Subscribe
    public void onGetSpecializationWebJobCompletedEvent(final SerializableNamedFeeList list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (list.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    specializations = list.getItems();
                    Collections.sort(specializations, new Comparator<Credentials>() {
                        @Override
                        public int compare(Credentials d1, Credentials d2) {
                            return d1.getPassword().compareTo(d2.getPassword());
                        }
                    });

                    // The "Any" entry has only its password field set, which is the value the
                    // filter and the sort read.
                    Credentials credentials = new Credentials();
                    credentials.setPassword("Any");
                    specializations.add(0, credentials);
                    searchButton.performClick();

                } else {
                    showErrorDialog(EChannellingUpdateWithListActivity.this, "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    finish();
                                }

                                @Override
                                public void onSecondary() {

                                }
                            }, false);
                }
            }
        });
    }


    /**
     * Events reach this screen from the first onStart until onDestroy, so a result posted while the
     * screen is stopped is still handled. EventBus throws if the same subscriber registers twice,
     * and that error is swallowed here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            (EventBus.getDefault()).register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Recounts the stored in-app notifications and rebuilds the drawer's notification row. Entries
     * in the "in_app_notifications" preference are separated by "\n \n", so "a\n \nb\n \nc" counts
     * 3, and a trailing separator adds nothing because split drops trailing empty strings. The
     * length check keeps an empty preference at 0, since splitting an empty string yields one
     * element.
     */
    @Override
    public void onNotificationReceived() {
        String inAppNotifications = prefs.getString("in_app_notifications", "");
        int notificationsCount = 0;
        if (inAppNotifications.length() > 0) {
            notificationsCount = inAppNotifications.split("\n \n").length;
        }
        if (drawerView != null) {
            // The old row is removed before the new one is added at the same position, so the
            // drawer keeps a single notification row and the count shown is the new one.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this,
                    8, this,
                    notificationsCount));
        }
    }
}
