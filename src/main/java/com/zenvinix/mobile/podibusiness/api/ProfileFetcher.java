/*
 * Fetches the signed-in user's profile and caches it in the app's private SharedPreferences file.
 * The cached data covers contact details, role, security settings, subscription package, dashboard
 * categories and the product list. onRun sends an authenticated GET, parses the reply field by
 * field, and stages every write in one editor that is committed only after the whole parse
 * succeeds. The outcome is posted on the default EventBus as a JsonNamedRef carrying the raw data
 * object and a status string. As with the other fetchers, only the newest instance runs, and an
 * invalid token allows one refresh-and-retry.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.JsonNamedRef;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;
import com.zenvinix.mobile.podibusiness.model.MoneyAmount;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileFetcher extends BaseJob {
	private static final String TAG = ProfileFetcher.class.getSimpleName();
	/**
	 * Shared by every instance; each construction bumps it, so an older fetcher sees a mismatch in
	 * onRun and returns.
	 */
	private static final AtomicInteger requestCounter = new AtomicInteger(0);
	private final int requestId = requestCounter.incrementAndGet();
	/**
	 * Assigned in onRun before use; the editor below is created from it only on a success reply.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Incremented on every onRun call, including the recursive one after a token refresh, so
	 * retryCount < 2 allows a single retry.
	 */
	private int retryCount;

	@Override
	protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int    currentRetryCount, final int maxRetry) {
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
			// A superseded fetcher posts nothing at all.
			return;
		}
		retryCount++;
		try {
			okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
			clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
			clientBuilder.readTimeout(60, TimeUnit.SECONDS);
			clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
			okhttp3.OkHttpClient client = clientBuilder.build();

			final String url = PaymasterConstants.BASE_URL +
					PaymasterConstants.PROFILE_API;
			prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
			Log.d(TAG, "PROFILE_API url: " + url);

			okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
			// If no access token has been saved, the header goes out with an empty value.
			requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
			requestBuilder.get();
			requestBuilder.url(url);
			okhttp3.Request request = requestBuilder.build();

			String
					json =
					client.newCall(request)
							.execute().body().string();

			Log.d(TAG, "PROFILE_API Response: " + json);

			if (json != null) {
				// Any reply containing this marker text is reported as ERROR without being parsed.
				if (json.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
					EventBus.getDefault().post(new JsonNamedRef(null, PaymasterConstants.ERROR));
					return;
				}
			} else {
				EventBus.getDefault().post(new JsonNamedRef(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE));
				return;
			}

			try {
				JSONObject mResObj = new JSONObject(json);
				// A status that is present but not success gives ERROR. Invalid-token handling is
				// reached only when the reply has no status field.
				if (mResObj.has("status")) {
					String status = mResObj.getString("status");
					if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
						JSONObject data = mResObj.getJSONObject("data");
						// Puts below only stage changes; if any getX call throws before commit,
						// none of these values are saved.
						prefsEditor = prefs.edit();
						String phoneNumber = ValidationUtils.sanitize(data.getString("phoneNumber"));
						String id = ValidationUtils.sanitize(data.getString("id"));

						prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
						// Stored under the literal key "USER_ID", not a PaymasterConstants key.
						prefsEditor.putString("USER_ID", id);

						// Stays empty when the reply has no email key, so an absent email
						// overwrites any cached one with "".
						String email = "";
						if (data.has("email")) {
							if (data.getString("email") != null)
								email = data.getString("email");
						}

						// Required: a missing key throws and aborts the whole profile save.
						Boolean
								emailVerifed =
								data.getBoolean("emailVerifed");

						Boolean userEnteredPassword =
								data.getBoolean("userEnteredPassword");

						int userSecurityOption = data.getInt("securityOption");

						String imageUrl = data.getString("imageUrl");
						String role = data.getString("role");
						// Written only when present and non-null; otherwise the previously cached
						// flag is left unchanged.
						if (data.has("subscriptionAmountPending") && !data.isNull("subscriptionAmountPending")) {
							boolean
									subscriptionAmountPending =
									data.getBoolean("subscriptionAmountPending");

							prefsEditor.putBoolean(PaymasterConstants.SUBSCRIPTION_AMOUNT_PENDING, subscriptionAmountPending);
						}

						// Always stored as "+94", whatever the reply contains.
						prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, "+94");
						prefsEditor.putString(PaymasterConstants.USER_IMAGE_URL, imageUrl);
						prefsEditor.putString(PaymasterConstants.USER_ROLE, role);
						prefsEditor.putString(PaymasterConstants.USER_EMAIL, email);
						prefsEditor.putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, emailVerifed);
						prefsEditor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
						prefsEditor.putInt(PaymasterConstants.USER_SECURITY_OPTION, userSecurityOption);

						String name = data.getString("name");

						if (name != null) {
							prefsEditor.putString(PaymasterConstants.USER_NAME, name);
						}

						JSONObject userPackage = data.getJSONObject("merchantPackage");

						int packageId = userPackage.getInt("id");
						String packageName = userPackage.getString("name");
						double subscriptionAmount = userPackage.getDouble("subscriptionAmount");

						// The user's own package gets a fixed 1 as its last argument, where
						// category packages below pass the server's recordStatus.
						MoneyAmount
								lendingPackage =
								new MoneyAmount(packageId, packageName, subscriptionAmount, 1);

						com.google.gson.Gson gson = new com.google.gson.Gson();
						// Stored as a Gson JSON string, so readers must deserialize it back into a
						// MoneyAmount.
						String serializedPackage = gson.toJson(lendingPackage);

						prefsEditor.putString(PaymasterConstants.USER_PACKAGE, serializedPackage);

						JSONArray dashboardCategoryList = data.getJSONArray("dashboardCategoryList");

						List<LoanDetails> categories = new ArrayList<>();
						//categories

						for (int i = 0; i < dashboardCategoryList.length(); i++) {
							JSONObject category = dashboardCategoryList.getJSONObject(i);
							int categoryId = category.getInt("id");
							String
									categoryNameEn =
									category.getString("nameEn");
							String
									categoryNameSi =
									category.getString("nameSi");
							String
									categoryNameTa =
									category.getString("nameTa");
							String
									categoryDescEn =
									category.getString("descriptionEn");
							String categoryDescSi = category.getString("descriptionSi");
							String categoryDescTa = category.getString("descriptionTa");

							boolean available = category.getBoolean("available");

							JSONObject AvailablePackage = category.getJSONObject("availableAtPackage");

							int avpackageId = AvailablePackage.getInt("id");
							String
									avpackageName =
									AvailablePackage.getString("name");
							double
									avsubscriptionAmount =
									AvailablePackage.getDouble("subscriptionAmount");
							int avrecordStatus = AvailablePackage.getInt("recordStatus");

							MoneyAmount
									availableAtPackage =
									new MoneyAmount(avpackageId, avpackageName, avsubscriptionAmount, avrecordStatus);

							ArrayList<DashboardItem> arrayList = new ArrayList<>();

							JSONArray dashboardItemList = category.getJSONArray("items");


							for (int j = 0; j < dashboardItemList.length(); j++) {
								// The cast throws if an item is not a JSON object, which the catch
								// below reports as a null-status event.
								JSONObject dashboardItem = (JSONObject) dashboardItemList.get(j);
								int dashboardItemId = dashboardItem.getInt("id");
								String dashboardItemName = dashboardItem.getString("name");
								String dashboardIconName = dashboardItem.getString("iconName");
								// Defaults to 0 when recordStatus is absent or JSON null.
								int dashboardItemRecordStatus = 0;
								if (dashboardItem.has("recordStatus")) {

									if (!dashboardItem.isNull("recordStatus")) {


										dashboardItemRecordStatus =
												dashboardItem.getInt("recordStatus");
									}
								}

								arrayList.add(new DashboardItem(dashboardItemId, dashboardItemName, dashboardIconName, dashboardItemRecordStatus));
							}

							LoanDetails loanDetails = new LoanDetails(categoryId, categoryNameEn, categoryNameSi, categoryNameTa, availableAtPackage, arrayList, available, categoryDescEn, categoryDescSi, categoryDescTa);

							// Categories with no items are dropped. For example, three categories
							// where one has an empty items array leave two in the saved list.
							if (arrayList.size() > 0)
								categories.add(loanDetails);
						}

						// With no non-empty category, the key is removed rather than stored as an
						// empty list, so readers see no cached categories.
						if (categories.size() > 0) {
							gson = new com.google.gson.Gson();
							String serializedLoans = gson.toJson(categories);
							prefsEditor.putString(PaymasterConstants.DASHBOARD_CATEGORIES, serializedLoans);
						} else {
							prefsEditor.remove(PaymasterConstants.DASHBOARD_CATEGORIES);
						}

						// The reload packages PrepaidReloadFragment lists.
						prefsEditor.putString("ALL_PRODUCTS", data.getJSONArray("products").toString());
						// Cleared after each successful profile load.
						prefsEditor.putBoolean(PaymasterConstants.IS_FIRST_TIME_LOGIN, false);

						// commit writes synchronously on this background thread, so the cache is
						// saved before the success event is posted.
						prefsEditor.commit();

						// The raw data object travels with the event, so subscribers can read
						// fields that were not cached.
						EventBus.getDefault().post(new JsonNamedRef(data, PaymasterConstants.SUCCESS));
					} else {
						EventBus.getDefault().post(new JsonNamedRef(null, PaymasterConstants.ERROR));

					}
				} else {
					if (mResObj.has("error") && mResObj.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
						// The first run has retryCount 1 and may refresh and re-enter onRun. The
						// re-entered run has 2, so a repeated invalid-token reply posts ERROR.
						if (retryCount < 2) {
							if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
								onRun();
							} else {
								EventBus.getDefault().post(new JsonNamedRef(null, PaymasterConstants.INVALID_TOKEN));
							}
						} else {
							EventBus.getDefault().post(new JsonNamedRef(null, PaymasterConstants.ERROR));

						}
					} else {
						EventBus.getDefault().post(new JsonNamedRef(null, PaymasterConstants.ERROR));

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A null status marks a reply that failed parsing, distinct from ERROR, which the
				// server reported.
				EventBus.getDefault().post(new JsonNamedRef(null, null));
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e);
			// Reached by network or I/O failures from the call, since all Exceptions are caught
			// here rather than rethrown to the job queue.
			EventBus.getDefault().post(new JsonNamedRef(null, null));
		}
	}
}
