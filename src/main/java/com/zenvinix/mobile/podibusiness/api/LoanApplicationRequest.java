/*
 * Submits a loan application with identity, bank, repayment and card details through an authorised
 * JSON POST and posts the outcome on the default EventBus as a SerializablePairHolder of a result
 * key and a message. The constructor only copies fields, and onRun() runs for the newest instance
 * only. It builds the body, sends it with sixty second timeouts and maps the reply to SUCCESS,
 * ERROR with the server's message, FAILURE, INSUFFICIENT_FUNDS or plain ERROR. A socket timeout
 * gets its own key so listeners can tell it apart from other failures.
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

import com.zenvinix.mobile.podibusiness.data.SerializablePairHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

public class LoanApplicationRequest extends BaseJob {

    private static final String TAG = LoanApplicationRequest.class.getSimpleName();
    /**
     * Shared by all instances, and each constructor takes the next value, so an application
     * created later makes an earlier one return from onRun() without posting any event.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private int attemptCount;
    private final String fullName;
    private final String nic;
    private final String nicFrontImage;
    private final String nicBackImage;
    private final String billImage;
    private final String address;
    private final String profileImage;
    private final String accountName;
    private final String accountNumber;
    private final String bankName;
    private final String branch;
    private final String repaymentMethod;
    private final String amount;
    private final String terms;
    private final String threeDSecureId;
    private final String cardId;

    /**
     * Every argument is a String, so a call with two values swapped still compiles. Keep call
     * sites in step with this parameter order.
     */
    public LoanApplicationRequest(String fullName, String unused, String nic, String nicFrontImage, String nicBackImage,
                                  String billImage, String address, String profileImage, String accountName,
                                  String accountNumber, String bankName, String branch, String repaymentMethod,
                                  String amount, String terms, String threeDSecureId, String cardId) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.fullName = fullName;
        this.nic = nic;
        this.nicFrontImage = nicFrontImage;
        this.nicBackImage = nicBackImage;
        this.billImage = billImage;
        this.address = address;
        this.profileImage = profileImage;
        this.accountName = accountName;
        this.accountNumber = accountNumber;
        this.bankName = bankName;
        this.branch = branch;
        this.repaymentMethod = repaymentMethod;
        this.amount = amount;
        this.terms = terms;
        this.threeDSecureId = threeDSecureId;
        this.cardId = cardId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int errorCode, Throwable throwable) {
    }

    @Override
    public void onRun() {
        // Only the most recently created request is run
        if (instanceId != instanceCounter.get()) {
            return;
        }
        attemptCount++;
        try {
            String orderUuid = UUID.randomUUID().toString();
            // Keeps the UUID text before its first hyphen, so 123e4567-e89b-12d3-a456-426614174000
            // gives 123e4567.
            String orderId = orderUuid.substring(0, orderUuid.indexOf("-"));
            String billUuid = UUID.randomUUID().toString();
            String billId = billUuid.substring(0, billUuid.indexOf("-"));
            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            // Sixty seconds each for connect, read and write. A phase that stalls past this throws
            // the SocketTimeoutException handled at the end.
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = b.build();
            String apiPostURL = PaymasterConstants.BASE_URL + PaymasterConstants.POST_APPLY_FOR_LOAN;
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            // Text fields pass through ValidationUtils.encode before sending, while the three
            // document images, the profile image and the amount go as given.
            jsonObject.put("fullname", ValidationUtils.encode(fullName));
            jsonObject.put("nic", ValidationUtils.encode(nic));
            jsonObject.put("nicFrontImage", nicFrontImage);
            jsonObject.put("nicBackImage", nicBackImage);
            jsonObject.put("billImage", billImage);
            jsonObject.put("address", ValidationUtils.encode(address));
            jsonObject.put("accountNumber", ValidationUtils.encode(accountNumber));
            jsonObject.put("profileImage", profileImage);
            jsonObject.put("accountName", ValidationUtils.encode(accountName));
            jsonObject.put("bankName", ValidationUtils.encode(bankName));
            jsonObject.put("branch", ValidationUtils.encode(branch));
            jsonObject.put("repaymentMethod", ValidationUtils.encode(repaymentMethod));
            jsonObject.put("amount", amount);
            jsonObject.put("terms", ValidationUtils.encode(terms));
            jsonObject.put("threeDSecureId", ValidationUtils.encode(threeDSecureId));
            jsonObject.put("cardId", ValidationUtils.encode(cardId));
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonObject.toString());
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(apiPostURL)
                    .build();

            String response = client.newCall(request).execute().body().string();
            // A null body text posts ERROR and returns before any parsing.
            if (response == null) {
                EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
                return;
            }
            // Unlike the other request jobs, an unavailable reply is reported here as plain ERROR
            // with empty text.
            if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
                return;
            }
            try {
                JSONObject object = new JSONObject(response);
                if (object.has("status")) {
                    String status = object.getString("status");
                    // Status is compared without regard to case. SUCCESS passes the server's own
                    // status text, and a status other than SUCCESS, ERROR, FAILURE or
                    // INSUFFICIENT_FUNDS produces no event.
                    if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        EventBus.getDefault().post(new SerializablePairHolder(status, ""));
                    } else if (status.equalsIgnoreCase(PaymasterConstants.ERROR)) {
                        // When data is a JSON object, its message text is passed on with the
                        // status. getJSONObject throws if data is missing or of another type, and
                        // the inner catch reports that as ERROR.
                        if (object.getJSONObject("data") == null || !(object.get("data") instanceof JSONObject)) {
                            EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.FAILURE, ""));
                        } else {
                            JSONObject orderObj = object.getJSONObject("data");
                            EventBus.getDefault().post(new SerializablePairHolder(status, orderObj.getString("message")));
                        }
                    } else if (status.equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                        EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.FAILURE, ""));
                    } else if (status.equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                    }
                } else {
                    // Reached only when the reply has no status key. It ends in ERROR unless the
                    // optString result matches FAILURE or INSUFFICIENT_FUNDS.
                    if (object.optString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                        EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.FAILURE, ""));
                    } else if (object.optString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                    } else {
                        EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // The timeout is reported under its own key with empty text, where every other failure
            // posts ERROR.
            EventBus.getDefault().post(new SerializablePairHolder("mcash_account_validation_timeout", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any other failure while building or sending the request, including a bad URL or a
            // JSON build error, is reported as ERROR with empty text.
            EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
