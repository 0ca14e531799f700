package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.NameOnly;
import com.zenvinix.mobile.podibusiness.data.StringPairHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import c.a.a.a.q;
import i.a0;
import i.x;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class EmailStatusRequest extends BaseJob {
    private static final String TAG = GetLeaderboardWebJob.class.getSimpleName();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();
    private int attempts;
    private String mobileNumber;
    public EmailStatusRequest(String mobileNumber) {
        this.mobileNumber=mobileNumber;
    }

    @Override
    public void l() {

    }

    @Override
    public void n() {
        // Only the newest instance of this class posts anything; older instances return silently.
        if (requestId != requestCounter.get()) {
            return;
        }
        attempts++;
        try {
            x.b_2 clientBuilder = new x.b_2();
            clientBuilder.b(60L, TimeUnit.SECONDS);
            clientBuilder.d(60L, TimeUnit.SECONDS);
            clientBuilder.c(60L, TimeUnit.SECONDS);
            x okHttpClient = clientBuilder.a();

            // URL-encode so that '+' is sent as %2B
            String encodedMobileNumber = URLEncoder.encode(ValidationUtils.encode(mobileNumber), "utf-8");

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_USER_EMAIL_STATUS;

            // The number passes through ValidationUtils.encode, is then URL-encoded, and becomes
            // the only query parameter.
            url = url + "?mobileNumber="+encodedMobileNumber;

            SharedPreferences settings = b().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);

            a0.a_2 builder = new a0.a_2();

            builder.c();
            builder.j(url);

            a0 request = builder.b();
            String jsonData = okHttpClient.a(request).i().a().j();

            // A null body throws on this call and ends in the catch below.
            if (!jsonData.contains(TEMPORARILY_UNAVAILABLE)) {
                JSONObject jObjLogin = new JSONObject(jsonData);

                // A SUCCESS status in any case posts the received status with data. An
                // INVALID_TOKEN error posts ERROR with null. Any other reply posts both fields as
                // null.
                if (jObjLogin.has("status") && jObjLogin.getString("status").equalsIgnoreCase(SUCCESS)) {
                    String status = jObjLogin.getString("status");
                    String data = jObjLogin.getString("data");
                    EventBus.c().l(new StringPairHolder(status, data));
                } else if (jObjLogin.has("error") && jObjLogin.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                    EventBus.c().l(new StringPairHolder(ERROR, null));
                } else {
                    EventBus.c().l(new StringPairHolder(null, null));
                }
            } else {
                EventBus.c().l(new StringPairHolder(TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions post a NameOnly, not a StringPairHolder, so a listener for
            // StringPairHolder alone gets no reply for that run.
            EventBus.c().l(new NameOnly(null));
        }
    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }


    @Override
    protected void m(int i, Throwable throwable) {

    }


}
