/*
 * Shows an update prompt in which OK opens this package's store listing and Skip continues on the
 * current version; Skip is removed from layout when the SHOULD_UPDATE extra is true. Skipping with
 * no stored access token opens LoginActivity and forwards any affiliation code. With a token, it
 * calls requestInitialData, shows progress, and then advances on EventBus results handled on the
 * main thread: an auth-refresh success queues a profile job, whose JSON is copied into preferences
 * before the dashboard opens; a push-token success first saves any remembered prepaid numbers,
 * whose success also opens the dashboard. EventBus stays registered from onStart until onDestroy,
 * so results keep arriving while the screen is stopped.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ProfileSaveTask;
import com.zenvinix.mobile.podibusiness.api.UpdateSavedNumbersJob;
import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.data.NamedJson;
import com.zenvinix.mobile.podibusiness.data.ShortName;
import com.zenvinix.mobile.podibusiness.data.ValueHolderWithOptions;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUpdateActivity extends BaseActivity {

    private Button skipButton;
    private String affiliationCode;
    private RelativeLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_update);

        contentLayout = (RelativeLayout) findViewById(R.id.content);

        // Read once here; when true, the Skip button is hidden further down.
        final boolean shouldUpdate = getIntent().getBooleanExtra(PaymasterConstants.SHOULD_UPDATE, false);
        affiliationCode = getIntent().getStringExtra(PaymasterConstants.AFFILIATION_CODE);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        skipButton = (Button) findViewById(R.id.skipBtn);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipUpdate();
            }
        });


        if (shouldUpdate)
            skipButton.setVisibility(View.GONE);


    }

    private void goToLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void skipUpdate() {
        // A missing token reads as the default "" and compares equal, ignoring case, so it counts
        // the same as an empty one. The affiliation code is forwarded only when it is non-null and
        // non-empty.
        if (prefs.getString(PaymasterConstants.ACCESS_TOKEN, "").equalsIgnoreCase("")) {
            Intent intent = new Intent(NewUpdateActivity.this, LoginActivity.class);

            if (affiliationCode != null && affiliationCode.length() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);

                intent.putExtras(bundle);
            }

            startActivity(intent);
            finish();
        } else {
            // Progress shown here is dismissed by whichever result handler runs next.
            requestInitialData();
            showProgress();
        }
    }

    /**
     * Unlike requestSavePrepaidNumbers, this shows progress itself after queuing the job.
     */
    private void requestProfileData() {
        if (isNetworkConnected()) {
            ProfileSaveTask job = new ProfileSaveTask();
            requestManager.addJobInBackground(job);
            showProgress();
        } else {
            dismissProgress();
            showSnackbar(skipButton, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * numbers is the stored REMEMBER_PREPAID_NUMBERS string, passed unchanged to the job; progress
     * from the earlier steps stays up until its result arrives.
     */
    private void requestSavePrepaidNumbers(String numbers) {
        if (isNetworkConnected()) {
            UpdateSavedNumbersJob job = new UpdateSavedNumbersJob(numbers);
            requestManager.addJobInBackground(job);
        } else {
            dismissProgress();
            showSnackbar(skipButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The public method with a single View parameter matches the signature Android requires for an
     * android:onClick handler. Any failure, including no app to handle the link, is printed and
     * otherwise ignored.
     */
    public void openWhatsApp(View v) {
        try {
            Intent sendIntent = new Intent("android.intent.action.VIEW");


            String smsNumber = "15555550100"; //without '+'

            sendIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + smsNumber + "&text=" + "This is a test"));
            startActivity(sendIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Progress is dismissed first. SUCCESS queues the profile request; ERROR sends the user to
     * login and finishes; any other non-null value leaves the screen unchanged; a null value shows
     * the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthRefreshWebJobCompletedEvent(ValueHolderWithOptions event) {

        dismissProgress();
        if (event.getValue() != null) {
            if (event.getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                requestProfileData();
            } else if (event.getValue().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                goToLogin();
            }
        } else {
            dismissProgress();
            showSnackbar(skipButton, getString(R.string.default_error_message));
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * getName() must not be null, because equals is called on it. On success, any remembered
     * prepaid numbers are saved first and the dashboard opens from that job's result; with none
     * stored, the dashboard opens at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(NamedJson event) {
        if (event.getName().equals(PaymasterConstants.SUCCESS)) {
            String prepaidNumbers = prefs.getString(PaymasterConstants.REMEMBER_PREPAID_NUMBERS, "");

            if (prepaidNumbers.length() > 0)
                requestSavePrepaidNumbers(prepaidNumbers);
            else {
                dismissProgress();
                Intent intent = new Intent(NewUpdateActivity.this, DashboardActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            dismissProgress();
            showSnackbar(skipButton, getString(R.string.default_error_message));
        }
    }

    /**
     * A success with JSON copies the profile into preferences, opens the dashboard and returns
     * before the snackbar at the end. A JSONException, a success with null JSON, or any name other
     * than TEMPORARILY_UNAVAILABLE falls through to dismiss progress and show the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedPair event) {
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (event.getJson() != null) {
                try {
                    // phoneNumber and id pass through ValidationUtils.decode before they are
                    // stored; name and email are stored as received.
                    String phoneNumber = ValidationUtils.decode(event.getJson().getString("phoneNumber"));
                    String id = ValidationUtils.decode(event.getJson().getString("id"));

                    String name = event.getJson().getString("name");

                    // A fresh editor replaces the shared prefsEditor, so every put below is
                    // written by the single commit after the card list.
                    prefsEditor = prefs.edit();
                    prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
                    prefsEditor.putString("USER_ID", id);

                    String email = "";

                    // email is optional: when the key is absent, an empty string is stored.
                    if (event.getJson().has("email")) {
                        if (event.getJson().getString("email") != null) {
                            email = event.getJson().getString("email");
                        }
                    }

                    // These three keys are required: getBoolean and getInt throw JSONException
                    // when a key is missing, and that exception skips the commit, so nothing from
                    // this response is saved.
                    Boolean emailVerifed = event.getJson().getBoolean("emailVerifed");
                    Boolean userEnteredPassword = event.getJson().getBoolean("userEnteredPassword");
                    int userSelectedSecurityOption = event.getJson().getInt("securityOption");

                    prefsEditor.putString(PaymasterConstants.USER_EMAIL, email);
                    prefsEditor.putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, emailVerifed);
                    prefsEditor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                    prefsEditor.putInt(PaymasterConstants.USER_SECURITY_OPTION, userSelectedSecurityOption);

                    if (name != null) {
                        prefsEditor.putString(PaymasterConstants.USER_NAME, name);
                    }

                    // Each cardTokenPojo entry becomes an AccountSettings: the decoded id as
                    // title, cardNumber as subtitle, and the optional version and paymentSource as
                    // code and hint. It is enabled only when defaultStatus is exactly 1, so values
                    // such as 0 or 2 disable it.
                    JSONArray customerTokenPojo = event.getJson().getJSONArray("cardTokenPojo");

                    List<AccountSettings> customerDetails = new ArrayList<>();

                    for (int n = 0; n < customerTokenPojo.length(); n++) {
                        AccountSettings details = new AccountSettings();

                        JSONObject object = customerTokenPojo.getJSONObject(n);

                        String customerId = ValidationUtils.decode(object.getString("id"));
                        String customerToken = object.getString("cardNumber");
                        int defaultStatus = object.getInt("defaultStatus");

                        details.setTitle(customerId);
                        details.setSubtitle(customerToken);

                        if (object.has("version")) {
                            details.setCode(object.getString("version"));
                        }

                        if (object.has("paymentSource")) {
                            details.setHint(object.getString("paymentSource"));
                        }

                        if (defaultStatus == 1) {
                            details.setEnabled(true);
                        } else {
                            details.setEnabled(false);
                        }

                        customerDetails.add(details);
                    }

                    // The list is stored as a Gson JSON array; an empty array removes
                    // USER_CARD_DETAILS so that cards from an earlier profile do not remain.
                    if (customerDetails.size() > 0) {
                        Gson gson = new Gson();
                        String json = gson.toJson(customerDetails);
                        prefsEditor.putString(PaymasterConstants.USER_CARD_DETAILS, json);
                    } else {
                        prefsEditor.remove(PaymasterConstants.USER_CARD_DETAILS);
                    }

                    prefsEditor.commit();


                    Intent intent = new Intent(NewUpdateActivity.this, DashboardActivity.class);
                    startActivity(intent);
                    finish();
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
            return;
        }

        dismissProgress();
        showSnackbar(skipButton, getString(R.string.default_error_message));

    }

    /**
     * Because unregister happens only in onDestroy, onStart can run again while the activity is
     * still registered; the isRegistered check avoids EventBus's exception on a second register.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * getName() must not be null. Success opens the dashboard and finishes; failure keeps the user
     * here with the default error snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateSavedPrepaidNumbersWebJobCompletedEvent(ShortName event) {
        String jsonResult = event.getName();

        boolean success = jsonResult.equals(PaymasterConstants.SUCCESS);

        dismissProgress();

        if (success) {
            Intent intent = new Intent(NewUpdateActivity.this, DashboardActivity.class);
            startActivity(intent);
            finish();
        } else {

            showSnackbar(skipButton, getString(R.string.default_error_message));
        }
    }
}
