/*
 * Uploads a payment slip image for a loan installment as a background job and reports the result
 * through the default EventBus as a TitleText event. onRun builds a multipart PUT holding the
 * image file, the installment id and the amount, and sends it with the stored access token. It
 * maps the reply's status, data and error fields to SUCCESS, ERROR, INVALID_TOKEN or FAILED. Only
 * the newest instance runs, and each instance allows one token refresh followed by a rerun.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.TitleText;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

/**
 * The job to upload a loan installment
 * payment slip image to the server
 */
public class PayInstallmentRequest extends BaseJob {

    /**
     * Number taken from instanceCounter at construction; onRun proceeds only while it is still the
     * counter's latest value.
     */
    private final int requestId;
    private String imagePath;
    /**
     * Filled from the constructor's loanId argument and sent as the loanInstallmentId form field.
     */
    private int loanInstallmentId;
    /**
     * Sent to the server exactly as given, with no parsing or checks here.
     */
    private String amount;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private static final String TAG = PayInstallmentRequest.class.getSimpleName();

    private int retryCount = 0;
    public PayInstallmentRequest(String imagePath, int loanId, String amount) {
        this.requestId = instanceCounter.incrementAndGet();
        this.imagePath = imagePath;
        this.loanInstallmentId = loanId;
        this.amount = amount;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Counted first so that the run through onRun() after a token refresh sees 2, and a
        // second invalid-token reply posts ERROR.
        retryCount++;

        // Here retryCount is raised before this check, so an older instance counts a run even
        // though it returns without posting anything.
        if (requestId != instanceCounter.get()) return;
        try {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.connectTimeout(60, TimeUnit.SECONDS);
            httpClient.readTimeout(60, TimeUnit.SECONDS);
            httpClient.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient okHttpClient = httpClient.build();

            //Setting the content to request
            StringBuilder builder = new StringBuilder().append(BASE_URL)
                    .append(PUT_LOAN_PAYMENT_SLIP_UPLOAD);

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
            // The file is read only when the request body is written, so a missing or unreadable
            // path fails inside execute, and the catch posts FAILED.
            File sourceFile = new File(imagePath);

            final MultipartBody.Builder bldr = new MultipartBody.Builder();
            bldr.setType(MultipartBody.FORM);
            // The part's filename is the last path segment, and the content is always labelled
            // image/jpeg whatever the file holds.
            bldr.addFormDataPart("image", sourceFile.getName(), RequestBody.create(MEDIA_TYPE_JPG, sourceFile));
            // Form fields are text, so the int id becomes a string by concatenation.
            bldr.addFormDataPart("loanInstallmentId", loanInstallmentId + "");
            bldr.addFormDataPart("amount", amount);

            MultipartBody payload = bldr.build();
            final okhttp3.Request.Builder rqbld = new okhttp3.Request.Builder();
            rqbld.header(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .put(payload)
                    .url(builder.toString());

            okhttp3.Request request = rqbld.build();

            Response response = okHttpClient.newCall(request).execute();
            String s = response.body().string();

            JSONObject jsonObject = new JSONObject(s);
            // On success the data field is read as a plain string and forwarded as the event's
            // message.
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)){
                String message = jsonObject.getString("data");
                EventBus.getDefault().post(new TitleText(SUCCESS, message));
            }
            else if (jsonObject.has("data") && jsonObject.getString("data") != null){
                JSONObject object = jsonObject.getJSONObject("data");

                if (object.has("message") && object.getString("message") != null){
                    EventBus.getDefault().post(new TitleText(ERROR, object.getString("message")));
                } else {
                    EventBus.getDefault().post(new TitleText(ERROR, ""));
                }
            } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)){
                if (retryCount < 2){
                    // A successful refresh reruns onRun on this thread, which reads the stored
                    // token again and rebuilds the whole request, image part included; a failed
                    // refresh posts INVALID_TOKEN with a null message.
                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)){
                        onRun();
                    } else {
                        EventBus.getDefault().post(new TitleText(INVALID_TOKEN, null));
                    }
                }else {
                    EventBus.getDefault().post(new TitleText(ERROR, null));
                }
            }
            else {
                // Replies with no recognised key, and any exception from building, sending or
                // parsing, all end as FAILED with a null message.
                EventBus.getDefault().post(new TitleText(FAILED, null));
            }
        }catch(Exception ex) {
            Log.e(TAG, "LoanImageUploadWebJob Exception " + ex);
            EventBus.getDefault().post(new TitleText(FAILED, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
