/*
 * Runs the start-up screen. It reads the push permission and token, asks the server for app
 * settings, saves a deep link agent code and, when Google Play services allow, runs a SafetyNet
 * device integrity check whose outcome is stored as ROOT_CHECK_STATUS. Background requests go
 * through the application's JobManager, and results arrive as EventBus events handled on the main
 * thread by the three @Subscribe methods. The settings result picks the next screen: update,
 * maintenance, blocked or onward. Onward, a stored access token leads to a refresh and then a
 * profile request that opens the dashboard, while a missing token or refresh error leads to login.
 * Shared preferences carry state between these steps and to later screens.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.tasks.Task;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.X509CertChainUtils;

import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ProfileSaveTask;
import com.zenvinix.mobile.podibusiness.api.SettingsWebJob;
import com.zenvinix.mobile.podibusiness.data.CatalogPage;
import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.data.ValueHolderWithOptions;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Obtained from the application in onCreate; every server request on this screen is queued on
     * it rather than run on the main thread.
     */
    private JobManager jobManager;

    private RelativeLayout loadingView;
    private AppCompatImageView logoImage;

    private LinearLayout appImageContainer;
    /**
     * Reset to an empty string each time initPushAndDeepLink runs. navigateToNextScreen and the
     * update screen pass on only this field, while the deep link code itself is stored in
     * preferences.
     */
    private String affiliationCode;


    private static final String TAG = SplashActivity.class.getSimpleName();

    private static final String ScreenName= "SplashActivity";
    /**
     * Appended with a three-digit code to the generic error message so each failing branch can be
     * told apart: 001 deep link read, 002 settings handling, 003 unknown settings status, 004
     * missing settings status, 005 missing refresh result, 007 and 008 profile failures.
     */
    private static final String EXCEPTION_TAG = " -SPLA ";


    /**
     * Each of these three holds a start time in milliseconds until its result event arrives, and
     * is then overwritten with the elapsed time. For example, a start of 1,000 and an end of 1,450
     * leaves 450.
     */
    private long settingsRequestStartTime = 0;
    private long authRefreshStartTime = 0;
    private long profileRequestStartTime = 0;


    /**
     * Requests a SafetyNet attestation bound to a fresh random nonce and records the outcome in
     * ROOT_CHECK_STATUS. It stores 0 when the signed result reports basic integrity and 1 on every
     * other outcome, including service failure, unverifiable results and missing fields. It runs
     * independently of the settings request that drives navigation.
     */
    private void checkRootStatus()
    {
        // generate random byte[] array
        SecureRandom random = new SecureRandom();
        // These are 16 random bytes. The same array is later Base64-encoded and compared with the
        // nonce echoed in the signed payload, which ties the response to this request.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);

        Task<com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse> task =
            com.google.android.gms.safetynet.SafetyNet.getClient(this).attest(nonce, "YOUR_SAFETYNET_API_KEY");
        // Passing the activity scopes the listener to its lifecycle, so callbacks are dropped once
        // the activity stops.
        task.addOnSuccessListener(
            this,
            new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse>() {
                @Override
                public void onSuccess(com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse response) {
                    // Indicates communication with the service was successful.
                    try
                    {
                        String jwsResult = response.getJwsResult();
                        JWSObject jws_obj_info = JWSObject.parse(jwsResult);

                        // The result counts only when attest.android.com signed it, with a chain the
                        // device trusts, for this check's nonce; anything else is handled as a failure.
                        List<X509Certificate> chain = X509CertChainUtils.parse(
                                jws_obj_info.getHeader().getX509CertChain());
                        // Initialising with a null KeyStore uses the platform's default trusted
                        // CAs. checkServerTrusted throws when the chain from the JWS header does
                        // not lead to one of them, and the catch below then records status 1.
                        TrustManagerFactory trustManagerFactory =
                                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory.init((KeyStore) null);
                        ((X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                                .checkServerTrusted(chain.toArray(new X509Certificate[0]), "RSA");
                        // Three further checks, any of which raises SecurityException on failure.
                        // The leaf certificate must be valid for attest.android.com, its RSA
                        // public key must verify the JWS signature, and the payload nonce must
                        // equal this call's nonce in Base64 without line breaks (24 characters for
                        // 16 bytes).
                        if (!OkHostnameVerifier.INSTANCE.verify("attest.android.com", chain.get(0))
                                || !jws_obj_info.verify(new RSASSAVerifier((RSAPublicKey) chain.get(0).getPublicKey()))
                                || !Base64.encodeToString(nonce, Base64.NO_WRAP).equals(jws_obj_info.getPayload().toJSONObject().get("nonce"))) {
                            throw new SecurityException("attestation not verified");
                        }


                        // Both fields must be present; if either is missing the result counts as a
                        // failure. Only basicIntegrity decides the status. A non-boolean value
                        // makes the cast throw, which also yields status 1 through the catch.
                        if(!(jws_obj_info.getPayload().toJSONObject().get("ctsProfileMatch") == null) && !(jws_obj_info.getPayload().toJSONObject().get("basicIntegrity") == null)) {
                            boolean ctsProfileMatch = (boolean) jws_obj_info.getPayload().toJSONObject().get("ctsProfileMatch");
                            boolean basicIntegrity = (boolean) jws_obj_info.getPayload().toJSONObject().get("basicIntegrity");


                            if(basicIntegrity){
                                prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 0);
                            } else {
                                prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 1);
                                // A device failing basic integrity is sent to
                                // RootedDeviceActivity; this activity is not finished here.
                                startActivity(new Intent(SplashActivity.this, RootedDeviceActivity.class));
                            }
                        }
                        else
                        {
                            prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 1);
                        }
                        // commit writes synchronously, so the status is saved before the callback
                        // returns.
                        prefsEditor.commit();
                    }
                    catch (Exception e)
                    {
                        // Any parse, trust, signature, nonce or cast error lands here and counts
                        // as an unverified device.
                        prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 1);
                        prefsEditor.commit();
                    }
                }
            });

        task.addOnFailureListener(
            this,
            new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // An error occurred while communicating with the service.
                    prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 1);

                    prefsEditor.commit();
                }
            }


        );
    }


    /**
     * Registers for job result events and stores the OneSignal push token, which is empty when
     * notifications are off. It then starts the settings request with that token and opens a
     * Branch session to read an agent code from the launching link.
     */
    private void initPushAndDeepLink(){
        final long pushTokenStartTime = System.currentTimeMillis();



        // onStart can run several times in the activity's life. The guard avoids a second
        // registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);



        affiliationCode = "";
        // When notifications are allowed, the OneSignal user id becomes the push token sent with
        // the settings request; otherwise an empty token is both stored and sent.
        if(OneSignal.getPermissionSubscriptionState().getPermissionStatus().getEnabled())
        {
            String pushToken = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
            prefsEditor.putString(PaymasterConstants.PUSH_TOKEN_ID, pushToken);
            prefsEditor.commit();

            requestSettings(pushToken);
        }
        else
        {
            prefsEditor.putString(PaymasterConstants.PUSH_TOKEN_ID, "");
            prefsEditor.commit();

            requestSettings("");
        }

        // The deep link's agent code is read whether or not notifications are allowed.
        io.branch.referral.Branch.getInstance(getApplicationContext()).initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject appLinkData, io.branch.referral.BranchError error) {
                if (error == null) {
                    Log.d(TAG, "appLinkData3: " );
                    // Only an agent_code key is used. It is stored as AFFILIATION_CODE, which
                    // goToLogin later reads. An error reported by Branch skips this and leaves any
                    // stored code unchanged.
                    if(appLinkData.has("agent_code"))
                    {
                        try
                        {
                            String agenntCode = appLinkData.getString("agent_code");
                            Log.d(TAG, "appLinkData4: "+appLinkData.getString("agent_code"));
                            prefsEditor.putString(PaymasterConstants.AFFILIATION_CODE, agenntCode);
                            prefsEditor.commit();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            showSnackbar(loadingView, getString(R.string.default_error_message) +EXCEPTION_TAG+"001");
                            Log.d(TAG, "appLinkData5: "  );

                        }
                    }
                }

            }
        }, getIntent().getData(), this);
    }



    /**
     * Requires a connection. Online, it queues a SettingsWebJob with the stored mobile number
     * (empty when none is saved) and the given token. Offline, it shows a dialog whose retry calls
     * this method again with the same token and whose other button opens network settings.
     */
    private void requestSettings(final String pushToken)
    {
        String mobileNumber = prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");
        if(isNetworkConnected())
        {
            jobManager.addJobInBackground(new SettingsWebJob(mobileNumber, pushToken));
            // The start time is taken only when the job is actually queued.
            settingsRequestStartTime = System.currentTimeMillis();
        }
        else
        {
            showErrorDialog(this, null, getString(R.string.no_internet_connetion), getString(R.string.retry), getString(R.string.go_to_settings), new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    requestSettings(pushToken);
                }

                @Override
                public void onSecondary() {
                    openNetworkSettings();
                }

            }, Boolean.FALSE);
        }
    }


    /**
     * Clears the temporary mobile number, verification secret and attempt counters so the login
     * flow starts from scratch. It then opens LoginActivity with the affiliation code saved from
     * the deep link, empty if none, and closes this screen.
     */
    private void goToLogin()
    {
        prefsEditor.remove(PaymasterConstants.USER_MOBILE_NUMBER_TEMP);
        prefsEditor.remove(PaymasterConstants.VERIFICATION_SECRET_TEMP);
        prefsEditor.remove(PaymasterConstants.REMAINING_ATTEMPTS);
        prefsEditor.remove(PaymasterConstants.USED_ATTEMPTS);

        prefsEditor.commit();

        String currentAffiliationCode = prefs.getString(PaymasterConstants.AFFILIATION_CODE, "");
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(PaymasterConstants.AFFILIATION_CODE, currentAffiliationCode);
        intent.putExtras(bundle);

        startActivity(intent);
        finish();
    }

    private void bindViews(){
        logoImage = (AppCompatImageView) findViewById(R.id.logo);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);

        appImageContainer = (LinearLayout) findViewById(R.id.ll_app_image_container);

    }



    /**
     * Chooses where to go once settings are accepted. A non-empty stored access token leads to
     * requestInitialData with the refresh timer started. With no token, LoginActivity opens,
     * carrying the affiliation code field only when that field is non-empty.
     */
    private void navigateToNextScreen()
    {

        final String authToken = prefs.getString(PaymasterConstants.ACCESS_TOKEN, "");

        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);

        if(!(affiliationCode == null) && !(affiliationCode.length() <= 0)) {
            Bundle bundle = new Bundle();
            bundle.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
            intent.putExtras(bundle);
        }


        if(!(authToken.equalsIgnoreCase("")))
        {
            //refresh auth token
            authRefreshStartTime = System.currentTimeMillis();
            requestInitialData();
        }
        else
        {
            boolean otpOngoing = prefs.getBoolean("is_otp_verification_ongoing", false);
            if(otpOngoing == true)
            {

                launchIntent(intent);

            }
            else
            {
                launchIntent(intent);
            }
        }

        return;
    }

    /**
     * Online, it starts the profile timer and queues a ProfileSaveTask. Offline, it only shows a
     * snackbar and the splash screen stays.
     */
    private void requestProfileData() {
        if(isNetworkConnected()) {
            profileRequestStartTime = System.currentTimeMillis();
            jobManager.addJobInBackground(new ProfileSaveTask());
        }
        else
        {
            showSnackbar(loadingView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Starts the target and finishes this activity, so Back does not return to the splash screen.
     */
    private void launchIntent(Intent intent)
    {
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the notification permission screen returns, a now-enabled permission triggers a
        // fresh settings request with the OneSignal token; a still-disabled one does nothing
        // further. Request code 13 resumes navigation only when it returns RESULT_OK.
        if(requestCode == PaymasterConstants.NOTIFICATION_PERMISSION_REQUEST_CODE)
        {
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            status.getPermissionStatus();

            if(status.getPermissionStatus().getEnabled())
            {
                String pushToken = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

                requestSettings(pushToken);
            }
        }
        else if(requestCode == 13)
        {
            if(resultCode == RESULT_OK)
            {
                navigateToNextScreen();
            }
        }
    }

    /**
     * Handles the outcome of the access token refresh, matched ignoring case. SUCCESS moves on to
     * loading the profile and ERROR sends the user to login. Any other non-null value is ignored,
     * and a null value shows error 005.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthRefreshWebJobCompletedEvent(ValueHolderWithOptions event) {

        final long authRefreshEndTime = System.currentTimeMillis();
        authRefreshStartTime = authRefreshEndTime - authRefreshStartTime;


        if(!(event.getValue() == null))
        {
            if(event.getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS))
            {
                requestProfileData();
            }
            else if(event.getValue().equalsIgnoreCase(PaymasterConstants.ERROR))
            {
                goToLogin();
            }
        }
        else
        {
            showSnackbar(loadingView, getString(R.string.default_error_message) +EXCEPTION_TAG+"005");
        }


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        bindViews();

        // The job manager must be set before onStart, which queues the settings job through it.
        jobManager = PayMasterApplication.getInstance().getJobQueue();
        // Drops any push token left from an earlier run; initPushAndDeepLink stores the current
        // one. SHOULD_AUTHENTICATE_USER is set to true on every launch.
        prefsEditor.remove(PaymasterConstants.PUSH_TOKEN_ID);
        prefsEditor.putBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        prefsEditor.commit();

        new ArrayList<>();
    }


    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in initPushAndDeepLink, so the finished activity no longer
        // receives job events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Handles the profile result. SUCCESS with a JSON body opens DashboardActivity and closes the
     * splash screen, while SUCCESS without a body shows error 007. TEMPORARILY_UNAVAILABLE opens
     * the maintenance screen, and anything else, a null name included, shows error 008.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedPair event) {
        final long profileRequestEndTime = System.currentTimeMillis();
        profileRequestStartTime = profileRequestEndTime - profileRequestStartTime;


        if(!(event.getName() == null) && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS))
        {
            if(!(event.getJson() == null)) {
                startActivity(new Intent(SplashActivity.this, DashboardActivity.class));
                finish();
            }
            else
            {
                showSnackbar(loadingView, getString(R.string.default_error_message) +EXCEPTION_TAG+"007");
            }
        }
        else if(!(event.getName() == null) && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE))
        {
            openMaintenance();
        }
        else
        {
            //unhandled error
            showSnackbar(loadingView, getString(R.string.default_error_message) +EXCEPTION_TAG+"008");
        }
    }


    /**
     * Handles the settings result on the main thread. SUCCESS stores the settings and moves on,
     * TEMPORARILY_UNAVAILABLE opens maintenance, and BLOCKED opens UserBlockedActivity and
     * finishes. Any other status shows error 003, and a null status shows 004.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsWebJobCompletedEvent(final CatalogPage page) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final long settingsRequestEndTime = System.currentTimeMillis();
                settingsRequestStartTime = settingsRequestEndTime - settingsRequestStartTime;



                // A local editor on the PAYMASTER_SHARED_PREF file is used here, shadowing the
                // inherited prefsEditor field. Nothing it holds is saved unless the commit below
                // is reached.
                SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = appPrefs.edit();

                if(!(page.getId() == null)) {
                    if (page.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        try {
                            // Quotes are stripped from the meta values before they are stored as
                            // the allowed telcos, so ["a","b"] becomes [a,b]. A missing values key
                            // throws and ends in error 002.
                            String allowedTelcos = page.getMeta().getString("values").replaceAll("\"", "");

                            String smsSentFromNumber = "";
                            // The data values are optional; without them an empty string is
                            // stored.
                            if (page.getData().has("values")) {
                                smsSentFromNumber = page.getData().getString("values");
                            }

                            JSONArray minReloadValues = page.getItems();
                            String optMsgContent = page.getCurrency();
                            prefsEditor.putString(PaymasterConstants.ALLOWED_TELCOS, allowedTelcos);
                            prefsEditor.putString(PaymasterConstants.MIN_RELOAD_VALUES, minReloadValues.toString());
                            prefsEditor.putString(PaymasterConstants.SMS_SENT_FROM_NUMBER, smsSentFromNumber);
                            prefsEditor.putString(PaymasterConstants.OPT_MSG_CONTENT, optMsgContent);
                            // Page count and total are stored as the countdown time and the
                            // verification code length.
                            prefsEditor.putInt(PaymasterConstants.COUNT_DOWN_TIME, page.getPageCount());
                            prefsEditor.putInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, page.getTotal());

                            prefsEditor.putString(PaymasterConstants.FB_SHARE_AMOUNT, page.getLocale());

                            // Only the symbol "1" selects security option 1; any other symbol
                            // selects 0. A null symbol throws into the catch, so nothing from this
                            // result is saved.
                            if (page.getSymbol().equalsIgnoreCase("1")) {
                                prefsEditor.putInt(PaymasterConstants.DEFAULT_SECURITY_OPTION, 1);
                            } else {
                                prefsEditor.putInt(PaymasterConstants.DEFAULT_SECURITY_OPTION, 0);
                            }


                            prefsEditor.commit();


                            // An active page continues the normal flow. An inactive one opens
                            // NewUpdateActivity, passing isEnabled as SHOULD_UPDATE along with the
                            // affiliation code, and closes this screen.
                            if (page.isActive()) {

                                navigateToNextScreen();
                            } else {
                                Intent intent = new Intent(SplashActivity.this, NewUpdateActivity.class);
                                intent.putExtra(PaymasterConstants.SHOULD_UPDATE, page.isEnabled());
                                intent.putExtra(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception e) {
                            //unrecognized error encountered
                            showSnackbar(loadingView, getString(R.string.default_error_message)+EXCEPTION_TAG+"002");
                        }
                    } else if (page.getId().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                        openMaintenance();
                    } else if (page.getId().equalsIgnoreCase("BLOCKED")) {
                        Intent intent = new Intent(SplashActivity.this, UserBlockedActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        //unhandled error
                        showSnackbar(loadingView, getString(R.string.default_error_message)+EXCEPTION_TAG+"003");
                    }
                }
                else
                {
                    showSnackbar(loadingView, getString(R.string.default_error_message)+EXCEPTION_TAG+"004");
                }
            }
        });

    }

    /**
     * Each time the screen becomes visible, push setup and the settings request start and the app
     * image is shown. The integrity check runs only when Google Play services report success (0)
     * and Verify Apps is enabled; otherwise ROOT_CHECK_STATUS is set to 1 directly.
     */
    @Override
    public void onStart() {
        super.onStart();
        initPushAndDeepLink();
        appImageContainer.setVisibility(View.VISIBLE);
        // run the integrity check only when Google Play services are available
        if(com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            com.google.android.gms.safetynet.SafetyNet.getClient(this).isVerifyAppsEnabled().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.safetynet.SafetyNetApi.VerifyAppsUserResponse>() {
                @Override
                public void onComplete(Task<com.google.android.gms.safetynet.SafetyNetApi.VerifyAppsUserResponse> task) {
                    // A failed Verify Apps query and disabled Verify Apps are both treated like a
                    // failed attestation: status 1 is stored without requesting one.
                    if (task.isSuccessful()) {
                        com.google.android.gms.safetynet.SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
                        if (result.isVerifyAppsEnabled()) {
                            checkRootStatus();
                        } else {
                            prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 1);
                            prefsEditor.commit();
                        }
                    } else {
                        prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 1);
                        prefsEditor.commit();
                    }
                }
            });
        }
        else
        {
            prefsEditor.putInt(PaymasterConstants.ROOT_CHECK_STATUS, 1);
            prefsEditor.commit();
        }


    }


    @Override
    public void onStop() {
        super.onStop();
    }

}
