/*
 * Hosts a web payment page for an amount passed in the launching intent. onCreate reads the AMOUNT
 * extra, sets up the WebView and queues an EzcashInvoiceRequest in the background. When EventBus
 * delivers the resulting SerializableNameOnlyHolder, the returned invoice name is URL-encoded and
 * posted to the gateway page, or an error dialog cancels the activity. A WebViewClient watches for
 * a fixed result URL and sets resultReached once that page finishes, so later navigations are
 * fetched and consumed here instead of being loaded. Like its sibling screens, the activity also
 * keeps a drawer menu and a local broadcast receiver that shows in-app push banners.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.data.SerializableNameOnlyHolder;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.TabbedHistoryFragment;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.api.EzcashInvoiceRequest;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import inapp.notification.banner.NotificationHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EZCashPayActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();

    private TextView emptyMessageView;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private WebView webView;
    /**
     * Set by onPageFinished once the result URL has loaded and read by shouldOverrideUrlLoading to
     * decide whether to take over a navigation. Nothing in this class resets it, so every
     * navigation after the first result load is handled in code.
     */
    private boolean resultReached = false;
    /**
     * Defaults to an empty string, so the invoice request is still queued when the launching
     * intent carries no AMOUNT extra.
     */
    private String amount="";


    /**
     * Turns local NOTIFICATED_RECIEVED broadcasts into a banner anchored on the WebView. A
     * ValueHolder payload shows its value, an Address payload shows its street, and any other or
     * missing payload is ignored. The PUSH_TYPE extra is read but never changes which banner is
     * shown.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notificationType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder responce;
                    responce = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(webView, EZCashPayActivity.this, NotificationHelper.DEFAULT_TYPE, responce.getValue(), NotificationHelper.DEFAULT_DURATION);
                    // The helper's view is recoloured between building the notification and
                    // showing it, so the banner appears in color_blue.
                    NotificationHelper.getInstance().getView().setBackgroundColor(EZCashPayActivity.this.getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address responce;
                    responce = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(webView, EZCashPayActivity.this, NotificationHelper.DEFAULT_TYPE, responce.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(EZCashPayActivity.this.getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                }else{
                    return;
                }

            }
        }
    };


    /**
     * Replaces whatever is in containerId with the fragment. A back-stack entry is added in both
     * branches; addToBackstack only decides whether it carries the tag. Any exception from the
     * transaction, such as committing after state has been saved, is printed and dropped, so the
     * drawer menu may not appear.
     */
    private void addFragment(Fragment fragment, int containerId, boolean addToBackstack, String fregnmentTag) {
        try {
            FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
            fragmentTransaction1.replace(containerId, fragment);
            if (addToBackstack)
                fragmentTransaction1.addToBackStack(fregnmentTag);
            else
                fragmentTransaction1.addToBackStack(null);
            fragmentTransaction1.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the toolbar back action and the system back button finish without calling setResult, so
     * the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // The drawer is attached at the right edge, so it has to be opened with Gravity.RIGHT.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Close requests from BaseActivity are ignored on this screen.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ez_cash_pay_activity);

        int selectedLang = prefs.getInt("SELECTED_LANGUAGE", 15);
        emptyMessageView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        webView = findViewById(R.id.webview);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        // The drawer menu is placed in container_view before setupDrawer wires up the drawer
        // views.
        addFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        // Registered here and unregistered only in onDestroy, so banners keep arriving for the
        // activity's whole life, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        if(getIntent().getExtras()!=null && getIntent().getExtras().getString("AMOUNT")!=null )
        {
            amount = getIntent().getExtras().getString("AMOUNT");
        }

        // JavaScript is enabled so page scripts run and can reach the HTMLOUT bridge added below;
        // DOM storage lets the page use localStorage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        // A minimum font size of 1 keeps the WebView from enlarging small text on the page.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)

            {
                // Only an exact match of the result URL, ignoring case, sets the flag; the same
                // URL with a query string or a trailing slash would not.
                if (url.equalsIgnoreCase("http://gateway.example:8080/api/ezcash/result"))
                {
                    resultReached = true;
                }

            }

            @Override
            @SuppressLint("NewApi")
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest url) {
                // Called on a WebView worker thread for every resource. For the result URL it
                // opens its own connection and parses the body as UTF-8 JSON, ignoring any
                // failure. Null is returned in every case, so the WebView still loads the resource
                // itself.
                if (url.getUrl().toString().equalsIgnoreCase("http://gateway.example:8080/api/ezcash/result"))
                {
                    try {
                        URL obj = new URL(url.getUrl().toString());
                        URLConnection con = obj.openConnection();
                        con.connect();
                        InputStream is = con.getInputStream();
                        // the result page is fetched and parsed, the parsed value is not used further
                        org.json.simple.JSONObject result = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(new InputStreamReader(is, "UTF-8"));
                    } catch (Exception e) {

                    }

                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView  viewx, String  url)
            {
                    try {

                        // Until the result page has finished, returning false lets the WebView
                        // navigate normally. After that, each navigation is fetched and parsed as
                        // JSON here, and returning true cancels the WebView's own load, so the
                        // displayed page stays unchanged. Any failure, including a body that is
                        // not a JSON object, returns false and the WebView loads the URL after
                        // all.
                        if (resultReached) {
                            viewx.getContentDescription();
                            URL obj = new URL(url);
                            URLConnection con = obj.openConnection();
                            con.connect();
                            InputStream is = con.getInputStream();
                            org.json.simple.JSONObject result = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(new InputStreamReader(is, "UTF-8"));
                            return true;
                        }
                        return false;

                    }
                    catch (Exception e)
                    {
                        return false;
                    }
            }

        });

        // Exposes showToast to page scripts as HTMLOUT.showToast(text); only methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new JavascriptBridge(this), "HTMLOUT");

        // The progress indicator stays up until onPostEZCashWebJobCompletedEvent dismisses it.
        showProgress();
        requestManager.addJobInBackground(new EzcashInvoiceRequest(amount));
    }

    /**
     * Bridge object reachable from page scripts; it keeps the activity as the context for its
     * toasts.
     */
    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String text) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no banner is pushed into a view that is
        // being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }


    /**
     * With the default thread mode this handler runs on whichever thread posted the event, so all
     * UI work is moved to the main thread.
     */
    @Subscribe
    public void onPostEZCashWebJobCompletedEvent(final SerializableNameOnlyHolder holder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                try {
                    // A non-empty name that is neither PaymasterConstants.ERROR nor the
                    // validation-timeout code is taken as the invoice. For example, "INV 7" is
                    // encoded as INV+7 and posted to the gateway page with no body. A null name
                    // throws and reaches the catch below, which shows the same dialog.
                    if (holder.getName().length() > 0 && !holder.getName().equals(PaymasterConstants.ERROR) && !holder.getName().equals("mcash_account_validation_timeout")) {

                        String query = "https://ipg.dialog.lk/ezCashIPGExtranet/servlet_sentinal?merchantInvoice=" + URLEncoder.encode(holder.getName(), "UTF-8");
                        webView.postUrl(query, null);

                    }
                    else
                        showErrorDialog(EZCashPayActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            getString(R.string.ok),
                            null,new SecondaryActionListener(){
                        // Both dialog buttons cancel: the caller gets RESULT_CANCELED and the
                        // activity closes.
                        @Override
                        public void onPrimary() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }

                        @Override
                        public void onSecondary() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    },false);

                } catch (Exception e) {
                    // Covers a null name and encoding failures with the same cancelling dialog.
                    showErrorDialog(EZCashPayActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            getString(R.string.ok),
                            null,new SecondaryActionListener(){
                                @Override
                                public void onPrimary() {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }

                                @Override
                                public void onSecondary() {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            },false);

                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        try{
            // EventBus throws when an object is registered twice, and that error is ignored here.
            EventBus.getDefault().register(this);
        }catch (Throwable e){

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered on stop, so job results posted while the activity is in the background are
        // not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Counts stored in-app notifications as the blocks separated by newline, space, newline: for
     * example "a\n \nb" gives 2, and an empty preference gives 0. The drawer's notification row is
     * then rebuilt at its fixed position with that count.
     */
    @Override
    public void onNotificationReceived() {
        int non = 0;
        String nonstopData = prefs.getString("in_app_notifications", "");
        if (nonstopData.length() > 0) {
            String[] data = nonstopData.split("\n \n");
            non = data.length;
        }
        if (drawerView != null) {

            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, non));
        }
    }
}
