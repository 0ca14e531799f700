/*
 * Fetches from the server how many of the user's friends have joined and how many points they
 * earned through those friends, and reports the outcome as a CelebrationEvent on the default
 * EventBus. onRun sends a GET with the stored access token and an is_from_push flag, then turns
 * the JSON reply into one event. A static counter shared by all instances means only the most
 * recently constructed fetcher does any work. An invalid-token reply triggers a token refresh and
 * at most one recursive retry, bounded by retryCount.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.CelebrationEvent;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CelebrationFetcher extends BaseJob {
	private static final String TAG = CelebrationFetcher.class.getSimpleName();
	/**
	 * Shared by every instance; each constructor call advances it, so it always holds the id of
	 * the newest fetcher.
	 */
	private static final AtomicInteger requestCounter = new AtomicInteger(0);
	private final int requestId = requestCounter.incrementAndGet();
	/**
	 * Counts onRun calls on this instance, including the recursive retry after a token refresh.
	 */
	private int retryCount;
	/**
	 * Sent to the server as the is_from_push query parameter.
	 */
	private boolean fromPush;


	public CelebrationFetcher(boolean fromPush) {
		this.fromPush = fromPush;
	}

	@Override
	protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int	currentRetryCount, final int maxRetry) {
		return null;
	}

	@Override
	public void onAdded() {

	}

	@Override
	protected void onCancel(final int maxRetry, final Throwable throwable) {

	}

	@Override
	public void onRun() {
		// only the most recently created request runs
		if (requestId != requestCounter.get()) {
			// An older fetcher returns without posting any event, so only the newest request
			// produces a result. This also silences the recursive retry if a newer fetcher was
			// created in the meantime.
			return;
		}
		retryCount++;
		try {
			okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
			clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
			clientBuilder.readTimeout(60, TimeUnit.SECONDS);
			clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
			okhttp3.OkHttpClient client = clientBuilder.build();


			String fromPushStr = fromPush ? "true" : "false";

			final String url = PaymasterConstants.BASE_URL +
					AppConstants.GET_CELEBRATION + "?is_from_push=" + fromPushStr;

			final SharedPreferences
					prefs =
					getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

			okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
			// With no token stored, the header is still sent, with an empty value.
			requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
			requestBuilder.get();
			requestBuilder.url(url);
			okhttp3.Request request = requestBuilder.build();

			String
					json =
					client.newCall(request)
							.execute().body().string();

			if (json != null) {
				// Any reply whose text contains this marker anywhere ends the run before JSON
				// parsing.
				if (json.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
					EventBus.getDefault().post(new CelebrationEvent(PaymasterConstants.ERROR, 0, 0.0));
					return;
				}
			} else {
				EventBus.getDefault().post(new CelebrationEvent(PaymasterConstants.TEMPORARILY_UNAVAILABLE, 0, 0.0));
				return;
			}

			try {
				JSONObject mResObj = new JSONObject(json);
				// The status is matched case-insensitively; a reply without a status goes to the
				// error handling below.
				if (mResObj.has("status") && mResObj.getString("status")
						.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

					String status = mResObj.getString("status");
					JSONObject data = mResObj.getJSONObject("data");
					// A missing field makes getInt or getDouble throw, which the catch below turns
					// into a null-status event.
					int numberOfFriendsJoined = data.getInt("numberOfFriendsJoined");
					double numberOfPointsEarnedBecauseOfFriends = data.getDouble("numberOfPointsEarnedBecauseOfFriends");

					EventBus.getDefault().post(new CelebrationEvent(status, numberOfFriendsJoined, numberOfPointsEarnedBecauseOfFriends));

				} else {
					if (mResObj.has("error") && mResObj.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
						// On the first run retryCount is 1, so a successful refresh re-enters
						// onRun. There retryCount becomes 2, and a second invalid-token reply
						// posts ERROR instead of looping.
						if (retryCount < 2) {
							if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
								onRun();
							} else {
								EventBus.getDefault().post(new CelebrationEvent(PaymasterConstants.INVALID_TOKEN, 0, 0.0));
							}
						} else {
							EventBus.getDefault().post(new CelebrationEvent(PaymasterConstants.ERROR, 0, 0.0));

						}
					} else {
						EventBus.getDefault().post(new CelebrationEvent(PaymasterConstants.ERROR, 0, 0.0));

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A null status marks a reply that could not be parsed, as opposed to a
				// server-reported error.
				EventBus.getDefault().post(new CelebrationEvent(null, 0, 0.0));
			}
		} catch (Exception e) {
			// Network or I/O failures from the call itself land here, since onRun catches every
			// Exception.
			EventBus.getDefault().post(new CelebrationEvent(null, 0, 0.0));
		}
	}
}
