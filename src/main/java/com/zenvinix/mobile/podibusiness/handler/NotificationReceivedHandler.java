/*
 * Handles OneSignal notifications received while the app is running, and acts only when
 * additionalData has a type of 10. With the app in the background, in_app_notification messages
 * are prepended to a history string in shared preferences. In the foreground, the category picks a
 * model object that broadcast() sends as a local intent, together with a push type and an action
 * code. The in-app categories also prepend their message to the same history. Receivers tell
 * messages apart only by the push type and "action" extras.
 */
package com.zenvinix.mobile.podibusiness.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Caption;
import com.zenvinix.mobile.podibusiness.model.Message2;
import com.zenvinix.mobile.podibusiness.model.PostalAddress;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
	private static final String TAG = "NotificationReceived";

	/**
	 * Reloaded from the application's preference file in every branch that stores history, so no
	 * branch relies on values left from an earlier call.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * pushData is cast to Serializable, so any payload that does not implement it throws
	 * ClassCastException. Null passes through. The intent is sent through androidx.localbroadcastmanager.content.LocalBroadcastManager.
	 */
	private void broadcast(Object pushData, int pushType, int action) {
		Intent intent = new Intent(PaymasterConstants.NOTIFICATED_RECIEVED);
		intent.putExtra(PaymasterConstants.PUSH_TYPE, pushType);
		intent.putExtra("action", action);
		intent.putExtra("push_intent_data", (Serializable) pushData);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public void notificationReceived(OSNotification notification) {
		OSNotificationPayload payload = notification.payload;
		JSONObject data = payload.additionalData;
		Log.d(TAG, "push messsage " + payload.body);
		Log.d(TAG, "push data " + data);

		if (data != null) {
			if (data.has("type")) {
				// optInt yields 0 for a missing or unparsable type, so such payloads are ignored
				// without throwing.
				if (data.optInt("type") == 10) {
					try {
						// When isAppInFocus is false, only in_app_notification messages are stored and
						// nothing is broadcast. When isAppInFocus is true, each category gets its own
						// broadcast.
						if (!notification.isAppInFocus) {
							// getString throws JSONException when "category" is absent, which ends
							// in the catch with nothing stored.
							if (data.getString("category").equalsIgnoreCase("in_app_notification")) {
								prefs = PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
								editor = prefs.edit();

								// Keeps history newest-first, with a newline, a space and a
								// newline between entries. For example, stored "B" plus message
								// "A" becomes "A\n \nB", and an empty store becomes just "A".
								String notificationRead = prefs.getString("in_app_notifications", "");
								if (notificationRead.length() > 0)
									notificationRead = data.optString("message") + "\n \n" + notificationRead;
								else
									notificationRead = data.optString("message");

								editor.putString("in_app_notifications", notificationRead);
								// commit writes synchronously, so the history is saved before this
								// callback returns.
								editor.commit();
							}
						} else {
							if (data.has("syncData")) {
								// The syncData broadcast uses push type 11 with action 7. It is
								// sent before the category is read, so it still goes out even if
								// the category lookup below throws.
								if (Boolean.valueOf(data.getBoolean("syncData"))) {
									ValueHolder holder = new ValueHolder();
									holder.setValue(data.optString("message"));
									broadcast(holder,
											11, 7);
								}
							}
							if (data.getString("category").equalsIgnoreCase("focus")) {
								String id = data.optString("id");
								String view = data.optString("view");
								// A focus category broadcasts a Caption built from id and view,
								// with push type 10 and action 1.
								broadcast(new Caption(id, view), 10, 1);
							} else if (data.getString("category").equalsIgnoreCase("advertisement")) {
								Message2 message2 = new Message2(data.optString("advertisement_id"));
								broadcast(message2, 10, 5);
							} else if (data.getString("category").equalsIgnoreCase("blacklisted")) {
								// A blacklisted category carries no payload. The null passes
								// through the Serializable cast in broadcast as a null extra.
								broadcast(null, 10, 3);
							} else if (data.getString("category").equalsIgnoreCase("campaign")) {
								// Campaign fields are packed into PostalAddress slots: region
								// holds campaign_id, line1 the material id, line2 the action, city
								// the button text and postcode the external URL. Receivers must
								// read them back from those same slots.
								PostalAddress material = new PostalAddress();
								material.setRegion(data.optString("campaign_id"));
								material.setLine1(data.optString("marketing_material_id"));
								material.setLine2(data.optString("marketing_material_action"));
								material.setCity(data.optString("marketing_material_btn_text"));
								material.setPostcode(data.optString("marketing_material_external_url"));
								broadcast(material, 10, 2);
							} else if (data.getString("category").equalsIgnoreCase(PaymasterConstants.CELEBRATION)) {
								// A celebration sends two broadcasts in order: first action 6 with
								// no payload, then action 7 carrying the message.
								broadcast(null, 10, 6);
								ValueHolder holder = new ValueHolder();
								holder.setValue(data.optString("message"));
								broadcast(holder, 10, 7);

							} else if (data.getString("category").equalsIgnoreCase("in_app_notification")) {
								// In the foreground, in_app_notification saves its message the
								// same way as the background path, then broadcasts it as action 7.
								ValueHolder holder = new ValueHolder();
								holder.setValue(data.optString("message"));
								prefs = PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
								editor = prefs.edit();

								String notificationRead = prefs.getString("in_app_notifications", "");
								if (notificationRead.length() > 0)
									notificationRead = data.optString("message") + "\n \n" + notificationRead;
								else
									notificationRead = data.optString("message");

								editor.putString("in_app_notifications", notificationRead);
								editor.commit();
								broadcast(holder, 10, 7);

							} else if (data.getString("category").equalsIgnoreCase("in_app_media_notification")) {
								// Media details are packed into Address: street holds the message,
								// city the mediaUrl and zipCode the url. Only the message text
								// goes into the stored history.
								Address address = new Address();
								address.setStreet(data.optString("message"));
								address.setCity(data.optString("mediaUrl"));
								address.setZipCode(data.optString("url"));
								prefs = PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
								editor = prefs.edit();

								String notificationRead = prefs.getString("in_app_notifications", "");
								if (notificationRead.length() > 0)
									notificationRead = data.optString("message") + "\n \n" + notificationRead;
								else
									notificationRead = data.optString("message");

								editor.putString("in_app_notifications", notificationRead);
								editor.commit();
								broadcast(address, 10, 8);

							} else if (data.getString("category").equalsIgnoreCase("in_app_notification_loan")) {
								// A loan message is stored like the other in-app types, and then
								// the same holder is broadcast twice: first as type 10 with action
								// 7, then as type 9 with action 9.
								ValueHolder holder = new ValueHolder();
								holder.setValue(data.optString("message"));
								prefs = PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
								editor = prefs.edit();

								String notificationRead = prefs.getString("in_app_notifications", "");
								if (notificationRead.length() > 0)
									notificationRead = data.optString("message") + "\n \n" + notificationRead;
								else
									notificationRead = data.optString("message");

								editor.putString("in_app_notifications", notificationRead);
								editor.commit();
								broadcast(holder, 10, 7);
								broadcast(holder, 9, 9);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
