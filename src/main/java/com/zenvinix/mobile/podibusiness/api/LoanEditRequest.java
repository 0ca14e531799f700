/*
 * Sends a loan's id and four document values as a JSON POST and turns the reply into a
 * SerializablePairB event of status and message. A counter shared by all instances lets only the
 * most recently constructed one run. The stored token is sent as is, and no token refresh or rerun
 * happens in this class. A receiver can see SUCCESS, ERROR with the server's message, FAILURE,
 * INSUFFICIENT_FUNDS, ERROR with an empty message, or a separate timeout status.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializablePairB;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * Posts the loan's document fields as JSON and reports the outcome as a SerializablePairB on the
 * default EventBus. Exceptions inside onRun() are caught and turned into events.
 */
public class LoanEditRequest extends BaseJob {

    private static final String TAG = LoanEditRequest.class.getSimpleName();

    /**
     * Ticket taken from requestCounter at construction and compared with the counter's current
     * value in onRun().
     */
    private final int requestId;

    /**
     * Shared by every instance of this class. Each constructor takes the next value, so only the
     * most recently created request runs. If ids 1, 2 and 3 are created before any runs, the
     * counter reads 3, and requests 1 and 2 return at the check in onRun().
     */
    private final static AtomicInteger requestCounter = new AtomicInteger(0);

    public LoanEditRequest(int loanId, String nicFront, String nicBack,
                           String profileImage, String billingProof) {

        // The id is taken before the fields are stored, and any later construction makes this
        // instance stale if it has not run.
        this.requestId = requestCounter.incrementAndGet();

        this.loanId = loanId;
        this.nicFront = nicFront;
        this.nicBack = nicBack;
        this.profileImage = profileImage;
        this.billingProof = billingProof;
    }

    /**
     * These values are captured once at construction and sent unchanged each time onRun() runs.
     */
    private final int loanId;
    private final String nicFront;
    private final String nicBack;
    private final String profileImage;
    /**
     * JSONObject.put with a null value removes the key, so a null document value is left out of
     * the body rather than sent as null.
     */
    private final String billingProof;

    private int attempts;

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int failedAttempts, Throwable throwable) {

    }

    @Override
    public void onRun() {


        // There is no rerun path in this class, so this check runs once for each onRun() call.
        if (requestId != requestCounter.get()) {

            // stop execution as the request with the higher id has started
            return;
        }

        attempts++;


        try {

            String tp1 = UUID.randomUUID().toString();
            tp1 = tp1.substring(0, tp1.indexOf('-'));

            String tp2 = UUID.randomUUID().toString();
            tp2 = tp2.substring(0, tp2.indexOf('-'));

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            b.connectTimeout(60L, TimeUnit.SECONDS);
            b.readTimeout(60L, TimeUnit.SECONDS);
            b.writeTimeout(60L, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_LOAN_EDIT;

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject json = new JSONObject();

            // Sent as text: a loanId of 42 becomes "42", not a JSON number.
            json.put("loanId", "" + loanId);

            json.put("nicFront", nicFront);

            json.put("nicBack", nicBack);

            json.put("profileImage", profileImage);

            json.put("billingProof", billingProof);

            // The JSON text forms the whole body, declared as UTF-8 JSON.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, json.toString());

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

            builder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.post(body);
            builder.url(url);

            final String res = client.newCall(builder.build()).execute().body().string();

            // The return also skips the marker check below, which would call contains on a null
            // body.
            if (res == null) {

                EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.ERROR, ""));

                return;
            }

            // A marker anywhere in the body is reported as ERROR here, not as
            // TEMPORARILY_UNAVAILABLE as in ChallengesRequest.
            if (res.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.ERROR, ""));

            } else {

                try {

                    JSONObject jsonObject = new JSONObject(res);

                    // Only a SUCCESS or ERROR status enters here. Any other status, or none, goes
                    // to the else branch, which maps a few known values.
                    if (jsonObject.has("status")
                            && (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)
                            || jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.ERROR))) {

                        String status = jsonObject.getString("status");

                        // Only a SUCCESS or ERROR status reaches this branch.
                        if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            EventBus.getDefault().post(new SerializablePairB(status, ""));

                        } else if (status.equalsIgnoreCase(PaymasterConstants.ERROR)) {

                            // getJSONObject throws when data is missing or is not an object, and
                            // so does getString below when message is missing; both reach the
                            // inner catch and post ERROR with an empty message.
                            if (jsonObject.getJSONObject("data") != null
                                    && jsonObject.get("data") instanceof JSONObject) {

                                JSONObject data = jsonObject.getJSONObject("data");

                                String msg = data.getString("message");

                                // This is the only event here whose second value comes from the
                                // server.
                                EventBus.getDefault().post(new SerializablePairB(status, msg));

                            } else {

                                EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.FAILURE, ""));
                            }

                        }

                    } else {

                        // optString with a default avoids a throw when status is absent.
                        String status = jsonObject.optString("status", "");

                        if (status.equalsIgnoreCase(PaymasterConstants.FAILURE)) {

                            EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.FAILURE, ""));

                        } else if (status.equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {

                            EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.INSUFFICIENT_FUNDS, ""));

                        } else {

                            // Unknown
                            EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.ERROR, ""));
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    // A body that is not JSON lands here.
                    EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.ERROR, ""));
                }
            }

        } catch (SocketTimeoutException e) {

            // A timeout while making the call or reading the body, with each limit at 60 seconds,
            // posts its own status string instead of ERROR. This catch must stay before the
            // Exception catch, since Java rejects a catch for a subclass placed after its
            // superclass.
            e.printStackTrace();

            EventBus.getDefault().post(new SerializablePairB("mcash_account_validation_timeout", ""));

        } catch (Exception e) {

            e.printStackTrace();

            // Any other failure in the call posts ERROR with an empty message.
            EventBus.getDefault().post(new SerializablePairB(PaymasterConstants.ERROR, ""));

        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int failedAttempts, int maxRetryAttempts) {

        return null;
    }
}
