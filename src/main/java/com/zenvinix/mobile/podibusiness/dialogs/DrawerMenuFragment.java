/*
 * Draws a header bar with a back button, a menu button and a notification bell, and forwards taps
 * to the host activity's DrawerMenuListener. The two newInstance flags, read in onCreate, hide the
 * menu and back button. The bell shows when the inherited preferences hold a non-empty
 * "in_app_notifications" string. It is set once in onViewCreated and updated by a
 * LocalBroadcastManager receiver that is live from onViewCreated to onDestroyView.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DrawerMenuFragment extends BaseFragment{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = DrawerMenuFragment.class.getSimpleName();

    /**
     * hideMenu also keeps the bell hidden when the view is set up.
     */
    private boolean hideMenu, hideBack;

    private DrawerMenuListener listener;

    private AppCompatImageView bellIcon;

    /**
     * param1 becomes hideMenu and param2 becomes hideBack; onCreate reads them under the same
     * keys.
     */
    public static DrawerMenuFragment newInstance(boolean param1, boolean param2) {
        DrawerMenuFragment fragment = new DrawerMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only an "action" extra of 7 does anything. Without the extra the type stays 0 and the intent
     * is ignored. For 7 the host is told first, then the bell follows the current preference
     * value.
     */
    private void handleNotification(Intent intent) {
        int type = 0;
        if (intent.hasExtra("action")) {
            type = intent.getIntExtra("action", 0);
        }
        switch (type) {
            case 7:

                if(listener!=null)
                {
                    listener.onNotificationReceived();
                }

                // The bell is visible for any non-empty stored string and hidden for an empty or
                // missing one.
                if (preferences.getString("in_app_notifications", "").length() > 0) {
                    bellIcon.setVisibility(View.VISIBLE);
                }else
                {
                    bellIcon.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Only intents whose PUSH_TYPE extra is 10 reach handleNotification; a missing extra reads as
     * 0 and is dropped.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (pushType == 10) {
                handleNotification(intent);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement DrawerMenuListener makes attach fail with a
        // RuntimeException.
        if (context instanceof DrawerMenuListener) {
            this.listener = (DrawerMenuListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement "
                    + "OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideMenu = getArguments().getBoolean(ARG_PARAM1);
            hideBack = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drawer_menu, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so the receiver stops before the view, and bellIcon with it,
        // goes away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The click handlers and handleNotification check for null, so events after detach reach
        // no host.
        this.listener = null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        LinearLayout backBtn = (LinearLayout) v.findViewById(R.id.backBtn);
        RelativeLayout drawerMenuView = (RelativeLayout) v.findViewById(R.id.drawer_menu_view);

        // Only hiding happens here; the views otherwise keep the visibility set in the layout.
        if (hideMenu) {
            drawerMenuView.setVisibility(View.GONE);
        }
        if (hideBack) {
            backBtn.setVisibility(View.GONE);
        }

        bellIcon = v.findViewById(R.id.bell_icon);
        // Registered here and unregistered in onDestroyView; keep the two paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DrawerMenuFragment.this.listener != null) {
                    DrawerMenuFragment.this.listener.onBackClicked();
                }
            }
        });

        drawerMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuClicked();
                }
            }
        });

        // The initial bell state uses the same preference key as handleNotification, but only when
        // the menu is not hidden.
        String notificationString = preferences.getString("in_app_notifications", "");
        if(!hideMenu)
        {
            if (notificationString.length() > 0) {
                bellIcon.setVisibility(View.VISIBLE);
            } else {
                bellIcon.setVisibility(View.GONE);
            }
        }
        else
        {
            bellIcon.setVisibility(View.GONE);
        }

    }

    public interface DrawerMenuListener {
        void onBackClicked();
        void onMenuClicked();
        void onNotificationReceived();
    }
}
