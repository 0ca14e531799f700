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

/**
 * Uploads a profile image for the given username as a multipart POST and reports the outcome as a
 * CodeName event.
 */
public class UpdateSellerProfileWebJob extends BaseJob {

    private static final String TAG = UpdateSellerProfileWebJob.class.getSimpleName();
    private int retryCount;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();

    private String imagePath, username;

    public UpdateSellerProfileWebJob(String imagePath, String username) {
       this.imagePath = imagePath;
       this.username = username;
    }

    @Override
    public void l() {
    }

    @Override
    public void n() {
        // The counter is raised before the newest-job check and on the recursive rerun below. That
        // caps token refreshes at one. The first run has retryCount 1, refreshes and reruns. The
        // rerun has 2, so a second INVALID_TOKEN posts ERROR.
        retryCount++;

        // only the most recently created job of this kind runs
        if (jobId != instanceCounter.get()) {
            return;
        }

        //http post
        try {
            i.x.b_2 builder = new i.x.b_2();
            builder.b(60L, TimeUnit.SECONDS);
            builder.d(60L, TimeUnit.SECONDS);
            builder.c(60L, TimeUnit.SECONDS);
            i.x client = builder.a();

            final String POST_URL = PaymasterConstants.BASE_URL
                    + PaymasterConstants.UPDATE_MERCHANT_SUB_USER_PROFILE_IMAGE_API;

            SharedPreferences mPrefs = b()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            i.v MEDIA_TYPE = i.v.d("image/jpeg");

            // A bad path or any other failure while building, sending or parsing lands in the
            // catch below, which posts FAILED.
            File imgfile = new File(imagePath);

            //build multipart upload request
            i.w.a_2 multipartBuilder = new i.w.a_2();
            multipartBuilder.e(i.w.f);
            // The image travels in the "user_image" part and the name in a "username" text part.
            multipartBuilder.b("user_image", imgfile.getName(), i.b0.c(MEDIA_TYPE, imgfile));
            multipartBuilder.a("username", username);
            i.w requestBody = multipartBuilder.d();

            i.a0.a_2 requestBuilder = new i.a0.a_2();
            requestBuilder.a(PaymasterConstants.AUTHORIZATION,
                    mPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.h(requestBody);
            requestBuilder.j(POST_URL);
            i.a0 postRequest = requestBuilder.b();

            String responseData = client.a(postRequest).i().a().j();

            Log.d(TAG, "UpdateSellerProfileWebJob url: " + POST_URL);
            Log.d(TAG, "UpdateSellerProfileWebJob Response: " + responseData);

            final JSONObject jObject = new JSONObject(responseData);

            if (jObject.has("status")
                    && jObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                // A success response without "data" throws here, so it is reported as FAILED.
                String message = jObject.getString("data");
                EventBus.getDefault().l(
                        new CodeName(PaymasterConstants.SUCCESS, message));

            } else if (jObject.has("error")
                    && jObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                if (retryCount < 2) {
                    // The rerun reads ACCESS_TOKEN from preferences again instead of reusing the
                    // old header value.
                    if (refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        //retry updating the sub-user profile image with the new token
                        this.n();
                    } else {
                        // A null name with INVALID_TOKEN means the refresh itself did not succeed.
                        EventBus.getDefault().l(
                                new CodeName(PaymasterConstants.INVALID_TOKEN, null));
                    }
                } else {
                    EventBus.getDefault().l(
                            new CodeName(PaymasterConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().l(
                        new CodeName(PaymasterConstants.FAILED, null));
            }

        }  catch (Exception e) {
            Log.e(TAG, "UpdateSellerProfileWebJob Exception " + e);
            EventBus.getDefault().l(
                    new CodeName(PaymasterConstants.FAILED, null));
        }
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
