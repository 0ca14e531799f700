/*
 * Sends a user-verification request built from the constructor's fields plus a device id stored in
 * shared preferences, and posts the result on the EventBus. No access token is sent. A body with
 * the TEMPORARILY_UNAVAILABLE marker is passed on as that status. A reply without a status field,
 * or any exception, is reported as FAILED. Otherwise the server's status and data strings are
 * posted as received. A jobId check makes only the most recently constructed instance send
 * anything.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.ValueHolderWithSeed;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.DEVICE_ID;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.FAILED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.STATUS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

/**
 * Verifies a user by mobile number, PIN and key, and posts the outcome as a ValueHolderWithSeed.
 * It extends Job directly with its own policy rather than BaseJob, so it has no token-refresh
 * path.
 */
public class VerifyWebJob extends Job {
    /**
     * Static for this class and incremented by each constructor, so it names the newest instance.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private static final String TAG = VerifyWebJob.class.getSimpleName();
    /**
     * Compared with requestCounter in onRun; an older instance returns without sending or posting.
     */
    private final int jobId;
    private final String mobileNumber;
    private final String pin;
    private String email;
    private String key;
    private String password;
    private String pushToken;
    private String verificationCode;

    public VerifyWebJob(String mobileNumber, String email, String pin, String key, String verificationCode, String pushToken, String changedDevice, String password) {
        super(createPolicy());
        this.jobId = requestCounter.incrementAndGet();
        this.mobileNumber = mobileNumber;
        this.email = email;
        this.pin = pin;
        this.verificationCode = verificationCode;
        this.key = key;
        this.pushToken = pushToken;
        this.password = password;
    }

    private static Params createPolicy() {
        // Priority 1; the job requires network and is not persisted to storage by the job queue.
        Params retryPolicy = new Params(1);
        retryPolicy.requireNetwork();
        retryPolicy.setPersistent(false);
        return retryPolicy;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int permissionLevel, Throwable throwable) {
    }

    @Override
    public void onRun() {
        if (this.jobId == requestCounter.get()) {
            try {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
                SharedPreferences pref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
                // The device id saved earlier in preferences, or an empty string when none is
                // saved.
                String result = pref.getString(DEVICE_ID, "");
                String newPartnerCode = "";
                if (!(this.verificationCode == null || this.verificationCode.length() == 0)) {
                }
                String url = PaymasterConstants.BASE_URL + PaymasterConstants.VERIFY_USER_API;
                // partnerCode and verificationState are always sent as empty strings; a null
                // mobileNumber, email, pin, key, pushToken or password leaves that field out,
                // since JSONObject.put with a null value removes the key.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject().put("mobileNumber", this.mobileNumber).put("email", this.email).put("pin", this.pin).put("key", this.key).put("partnerCode", newPartnerCode).put("deviceUuid", result).put("pushToken", this.pushToken).put("verificationState", "").put("userEnteredPassword", this.password).toString());
                Request request = new Request.Builder().url(url).post(body).build();
                String data = okHttpClient.newCall(request).execute().body().string();
                Log.d(TAG, "VerifyWebJob response: " + data);
                // Checked before parsing, so a body carrying the marker is not treated as JSON.
                if (data.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new ValueHolderWithSeed(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }
                JSONObject jsonObject = new JSONObject(data);
                // A reply lacking the status field is reported as FAILED with no data.
                if (data == null || !jsonObject.has(STATUS)) {
                    EventBus.getDefault().post(new ValueHolderWithSeed(FAILED, null));
                    return;
                }
                String status = jsonObject.getString("status");
                // A missing data field throws here and ends in the catch below as FAILED.
                EventBus.getDefault().post(new ValueHolderWithSeed(status, jsonObject.getString("data")));
            } catch (Exception jSONException) {
                jSONException.printStackTrace();
                // Timeouts, network errors, a missing body and malformed JSON all post FAILED with
                // null data.
                EventBus.getDefault().post(new ValueHolderWithSeed(FAILED, null));
            }
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
