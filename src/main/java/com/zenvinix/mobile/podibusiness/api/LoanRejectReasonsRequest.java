/*
 * Fetches the list of loan rejection reasons with an authorised GET as a background job and posts
 * the outcome as a SerializableItemList on the default EventBus. A success reply has its data
 * array turned into ApiResponse objects, one per element, which are posted together with the
 * status; other outcomes post a status word with a null list. An invalid-token reply triggers one
 * token refresh and a re-run. A temporarily-unavailable body is reported under its own status
 * instead of ERROR.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableItemList;
import com.zenvinix.mobile.podibusiness.model.ApiResponse;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class LoanRejectReasonsRequest extends BaseJob {

    private static final String TAG = LoanRejectReasonsRequest.class.getSimpleName();

    /**
     * Shared counter; each new instance takes the next id, and only the newest instance's onRun
     * proceeds.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId = requestCounter.incrementAndGet();
    private int retryCount;

    @Override
    public void onAdded() {}

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int softTries, int hardTries) {
        return null;
    }

    @Override
    protected void onCancel(int code, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // Dropped without any event when a newer request of this class has been constructed.
        if (requestId != requestCounter.get()) {
            return;
        }

        retryCount++;

        try{

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = b.build();

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_LOAN_REJECT_REASONS;

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            builder.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, "")); //Sets the header name and value
            builder.get();
            builder.url(url);
            // The HTTP status code is ignored; the body alone decides the outcome.
            String responseBodyString = client.newCall(builder.build()).execute().body().string();

            boolean isValidResponse = responseBodyString != null && !responseBodyString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE);

            if(isValidResponse){

                try{

                    JSONObject jsonResponse = new JSONObject(responseBodyString);

                    // Success requires a status field whose value matches SUCCESS; anything else
                    // goes to the error branch below.
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)){

                        String status = jsonResponse.getString("status");
                        // A missing or non-array data field throws and is reported as ERROR by the
                        // inner catch; an empty array posts success with an empty list.
                        JSONArray dataArray = jsonResponse.getJSONArray("data");
                        ArrayList<ApiResponse> responseList = new ArrayList<ApiResponse>();
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject jsonFavorite = dataArray.getJSONObject(i);
                            ApiResponse apiResponse = new ApiResponse();
                            // Each element is filled by fromJson and appended in array order, so
                            // the posted list keeps the server's order.
                            apiResponse.fromJson(jsonFavorite);
                            responseList.add(apiResponse);
                        }

                        EventBus.getDefault().post(new SerializableItemList(status, responseList));

                    } else {
                        if(jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)){

                            // retryCount is 1 on the first run and 2 on the re-run, so the token
                            // is refreshed at most once; a second invalid-token reply posts ERROR.
                            if(retryCount < 2){ //retry once after refreshing the token

                                if(refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                                    onRun();
                                    return;
                                } else {
                                    EventBus.getDefault().post(new SerializableItemList(PaymasterConstants.INVALID_TOKEN, null));
                                }

                            } else {

                                EventBus.getDefault().post(new SerializableItemList(PaymasterConstants.ERROR, null));
                            }
                        } else {

                            EventBus.getDefault().post(new SerializableItemList(PaymasterConstants.ERROR, null));
                        }
                    }

                } catch(Exception e){

                    e.printStackTrace();

                    EventBus.getDefault().post(new SerializableItemList(PaymasterConstants.ERROR, null));
                }

            }else{

                // Reached only when the body is null or contains the marker, so the marker case
                // gets its own status and the null case gets ERROR.
                if(responseBodyString != null && responseBodyString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){

                    EventBus.getDefault().post(new SerializableItemList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                } else {

                    EventBus.getDefault().post(new SerializableItemList(PaymasterConstants.ERROR, null));
                }
            }

        } catch (Exception e){

            // Network and timeout failures end here; unlike the inner catch, nothing is printed
            // before ERROR is posted.
            EventBus.getDefault().post(new SerializableItemList(PaymasterConstants.ERROR, null));
        }


    }
}
