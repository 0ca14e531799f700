/*
 * Fetches the terms text in the background and shows it as HTML in a web view. onCreate subscribes
 * to the event bus and calls loadTermsAndConditions, which queues a TermsAndConditionsTask when
 * online. The reply arrives as a NamedArrayEntry on the main thread, where progress is dismissed
 * and the text, an error dialog or a snackbar is shown. onStart and onStop tie the bus
 * subscription to visibility, and onStart registers again only if onStop had removed it.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.TermsAndConditionsTask;
import com.zenvinix.mobile.podibusiness.data.NamedArrayEntry;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsAndConditionsActivity extends BaseActivity {
    private WebView webView;
    private boolean showTerms;

    private RelativeLayout backgroundLayout;

    /**
     * load TermsAndConditions
     */
    private void loadTermsAndConditions() {
        // Offline, no job is queued and no progress is shown, so only the snackbar appears.
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new TermsAndConditionsTask());
            showProgress();
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_c);

        webView = (WebView) findViewById(R.id.tocWv);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_rl);

        if (getIntent() != null) {
            showTerms = getIntent().getBooleanExtra("show_terms", false);
        }

        // registered before the request, so a fast reply is not lost before onStart
        EventBus.getDefault().register(this);
        loadTermsAndConditions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveTermsAndConditionsWebJobCompletedEvent(NamedArrayEntry response) {
        dismissProgress();

        if (response != null) {
            if (response.getName() != null && response.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                /**
                 * Display the terms and conditions
                 */
                try {
                    // Only the first object of the returned array is read; an empty array makes
                    // this throw JSONException, which ends at the generic snackbar below.
                    JSONObject tocInfo = response.getArray().getJSONObject(0);
                    String toc = "";
                    // An absent key or a JSON null leaves toc empty, which hides the web view.
                    if (!tocInfo.isNull("termsAndConditionsEn")) {
                        toc = tocInfo.getString("termsAndConditionsEn");
                    }

                    if (toc != null && toc.length() > 0) {
                        // With null base and history URLs, the string is rendered as UTF-8 HTML
                        // without an origin.
                        webView.loadDataWithBaseURL(null, toc, "text/html; charset=utf-8", "UTF-8", null);
                    } else {
                        webView.setVisibility(View.GONE);
                    }

                    // Returning here keeps a parsed reply from also reaching the error snackbar at
                    // the end.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A non-success name, including a null one, shows a dialog whose OK button closes
                // this screen; the secondary action does nothing.
                showErrorDialog(TermsAndConditionsActivity.this, null, "Terms & Conditions are not available at this moment. Please contact us for more information.", getResources().getString(R.string.ok), null
                        , new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {
                                finish();
                            }

                            @Override
                            public void onSecondary() {

                            }

                        }, false);
                return;
            }
        }


        // Reached for a null response or for a JSONException on the success path.
        showSnackbar(backgroundLayout, getString(R.string.default_error_message));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already registered, and EventBus throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void showSnackbar(View view, String errorMessage) {
        Snackbar.make(view, errorMessage, Snackbar.LENGTH_LONG).show();
    }
}
