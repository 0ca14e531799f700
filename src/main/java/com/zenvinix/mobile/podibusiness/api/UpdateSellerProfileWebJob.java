/*
 * Uploads a profile image for a named user as a multipart PUT and reports the result as a CodeName
 * event on the default EventBus. onRun reads the image file from the path given to the constructor
 * and sends it with the saved access token. A SUCCESS reply yields an event carrying the server's
 * data message. An INVALID_TOKEN error leads to a refreshToken call and a rerun of onRun, and
 * other replies or exceptions post FAILED. retryCount counts the runs of this instance and caps
 * the refresh-and-retry cycle.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.CodeName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateSellerProfileWebJob extends BaseJob {

    private static final String TAG = UpdateSellerProfileWebJob.class.getSimpleName();
    /**
     * Incremented at the start of every onRun, including the recursive rerun after a token
     * refresh; it is what stops that recursion.
     */
    private int retryCount;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();

    private String imagePath, username;

    public UpdateSellerProfileWebJob(String imagePath, String username) {
       this.imagePath = imagePath;
       this.username = username;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        // Counted before the newest-instance check, so even a skipped run increments it.
        retryCount++;

        // only the most recently created job of this kind runs
        if (jobId != instanceCounter.get()) {
            return;
        }

        //http post
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();

            final String POST_URL = PaymasterConstants.BASE_URL
                    + PaymasterConstants.UPDATE_MERCHANT_SUB_USER_PROFILE_IMAGE_API;

            SharedPreferences mPrefs = getApplicationContext()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.MediaType MEDIA_TYPE = okhttp3.MediaType.parse("image/jpeg");

            // The file's existence is not checked here; a missing file makes sending fail, and the
            // catch reports that as FAILED.
            File imgfile = new File(imagePath);

            //build multipart upload request
            okhttp3.MultipartBody.Builder multipartBuilder = new okhttp3.MultipartBody.Builder();
            multipartBuilder.setType(okhttp3.MultipartBody.FORM);
            // The part is labelled image/jpeg whatever the file's real format, and the file's own
            // name is used as the upload filename.
            multipartBuilder.addFormDataPart("user_image", imgfile.getName(), okhttp3.RequestBody.create(MEDIA_TYPE, imgfile));
            multipartBuilder.addFormDataPart("username", username);
            okhttp3.MultipartBody requestBody = multipartBuilder.build();

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION,
                    mPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            // The image is sent with PUT to the profile image endpoint.
            requestBuilder.put(requestBody);
            requestBuilder.url(POST_URL);
            okhttp3.Request postRequest = requestBuilder.build();

            String responseData = client.newCall(postRequest).execute().body().string();

            Log.d(TAG, "UpdateSellerProfileWebJob url: " + POST_URL);
            Log.d(TAG, "UpdateSellerProfileWebJob Response: " + responseData);

            // A body that is not JSON throws here and ends as FAILED.
            final JSONObject jObject = new JSONObject(responseData);

            if (jObject.has("status")
                    && jObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                // A success reply without a data key throws from getString, and the catch reports
                // it as FAILED.
                String message = jObject.getString("data");
                EventBus.getDefault().post(
                        new CodeName(PaymasterConstants.SUCCESS, message));

            } else if (jObject.has("error")
                    && jObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                // Trace: on the first run retryCount is 1, so a refresh is tried and onRun reruns
                // with retryCount 2; if that run also gets INVALID_TOKEN, 2 < 2 fails and ERROR is
                // posted, so one instance retries at most once.
                if (retryCount < 2) {
                    // refreshToken comes from BaseJob; a null result or a value other than SUCCESS
                    // posts INVALID_TOKEN instead of retrying.
                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        //retry updating the sub-user profile image with the new token
                        this.onRun();
                    } else {
                        EventBus.getDefault().post(
                                new CodeName(PaymasterConstants.INVALID_TOKEN, null));
                    }
                } else {
                    EventBus.getDefault().post(
                            new CodeName(PaymasterConstants.ERROR, null));
                }
            } else {
                // Any other reply, such as a non-success status or a different error value, posts
                // FAILED.
                EventBus.getDefault().post(
                        new CodeName(PaymasterConstants.FAILED, null));
            }

        }  catch (Exception e) {
            Log.e(TAG, "UpdateSellerProfileWebJob Exception " + e);
            EventBus.getDefault().post(
                    new CodeName(PaymasterConstants.FAILED, null));
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
