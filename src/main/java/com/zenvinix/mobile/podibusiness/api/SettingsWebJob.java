/*
 * Runs as a queued background job that fetches a list of key/value settings for one mobile number
 * and device, saves most of them into the app's private shared preferences, and reports the
 * outcome by posting a CatalogPage event on the default EventBus. The job queue calls onRun, which
 * first gives way to any newer instance through a static counter shared by all instances. It then
 * sends a GET, parses the reply and walks its entries, staging preference writes on one editor
 * that is committed only after the whole list has been read. Subscribers receive an error page, a
 * temporarily-unavailable page, a blocked page, or a page carrying the OTP, version and
 * verification settings; an instance that finds a newer one exists posts nothing.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.CatalogPage;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * Each instance carries the two request parameters. The settings request and all parsing happen in
 * onRun, and the only other callback with a body is onCancel, which posts an error page.
 */
public class SettingsWebJob extends Job {

    /**
     * Taken from the class's simple name, so the log lines for the URL, the raw reply and network
     * failures can be filtered together.
     */
    private static final String TAG = SettingsWebJob.class.getSimpleName();
    /**
     * Shared by every instance in the process and only ever incremented, so its current value is
     * the id of the newest instance built so far; an instance compares its own id with it to learn
     * whether it has been superseded.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Fixed at construction and compared with the counter only when onRun() runs.
     */
    private final int jobId = jobCounter.incrementAndGet();

    /**
     * Sent as given in the mobile_number and device_id query parameters; nothing here checks or
     * alters them.
     */
    private String mobileNumber, deviceId;
    /**
     * Set inside onRun(), not in the constructor.
     */
    private SharedPreferences prefs;
    /**
     * Collects every preference change made during one run. Nothing reaches storage until commit
     * is called after the loop, so a run that throws part way through leaves the stored settings
     * as they were.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Builds a job that runs once the queue sees a network connection; every construction also
     * claims a new id, which makes any earlier instance that has not yet run skip its request.
     */
    public SettingsWebJob(String mobileNumber, String deviceId) {

        // Java requires the superclass call to come first, before any field is set, so the Params
        // come from a static helper rather than from instance state.
        super(createParams());

        this.mobileNumber = mobileNumber;
        this.deviceId = deviceId;
    }

    /**
     * Tells the queue how to treat this job: priority 1, held back until a network is available,
     * and saved so that it stays queued across restarts of the app.
     */
    private static Params createParams() {
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();
        return params;
    }

    /**
     * Does the whole request on a thread of the job queue: it builds a client, issues a blocking
     * GET, then turns the reply into preference writes and a posted CatalogPage. Network, JSON and
     * number-parsing failures end in an ERROR page rather than escaping to the queue, because both
     * the inner and the outer block catch Exception.
     */
    @Override
    public void onRun() {

        // Only the most recently created job does the request
        if (jobId != jobCounter.get()) {
            // Example: if two jobs are created with ids 1 and 2, the counter reads 2, so job 1
            // returns here with no request and no event, and only job 2 contacts the server. The
            // check happens when the run starts, so a job built after this one has already passed
            // this point does not stop it.
            return;
        }

        // Covers building the client, the network call and reading the body; any Exception from
        // those lands in the final catch and becomes an ERROR page.
        try {

            // A new client with default settings is built on every run, so nothing is configured
            // or shared with other requests from here.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            final OkHttpClient client = builder.build();

            // The query string is formed by plain concatenation, so the number and the device id
            // go into the URL exactly as they were passed to the constructor.
            String url = PaymasterConstants.BASE_URL
                    + PaymasterConstants.SETTINGS_API
                    + "?mobile_number=" + mobileNumber
                    + "&device_id=" + deviceId;

            // The full URL, including the mobile number and the device id, goes to the debug log.
            Log.d(TAG, "SettingsWebJob url: " + url);

            // Preferences are opened on each run from the application context that the queue
            // supplies; the editor created next is the one every write below goes to.
            prefs = (getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE));
            prefsEditor = prefs.edit();

            // A plain GET with no extra headers; the URL is set on the builder before the request
            // is built.
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.get();
            requestBuilder.url(url);

            // execute blocks until the reply arrives, and the body is read fully into one string
            // whatever the HTTP status code, so an error status is only noticed when its body
            // fails the checks below.
            String result = client.newCall(requestBuilder.build()).execute().body().string();

            // The raw reply is logged before any parsing, so it still shows in the log when
            // parsing later fails.
            Log.d(TAG, "SettingsWebJob result: " + result);

            if (result == null) {
                EventBus.getDefault().post(new CatalogPage(PaymasterConstants.ERROR));
            } else {
                // The marker is searched for anywhere in the raw text, before any JSON parsing, so
                // a reply that merely contains it, even inside a settings value, is reported as
                // temporarily unavailable and nothing is stored.
                if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new CatalogPage(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
                } else {

                    // Covers parsing and the key loop. A missing status or data field, a malformed
                    // entry, a non-numeric amount or any other Exception here posts ERROR, and
                    // when it is raised before commit, none of the staged preference changes is
                    // saved.
                    try {

                        JSONObject responseObject = new JSONObject(result);

                        // getString throws when the field is absent, which sends the run to the
                        // catch below instead of to the null test.
                        String status = responseObject.getString("status");

                        // The status is compared without regard to case; any other value is
                        // reported as ERROR and nothing is stored.
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            // Default timeout in milliseconds, 20 * 1000 = 20000. It is kept
                            // unless a timeout entry overrides it, and it is saved as APP_TIMEOUT
                            // after the loop.
                            int timeOut = 20 * 1000;
                            // newVersion and autoDownload stay 0 unless the app version entry is
                            // present; autoDownload then holds how many versions the server's
                            // number is ahead of the built-in one.
                            int newVersion = 0;
                            int autoDownload = 0;
                            // Ends up true only when should_update_app is true and the server's
                            // version is at least two ahead; it selects the true or false flag in
                            // the page posted at the end.
                            boolean isVersionExist = false;
                            // Set when the installed version is not older than the server's
                            boolean isLatestVersion = false;

                            // Set once a blocked entry with a true value is seen; that same entry
                            // also stops the loop.
                            boolean blocked = false;
                            // The data field is read as text and parsed again as a JSON array; if
                            // that text does not form an array, the parse throws and the run ends
                            // in ERROR.
                            String result1 = responseObject.getString("data");

                            // Defaults sent with the page when the server omits them: a
                            // verification code length of 4, and a countdown taken from the
                            // default timeout.
                            int verificationLength = 4;
                            // Copied from timeOut now, before the loop, so it starts at 20000. A
                            // later timeout entry changes timeOut and APP_TIMEOUT but not this
                            // countdown, which only the verification_code_count_down_time entry
                            // can replace.
                            int countDownTime = timeOut;

                            JSONArray array = new JSONArray(result1);

                            // No elements are added to telcos in this method, so it is posted as
                            // an empty array; otpSendFrom and allowedTelcos stay empty objects
                            // unless their entries appear.
                            JSONArray telcos = new JSONArray();
                            JSONObject otpSendFrom = new JSONObject();
                            JSONObject allowedTelcos = new JSONObject();

                            // An empty data array is reported as ERROR below and leaves every
                            // stored preference untouched, since the editor is never committed on
                            // that path.
                            if (array.length() > 0) {

                                // These locals are written to preferences after the loop whether
                                // or not their entries appear, so a key missing from the reply
                                // overwrites the stored value with an empty string, or with "100"
                                // for the invite amount.
                                String fbShareAmount = "";
                                String otpMsgContent = "";
                                String amountForFriendInvite = "100";
                                String poweredByBankEn = "";
                                String poweredByBankSi = "";
                                String poweredByBankTa = "";
                                String poweredByBankImage = "";
                                String friendsBannerImage = "";
                                String friendFeatureEnabledUsers = "";
                                String defaultSecurityOption = "";
                                String addCardContactNumber = "";
                                String timeoutEnabled = "";

                                // Entries are handled in array order and keys are matched ignoring
                                // case. A key that matches no branch is skipped, and when a key
                                // repeats, its last occurrence wins because each branch simply
                                // overwrites.
                                for (int i = 0; i < array.length(); i++) {

                                    // Each element is cast straight to JSONObject and must carry a
                                    // key field; an element of another type, or one without a key,
                                    // throws and turns the whole run into ERROR.
                                    JSONObject properties = (JSONObject) array.get(i);
                                    String key = properties.getString("key");

                                    if (key.equalsIgnoreCase("allowed_telcos")) {

                                        // The whole entry object, not just its value, is kept and
                                        // forwarded unchanged in the posted page.
                                        allowedTelcos = properties;

                                    } else if (key.equalsIgnoreCase("otp_msg_content")) {

                                        String otpContent = properties.getString("values");
                                        otpMsgContent = otpContent;

                                    } else if (key.equalsIgnoreCase("otp_sent_from")) {

                                        // As with allowed_telcos, the entire entry object is
                                        // forwarded rather than only its value.
                                        otpSendFrom = properties;

                                    } else if (key.equalsIgnoreCase("airtel_min_amount")) {

                                        String minAMotunt = properties.getString("values");
                                        // The value must be integer text; parseInt throws on
                                        // anything else, such as "50.00" or an empty string, which
                                        // aborts the run with ERROR before anything is committed.
                                        // The same holds for all five min-amount entries, each
                                        // stored as an int under its own lower-case key.
                                        int minAmount = Integer.parseInt(minAMotunt);
                                        prefsEditor.putInt("airtel_min_amount", minAmount);

                                    } else if (key.equalsIgnoreCase("hutch_min_amount")) {

                                        String minAMotunt = properties.getString("values");
                                        int minAmount = Integer.parseInt(minAMotunt);
                                        prefsEditor.putInt("hutch_min_amount", minAmount);

                                    } else if (key.equalsIgnoreCase("etisalat_min_amount")) {

                                        String minAMotunt = properties.getString("values");
                                        int minAmount = Integer.parseInt(minAMotunt);
                                        prefsEditor.putInt("etisalat_min_amount", minAmount);

                                    } else if (key.equalsIgnoreCase("mobitel_min_amount")) {

                                        String minAMotunt = properties.getString("values");
                                        int minAmount = Integer.parseInt(minAMotunt);
                                        prefsEditor.putInt("mobitel_min_amount", minAmount);

                                    } else if (key.equalsIgnoreCase("dialog_min_amount")) {

                                        String minAMotunt = properties.getString("values");
                                        int minAmount = Integer.parseInt(minAMotunt);
                                        prefsEditor.putInt("dialog_min_amount", minAmount);

                                    } else if (key.equalsIgnoreCase("blocked")) {

                                        // A false value is ignored and the loop continues, so only
                                        // a true value marks the user as blocked.
                                        boolean blockedValue = properties.getBoolean("values");
                                        if (blockedValue) {
                                            blocked = true;
                                            // Leaving the loop here skips every later entry, yet
                                            // the post-loop writes and commit still run. Keys
                                            // placed after blocked in the array therefore fall
                                            // back to their defaults: a later
                                            // amount_for_friend_invite is saved as "100", and a
                                            // later timeout leaves APP_TIMEOUT at 20000.
                                            break;
                                        }
                                    } else if (key.equalsIgnoreCase("podi_business_app_version")) {

                                        // The installed version number is fixed in code here and
                                        // is the baseline for both version checks.
                                        int currentAppVersion = 13;

                                        newVersion = properties.getInt("values");
                                        // Example: with a server version of 15, autoDownload is 15
                                        // - 13 = 2; with 14 it is 1; with 12 it is -1, and the
                                        // next test then sets isLatestVersion because 13 >= 12.
                                        autoDownload = newVersion - currentAppVersion;

                                        if (currentAppVersion >= newVersion) {

                                            isLatestVersion = true;
                                        }
                                    } else if (key.equalsIgnoreCase("should_update_app")) {

                                        // Reads autoDownload as it stands at this point, so this
                                        // entry only has an effect when the
                                        // podi_business_app_version entry came earlier in the
                                        // array; if it comes first, autoDownload is still 0 and
                                        // isVersionExist stays false.
                                        if (properties.getBoolean("values")) {

                                            // Example: a server version of 15 gives autoDownload
                                            // 2, so with should_update_app true the page is posted
                                            // with the flag true; a version of 14 gives 1, so the
                                            // flag stays false even though isLatestVersion is also
                                            // false.
                                            if (autoDownload >= 2) {
                                                isVersionExist = true;
                                            }
                                        }
                                    } else if (key.equalsIgnoreCase("enable_location")) {

                                        // Skipped without storing anything; the ENABLE_LOCATION
                                        // preference is removed after the loop whatever value
                                        // arrives here.
                                        continue;

                                    } else if (key.equalsIgnoreCase("verification_code_length")) {

                                        // Replaces the default length of 4; a value that cannot be
                                        // read as an int throws, and the run ends in ERROR.
                                        verificationLength = properties.getInt("values");

                                    } else if (key.equalsIgnoreCase("verification_code_count_down_time")) {

                                        // Replaces the countdown that otherwise keeps its initial
                                        // 20000; this entry is independent of the timeout entry.
                                        countDownTime = properties.getInt("values");

                                    } else if (key.equalsIgnoreCase("fb_share_amount")) {

                                        // fbShareAmount, otpMsgContent and defaultSecurityOption
                                        // are not stored as preferences; they travel only in the
                                        // posted page, so subscribers are the only ones that
                                        // receive them.
                                        fbShareAmount = properties.getString("values");

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.POWERED_BY_BANK_EN)) {

                                        // The powered-by texts are only captured here; their
                                        // preference writes happen once, after the loop.
                                        poweredByBankEn = properties.getString("values");

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.POWERED_BY_BANK_SI)) {

                                        poweredByBankSi = properties.getString("values");

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.POWERED_BY_BANK_TA)) {

                                        poweredByBankTa = properties.getString("values");

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.POWERED_BY_BANK_IMAGE)) {

                                        poweredByBankImage = properties.getString("values");

                                    } else if(key.equalsIgnoreCase("friends_banner_image")) {

                                        friendsBannerImage = properties.getString("values");

                                    } else if(key.equalsIgnoreCase("friend_feature_enabled_users")) {

                                        friendFeatureEnabledUsers = properties.getString("values");
                                    }  else if(key.equalsIgnoreCase("default_security_option")) {

                                        defaultSecurityOption = properties.getString("values");
                                    }  else if (key.equalsIgnoreCase("timeout")) {

                                        // Overrides the 20000 default that is saved as
                                        // APP_TIMEOUT; unlike the other captured values, it must
                                        // be readable as an int.
                                        timeOut = properties.getInt("values");
                                    } else if (key.equalsIgnoreCase("timeout_enabled")) {

                                        // Kept as text and turned into a boolean after the loop,
                                        // where only "true", in any case, enables the timeout.
                                        timeoutEnabled = properties.getString("values");
                                    } else if (key.equalsIgnoreCase("add_card_contact_number")) {

                                        addCardContactNumber = properties.getString("values");
                                    } else if (key.equalsIgnoreCase("amount_for_friend_invite")) {

                                        amountForFriendInvite = properties.getString("values");
                                    } else if (key.equalsIgnoreCase(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_EN)) {

                                        String value = properties.getString("values");
                                        // From here on, most entries are written straight to the
                                        // editor under the same constant that names their key, so
                                        // the stored name follows the constant, not the case used
                                        // in the reply. A missing entry of this kind leaves the
                                        // previously stored value in place.
                                        prefsEditor.putString(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_EN, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SPLASH_ANIMATION)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SPLASH_ANIMATION, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.PAY_SUCCESS_ANIMATION)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.PAY_SUCCESS_ANIMATION, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.LOAN_PROCESSING_FEE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.LOAN_PROCESSING_FEE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.ADMOB_SHOW_BANNER)) {

                                        // Flag values arrive as text. Only "true", in any case,
                                        // stores true; anything else, such as "1" or "yes", stores
                                        // false.
                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.ADMOB_SHOW_VIDEO)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.ADMOB_SHOW_VIDEO, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.ADMOB_SHOW_VIDEO, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SHOW_FRIENDS)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_FRIENDS, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_FRIENDS, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SHOW_LOANS)) {

                                        // The same flag rule as above, written as one expression
                                        // that stores the result of the comparison directly.
                                        prefsEditor.putBoolean(PaymasterConstants.SHOW_LOANS, properties.getString("values").equalsIgnoreCase("true"));

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.LOAN_SUCCESS_MESSAGE_EN)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.LOAN_SUCCESS_MESSAGE_EN, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.LOAN_SUCCESS_MESSAGE_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.LOAN_SUCCESS_MESSAGE_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.LOAN_SUCCESS_MESSAGE_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.LOAN_SUCCESS_MESSAGE_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.BULK_RELOAD_MIN_AMOUNT)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.BULK_RELOAD_MIN_AMOUNT, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.DASHBOARD_NOTIFICATIONS_ENABLED)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.DASHBOARD_NOTIFICATIONS_ENABLED, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.DASHBOARD_NOTIFICATIONS_ENABLED, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.DASHBOARD_NOTIFICATIONS)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.DASHBOARD_NOTIFICATIONS, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.LEADERBOARD_ENABLED)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.LEADERBOARD_ENABLED, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.LEADERBOARD_ENABLED, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.ADD_CARD_ENABLED)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.ADD_CARD_ENABLED, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.ADD_CARD_ENABLED, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_PA_SCOPE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.INSURANCE_PA_SCOPE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_VEHICLE_SCOPE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.INSURANCE_VEHICLE_SCOPE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_PA_TERMS)) {

                                        // A value that reads as the text null, in any case, is
                                        // stored as an empty string, so the stored terms are empty
                                        // instead of that word; any other value is stored as it
                                        // is.
                                        if (properties.getString("values") == null || properties.getString("values").equalsIgnoreCase("null")) {
                                            prefsEditor.putString(PaymasterConstants.INSURANCE_PA_TERMS, "");
                                        } else {
                                            String value = properties.getString("values");
                                            prefsEditor.putString(PaymasterConstants.INSURANCE_PA_TERMS, value);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_VEHICLE_TERMS)) {

                                        // The same null handling as for the INSURANCE_PA_TERMS
                                        // entry above.
                                        if (properties.getString("values") == null || properties.getString("values").equalsIgnoreCase("null")) {
                                            prefsEditor.putString(PaymasterConstants.INSURANCE_VEHICLE_TERMS, "");
                                        } else {
                                            String value = properties.getString("values");
                                            prefsEditor.putString(PaymasterConstants.INSURANCE_VEHICLE_TERMS, value);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_COMMISSION_PA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.INSURANCE_COMMISSION_PA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_PREMIUIM_PA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.INSURANCE_PREMIUIM_PA, value);

                                    }  else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER1_TITLE)) {

                                        // The slider entries are copied unchanged, one to one:
                                        // four titles and four descriptions in each of three sets.
                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER1_TITLE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER2_TITLE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER2_TITLE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER3_TITLE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER3_TITLE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER4_TITLE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER4_TITLE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER1_DESCRIPTION)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER1_DESCRIPTION, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER2_DESCRIPTION)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER2_DESCRIPTION, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER3_DESCRIPTION)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER3_DESCRIPTION, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER4_DESCRIPTION)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER4_DESCRIPTION, value);

                                    }  else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER1_TITLE_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER1_TITLE_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER2_TITLE_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER2_TITLE_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER3_TITLE_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER3_TITLE_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER4_TITLE_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER4_TITLE_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER1_DESCRIPTION_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER1_DESCRIPTION_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER2_DESCRIPTION_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER2_DESCRIPTION_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER3_DESCRIPTION_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER3_DESCRIPTION_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER4_DESCRIPTION_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER4_DESCRIPTION_SI, value);

                                    }  else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER1_TITLE_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER1_TITLE_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER2_TITLE_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER2_TITLE_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER3_TITLE_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER3_TITLE_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER4_TITLE_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER4_TITLE_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER1_DESCRIPTION_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER1_DESCRIPTION_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER2_DESCRIPTION_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER2_DESCRIPTION_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER3_DESCRIPTION_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER3_DESCRIPTION_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SLIDER4_DESCRIPTION_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.SLIDER4_DESCRIPTION_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_TA, value);

                                    }  else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_PA_POLICY_FEE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.INSURANCE_PA_POLICY_FEE, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.INSURANCE_PA_PLATFORM_FEE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.INSURANCE_PA_PLATFORM_FEE, value);

                                    }  else if (key.equalsIgnoreCase(PaymasterConstants.SHOW_INSURANCE)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_INSURANCE, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_INSURANCE, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SHOW_INSURANCE_PA)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_INSURANCE_PA, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_INSURANCE_PA, false);
                                        }

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.SHOW_INSURANCE_MOTOR)) {

                                        if (properties.getString("values").equalsIgnoreCase("true")) {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_INSURANCE_MOTOR, true);
                                        } else {
                                            prefsEditor.putBoolean(PaymasterConstants.SHOW_INSURANCE_MOTOR, false);
                                        }

                                    }  else if (key.equalsIgnoreCase(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_EN)) {

                                        // Stored unchanged like the slider texts; these image
                                        // addresses are not fetched or checked here.
                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_EN, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.IN_APP_DISABLED_MESSAGE_EN)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.IN_APP_DISABLED_MESSAGE_EN, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.IN_APP_DISABLED_MESSAGE_SI)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.IN_APP_DISABLED_MESSAGE_SI, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.IN_APP_DISABLED_MESSAGE_TA)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.IN_APP_DISABLED_MESSAGE_TA, value);

                                    } else if (key.equalsIgnoreCase(PaymasterConstants.MERCHANT_V2_SHARE_MESSAGE)) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString(PaymasterConstants.MERCHANT_V2_SHARE_MESSAGE, value);

                                    } else if (key.equalsIgnoreCase("merchant_banner_image_en")) {

                                        String value = properties.getString("values");
                                        // Unlike most entries, the merchant banner images are
                                        // stored under literal key names rather than constants, so
                                        // readers must use these exact strings.
                                        prefsEditor.putString("merchant_banner_image_en", value);

                                    }  else if (key.equalsIgnoreCase("merchant_banner_image_si")) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString("merchant_banner_image_si", value);

                                    } else if (key.equalsIgnoreCase("merchant_banner_image_ta")) {

                                        String value = properties.getString("values");
                                        prefsEditor.putString("merchant_banner_image_ta", value);

                                    } else if ((key.equalsIgnoreCase(PaymasterConstants.MERCHANT_REGISTRATION_TERMS))) {

                                        String value = properties.getString("values");
                                        // The last branch of the chain; a key that reaches past it
                                        // is ignored.
                                        prefsEditor.putString(PaymasterConstants.MERCHANT_REGISTRATION_TERMS, value);
                                    }
                                }

                                // These writes run after the loop for every non-empty reply,
                                // including the blocked case, so the stored values always come
                                // from this reply, with empty strings where the entry was absent
                                // or cut off by the early break.
                                prefsEditor.putString(PaymasterConstants.POWERED_BY_BANK_EN, poweredByBankEn);
                                prefsEditor.putString(PaymasterConstants.POWERED_BY_BANK_SI, poweredByBankSi);
                                prefsEditor.putString(PaymasterConstants.POWERED_BY_BANK_TA, poweredByBankTa);
                                prefsEditor.putString(PaymasterConstants.POWERED_BY_BANK_IMAGE, poweredByBankImage);
                                // These three use literal upper-case names, which differ from the
                                // lower-case keys they were read under.
                                prefsEditor.putString("FRIENDS_BANNER_IMAGE", friendsBannerImage);
                                prefsEditor.putString("FRIEND_FEATURE_ENABLED_USERS", friendFeatureEnabledUsers);
                                prefsEditor.putString("ADD_CARD_CONTACT_NUMBER", addCardContactNumber);
                                prefsEditor.putString(PaymasterConstants.AMOUNT_FOR_FRIEND_INVITE, amountForFriendInvite);
                                // Example: with no timeout entry, APP_TIMEOUT is saved as 20000;
                                // with a timeout entry of 30000, it is saved as 30000.
                                prefsEditor.putInt("APP_TIMEOUT", timeOut);
                                // An absent timeout_enabled entry leaves the local empty, which
                                // saves false.
                                if(timeoutEnabled.equalsIgnoreCase("true"))
                                    prefsEditor.putBoolean(PaymasterConstants.APP_TIMEOUT_ENABLED, true);
                                else
                                    prefsEditor.putBoolean(PaymasterConstants.APP_TIMEOUT_ENABLED, false);

                                // Removed on every run that reaches this point, to go with the
                                // enable_location entry being skipped in the loop.
                                prefsEditor.remove(PaymasterConstants.ENABLE_LOCATION);

                                // commit writes synchronously on this thread and finishes before
                                // any event is posted, so a subscriber that reads the preferences
                                // when the page arrives sees this reply's values.
                                prefsEditor.commit();

                                // A blocked user gets only the BLOCKED page; the version and OTP
                                // details gathered in the loop are not sent.
                                if (blocked) {

                                    EventBus.getDefault().post(new CatalogPage("BLOCKED"));

                                } else {

                                    // The two posts differ only in the fifth argument, which
                                    // carries isVersionExist.
                                    if (isVersionExist) {

                                        // The page bundles the status, the two forwarded entry
                                        // objects, the empty telcos array, the two version flags,
                                        // the countdown, the code length and the three texts that
                                        // are kept out of preferences.
                                        EventBus.getDefault().post(new CatalogPage(status, otpSendFrom, allowedTelcos, telcos, true, isLatestVersion, countDownTime, verificationLength, otpMsgContent, fbShareAmount, defaultSecurityOption));

                                    } else {

                                        EventBus.getDefault().post(new CatalogPage(status, otpSendFrom, allowedTelcos, telcos, false, isLatestVersion, countDownTime, verificationLength, otpMsgContent, fbShareAmount, defaultSecurityOption));
                                    }
                                }

                            } else {

                                EventBus.getDefault().post(new CatalogPage(PaymasterConstants.ERROR));
                            }
                        } else {

                            EventBus.getDefault().post(new CatalogPage(PaymasterConstants.ERROR));
                        }
                    } catch (Exception ex) {

                        // The stack trace goes to standard error, not to the tagged log used
                        // elsewhere in this class.
                        ex.printStackTrace();

                        EventBus.getDefault().post(new CatalogPage(PaymasterConstants.ERROR));
                    }
                }
            }

        } catch (Exception ex1) {
            // Failures from the client, the call or reading the body are logged by their message
            // only and reported as ERROR; the exception is not rethrown, so onRun returns
            // normally.
            Log.d(TAG, "Settings Exception: " + ex1.getMessage());

            EventBus.getDefault().post(new CatalogPage(PaymasterConstants.ERROR));
        }
    }

    /**
     * Nothing is done when the job enters the queue; all work waits for onRun.
     */
    @Override
    public void onAdded() {

    }

    /**
     * Posts the same ERROR page as a failed run, so subscribers waiting for a page still receive
     * one when the queue cancels the job instead of completing it.
     */
    @Override
    protected void onCancel(int i, Throwable throwable) {

        EventBus.getDefault().post(new CatalogPage(PaymasterConstants.ERROR));
    }

    /**
     * Because onRun catches every Exception itself, only a Throwable that is not an Exception,
     * such as an Error, could reach this method; it returns null in that case.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int deadline, int stallSeconds) {
        return null;
    }
}
