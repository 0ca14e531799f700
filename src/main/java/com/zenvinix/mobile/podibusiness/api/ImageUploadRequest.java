/*
 * Uploads one image file to the server as a multipart PUT and reports the outcome as a
 * LoanImageUploadEvent carrying a status, the returned data string and the caller's upload index.
 * A static counter lets only the newest created upload run, so creating another upload makes any
 * older one that has not yet run skip without an event. On an invalid-token reply it calls the
 * inherited refreshToken() and, if that reports SUCCESS, calls onRun() again; the attempts field
 * allows only one such repeat. Errors are posted as events, not thrown.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import com.zenvinix.mobile.podibusiness.data.LoanImageUploadEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImageUploadRequest  extends BaseJob {
    private static final String TAG = ImageUploadRequest.class.getSimpleName();

    /**
     * Shared by all upload jobs; each constructor call bumps it.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    private String imagePath;
    /**
     * Echoed back in every posted event so the listener can tell which of several images the
     * result belongs to.
     */
    private int uploadIndex;
    /**
     * Kept on the instance and never reset, so it counts every entry into onRun for this job.
     */
    private int attempts;

    public ImageUploadRequest(String image, int index) {
        this.requestId = requestCounter.incrementAndGet();
        this.imagePath = image;
        this.uploadIndex = index;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Counted on every entry, including the repeated call to onRun() below. The first run sees 1
        // and the repeat sees 2.
        attempts++;
        // Only the most recently created job runs
        if (requestId != requestCounter.get()) {
            return;
        }

        try {
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_REGISTER_IMAGE_UPLOAD_PUBLIC;


            Log.d(TAG, "LoanImageUploadWebJob url: " + url);
            Log.d(TAG, "LoanImageUploadWebJob image: " + imagePath);

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE); // 0 - for private mode

            // The part is always labelled image/jpeg, whatever the file's real format; its file
            // name comes from the path.
            MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
            // The file is only opened when the request is sent, so a missing file shows up as an
            // exception from execute() and is posted as FAILED.
            File file = new File(imagePath);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            builder.addFormDataPart("file", file.getName(),
                    RequestBody.create(MEDIA_TYPE, file));

            RequestBody requestBody = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.put(requestBody);
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            Response response = client.newCall(request).execute();
            String result = response.body().string();

            JSONObject jsonData = new JSONObject(result);
            // On SUCCESS, "data" is read as a string and handed to the listener unchanged.
            if (jsonData.has("status") && jsonData.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                String data = jsonData.getString("data");

                EventBus.getDefault().post(new LoanImageUploadEvent(PaymasterConstants.SUCCESS, data, uploadIndex));

            } else {
                if (jsonData.has("error") && jsonData.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                    // The first run has attempts 1, so a refresh is tried; the repeated run sees
                    // 2, so a second invalid-token reply posts ERROR instead of looping.
                    if (attempts < 2) {
                        if ((refreshToken() != null) && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            // The repeated run reads the access token from preferences again and
                            // rebuilds the whole request.
                            onRun();
                        } else {
                            // A refresh that does not succeed is reported as INVALID_TOKEN.
                            EventBus.getDefault().post(new LoanImageUploadEvent(PaymasterConstants.INVALID_TOKEN, null, uploadIndex));
                        }
                    } else {
                        EventBus.getDefault().post(new LoanImageUploadEvent(PaymasterConstants.ERROR, null, uploadIndex));
                    }
                } else {
                    // Any other non-success reply is FAILED, separate from ERROR, which here means
                    // the single retry was used up.
                    EventBus.getDefault().post(new LoanImageUploadEvent(PaymasterConstants.FAILED, null, uploadIndex));
                }
            }


        } catch (Exception e) {
            // Parse errors, network failures and timeouts all end here and are posted as FAILED.
            Log.e(TAG, "LoanImageUploadWebJob Exception " + e);
            EventBus.getDefault().post(new LoanImageUploadEvent(PaymasterConstants.FAILED, null, uploadIndex));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
