/*
 * Base fragment that gives screens shared plumbing. In onCreate it fetches the application's job
 * manager and the app's private shared preferences, and in onViewCreated it builds a spinner
 * ProgressDialog. It also offers network checks, a maintenance redirect and three full-screen
 * message dialogs. The error, warning and countdown dialogs each inflate a custom layout into a
 * new Dialog stored in one shared field, so each call replaces the previous reference. The
 * countdown dialog drives a CountDownTimer that is cancelled on button clicks, on finish, on
 * dismiss and in onDestroyView.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.BaseActivity;
import com.zenvinix.mobile.podibusiness.activity.UnderMaintainaceActivity;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;

public class BaseFragment extends Fragment {

    public static final String TAG = BaseActivity.class.getSimpleName();


    /**
     * One dialog per fragment instance; each view creation of this fragment replaces it.
     */
    private ProgressDialog progressDialog;
    /**
     * Private app preferences opened in onCreate; the field is null until then, so subclasses must
     * not read it earlier.
     */
    protected SharedPreferences preferences;
    /**
     * One editor shared by subclasses; its edits are stored only once a caller commits or applies
     * them.
     */
    protected SharedPreferences.Editor preferencesEditor;

    /**
     * Job queue taken from the application singleton in onCreate.
     */
    public com.birbit.android.jobqueue.JobManager appComponent;
    /**
     * The most recent dialog built by a show*Dialog method; button listeners read this field when
     * clicked, so they act on whichever dialog is current at that moment.
     */
    private Dialog dialog;

    /**
     * Timer of the countdown dialog; it is null until showCountdownWarningDialog first runs and is
     * kept after cancel, so cancelCountDownTimer may be called repeatedly.
     */
    private CountDownTimer countDownTimer;

    private void cancelCountDownTimer(){
        // The null check covers fragments that never showed a countdown dialog; cancelling a timer
        // that has already finished or been cancelled has no effect.
        if(countDownTimer != null){
            countDownTimer.cancel();;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appComponent = PayMasterApplication.getInstance().getJobQueue();
        // getActivity() is dereferenced here, so this must run while the fragment is attached, as
        // onCreate normally does.
        preferences = this.getActivity().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes away, so no further tick writes into a button of a
        // destroyed view.
        cancelCountDownTimer();
        super.onDestroyView();
    }


    protected void initProgressDialog() {
        // Built with the host activity as context and the app's progress theme;
        // setCancelable(false) stops back presses from closing it, so callers must dismiss it
        // themselves.
        progressDialog = new ProgressDialog(this.getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false both when no network is active and when the active one is not yet
        // connected, for example while it is still connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    protected boolean isProgressDialogShowing() {
        // A fragment whose view was never created has no spinner and reports false instead of
        // failing.
        if (progressDialog != null) {
            return progressDialog.isShowing();
        } else {
            return false;
        }
    }

    protected void redirectToMaintenance() {
        Intent logoutIntent = new Intent(getActivity(), UnderMaintainaceActivity.class);
        startActivity(logoutIntent);
        // Finishing the host activity removes it from the back stack, so pressing back on the
        // maintenance screen does not return here.
        getActivity().finish();
    }

    protected void showErrorDialog(Context ctx, String title, String message,
                                   String secondaryAction, String primaryAction,
                                   final SecondaryActionListener listener,
                                   Boolean showContact, String contactUrl) {
        // A new full-screen Dialog is created on every call and replaces the field; the layout is
        // inflated with no parent because setContentView later makes the dialog its parent.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =
                inflater.inflate(R.layout.custom_error_layout, null, false);
        TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView titleTv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        TextView linkTv = (CustomFontTextView) view.findViewById(R.id.tv_url);
        msgTv.setText(message);
        RelativeLayout rlContact = (RelativeLayout) view.findViewById(R.id.rl_contact);
        // A null value, an empty one or the literal text null in any case hides the link; any
        // other value shows the link and makes it clickable.
        if (contactUrl == null || contactUrl.equalsIgnoreCase("") || contactUrl.equalsIgnoreCase("null")) {
            linkTv.setVisibility(View.GONE);
        } else {
            linkTv.setVisibility(View.VISIBLE);
            linkTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = contactUrl;
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        }
        // The contact row's visibility is set independently of the link, so the row can show while
        // the link is hidden.
        if (showContact) {
            rlContact.setVisibility(View.VISIBLE);
        } else {
            rlContact.setVisibility(View.GONE);
        }
        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.title_view);
        // The title row is hidden for null or empty titles, so no blank header takes up space.
        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        Button secondaryBtn = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button primaryBtn = (CustomFontButton) view.findViewById(R.id.option2Btn);

        // The secondary button is never hidden here; only the primary button's visibility depends
        // on its text.
        secondaryBtn.setText(secondaryAction);
        secondaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        });


        /**
         * Bind click event for primary button
         */
        primaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }
            }
        });

        /**
         * If Action Text of primaryButton is provided, show the primaryButton and set the text
         * **/
        if (primaryAction != null && primaryAction.length() > 0) {
            primaryBtn.setVisibility(View.VISIBLE);
            primaryBtn.setText(primaryAction);
        } else {
            primaryBtn.setVisibility(View.GONE);
        }
        // This changes the host activity window's soft-input mode rather than the dialog's, and
        // the setting stays after the dialog closes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(view);
        // The layout is set after setContentView so the window fills the screen in both
        // directions, matching the full-screen theme.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Not cancelable, so only the buttons close this dialog.
        dialog.setCancelable(false);
        if (!dialog.isShowing())
            dialog.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initProgressDialog();
    }

    protected void showWarningDialog(Context ctx, String title, String message,
                                     String primaryAction, String secondaryAction,
                                     boolean isCancelable,
                                     final SecondaryActionListener secondaryActionListener,
                                     boolean hasWhatsAppContact) {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =
                inflater.inflate(R.layout.custom_warning_layout, null, false);

        TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView titleTv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.title_view);

        /**
         * Bind click event to contact whatsapp number
         * */

        RelativeLayout contact = (RelativeLayout) view.findViewById(R.id.rlContact);
        // When the contact row is shown, the number is read from preferences at click time rather
        // than when the dialog is built, so a later change to the stored value is picked up.
        if(hasWhatsAppContact == true){
            contact.setVisibility(View.VISIBLE);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = preferences.getString("ADD_CARD_CONTACT_NUMBER","");
                    // The stored value is appended unencoded to the chat address and opened with a
                    // view intent, which the system routes to a matching app.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" +phone));
                    startActivity(browserIntent);
                }
            });

        }else{
            contact.setVisibility(View.GONE);
        }

        msgTv.setText(message);

        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        Button primaryBtn = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button secondaryBtn = (CustomFontButton) view.findViewById(R.id.option2Btn);

        // Here the primary button is always shown, and only the secondary one is hidden when its
        // text is null or empty, the reverse of showErrorDialog.
        primaryBtn.setText(primaryAction);
        primaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (secondaryActionListener != null) {
                    secondaryActionListener.onPrimary();
                }
            }
        });
        secondaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (secondaryActionListener != null) {
                    secondaryActionListener.onSecondary();
                }
            }
        });
        if (secondaryAction != null && secondaryAction.length() > 0) {
            secondaryBtn.setVisibility(View.VISIBLE);
            secondaryBtn.setText(secondaryAction);
        } else {
            secondaryBtn.setVisibility(View.GONE);
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // When cancelable, a back press closes the dialog without calling either listener method.
        if (isCancelable) {
            dialog.setCancelable(true);
        } else {
            dialog.setCancelable(false);
        }
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Builds the same warning layout but turns the primary button into a countdown: its label
     * shows the seconds left, and if no button is pressed first, the timer's finish acts as a
     * primary click.
     */
    protected void showCountdownWarningDialog(Context ctx, String title, String message,
                                              String primaryAction,
                                              boolean isCancelable, final int timeoutMillis,
                                              final SecondaryActionListener secondaryActionListener) {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =
                inflater.inflate(R.layout.custom_warning_layout, null, false);

        TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView titleTv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.title_view);

        msgTv.setText(message);

        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        // Declared final because the timer's tick callback rewrites this button's text.
        final CustomFontButton primaryBtn = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button secondaryBtn = (CustomFontButton) view.findViewById(R.id.option2Btn);

        primaryBtn.setText(primaryAction);
        primaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the timer first keeps onFinish from firing onPrimary a second time
                // after the user has already chosen.
                cancelCountDownTimer();
                dialog.dismiss();
                if (secondaryActionListener != null) {
                    secondaryActionListener.onPrimary();
                }
            }
        });
        secondaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDownTimer();
                dialog.dismiss();
                if (secondaryActionListener != null) {
                    secondaryActionListener.onSecondary();
                }
            }
        });

            // The secondary button is forced visible and enabled with the cancel label, whatever
            // the layout's defaults are.
            secondaryBtn.setVisibility(View.VISIBLE);
            secondaryBtn.setEnabled(true);
            secondaryBtn.setTextColor(getActivity().getResources().getColor(R.color.colorTextBlue100));
            secondaryBtn.setText(getString(R.string.cancel));

        // Ticks once per second until timeoutMillis has elapsed.
        countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Only the seconds part is shown, padded to two digits: 65000 ms left gives 65 s,
                // and 65 % 60 = 5 prints as 05, so timeouts of a minute or more show only the
                // remainder.
                final String secs = String.format("%02d",
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                );
                // Posts the label change through the host activity so it runs on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        primaryBtn.setText(getString(R.string.pay_without_promo) + " ( " + secs + " )");
                    }
                });
            }

            @Override
            public void onFinish() {
                // When time runs out the dialog closes and the primary action is taken, as if the
                // primary button had been pressed.
                cancelCountDownTimer();
                dialog.dismiss();
                if (secondaryActionListener != null) {
                    secondaryActionListener.onPrimary();
                }
            }
        };


        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        if (isCancelable) {
            dialog.setCancelable(true);
        } else {
            dialog.setCancelable(false);
        }
        // The timer starts only together with showing the dialog, so the countdown matches what
        // the user sees.
        if (!dialog.isShowing()){
            dialog.show();
            countDownTimer.start();
        }

        // Set after show(), this listener runs on every close, whether from a button click, the
        // timeout or a cancel, and stops the timer and hides the spinner.
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountDownTimer();
                dismissProgressDialog();
            }
        });


    }

    protected void showSnackbar(View view, String msg) {
        // The view is only used to find a parent to attach the snackbar to.
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                .show();
    }

    protected void showProgressDialog() {
        // Any exception from show() is printed and swallowed, so callers never see a failure;
        // before onViewCreated the call does nothing.
        try {
            if (progressDialog != null)
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void dismissProgressDialog() {
        // Without a spinner, as before view creation, this does nothing; dismissing a spinner that
        // is not showing is allowed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
