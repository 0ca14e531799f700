/*
 * Shows a dialog fragment telling the user how many invited friends joined, with an optional
 * second step showing the points they earned. The caller builds it through newInstance, which puts
 * the friend count, a has-points flag and the points amount into the arguments. onViewCreated
 * reads these back, fills the views and wires the buttons. The host context must implement the
 * listener interface: onAttach stores it, onDestroyView clears it, and the button handlers report
 * "ok" or "invite more" through it. Opening the dialog and tapping "invite more" are logged to
 * Firebase Analytics.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.text.DecimalFormat;

public class FriendsJoinedDialog extends DialogFragment {

    private static final String TAG = FriendsJoinedDialog.class.getSimpleName();

    private FirebaseAnalytics analytics;
    /**
     * These are the callbacks the host receives. onAttach throws unless the attaching context
     * implements this interface.
     */
    public interface FriendsJoinedListener {
        void onFriendsJoinedOk();
        void onFriendsJoinedInviteMore();
    }

    /**
     * This is set in onAttach and nulled in onDestroyView, so the click handlers check it for null
     * before calling it.
     */
    public FriendsJoinedListener listener;




    /**
     * The values go into the arguments bundle rather than fields, so the fragment keeps them when
     * the system recreates it.
     */
    public static FriendsJoinedDialog newInstance(int friendsJoined, boolean has_points, double points_earned) {
        FriendsJoinedDialog fragment = new FriendsJoinedDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(PaymasterConstants.FRIENDS_JOINED, friendsJoined);
        bundle.putBoolean(PaymasterConstants.HAS_EARNED_POINTS, has_points);
        bundle.putDouble(PaymasterConstants.POINTS_EARNED, points_earned);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This applies the animation style to the existing dialog window's attributes, after the
        // activity has been created.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // It fails fast with a RuntimeException when the host cannot receive the callbacks.
        if (context instanceof FriendsJoinedListener)
            this.listener = (FriendsJoinedListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnEnterPasswordFragmentInteractionListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friends_joined_dialog, container, false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Initialize Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(requireContext());

        // This makes the window's decor background fully transparent, so only the inflated layout
        // is visible.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);

        // Log Analytics Event
        Bundle analyticsEventParams = new Bundle();
        analytics.logEvent("friends_joined_viewed", analyticsEventParams);

        Window window = getDialog().getWindow();
        // This stretches the dialog window to fill the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (getArguments() != null) {

            int friends_joined = getArguments().getInt(PaymasterConstants.FRIENDS_JOINED);
            double points_earned = getArguments().getDouble(PaymasterConstants.POINTS_EARNED);
            boolean has_points = getArguments().getBoolean(PaymasterConstants.HAS_EARNED_POINTS);

            Button invite_more, next, ok;
            AppCompatImageView image_view;
            LinearLayout points_earned_layout, friends_joined_layout;
            TextView friends_textview, points_textview;

            invite_more = v.findViewById(R.id.invite_more_btn);
            next = v.findViewById(R.id.next_btn);
            ok = v.findViewById(R.id.ok_btn);

            image_view = v.findViewById(R.id.image_view);

            points_earned_layout = v.findViewById(R.id.points_earned_main_ll);
            friends_joined_layout = v.findViewById(R.id.friends_joined_main_ll);

            friends_textview = v.findViewById(R.id.friends_tv);
            points_textview = v.findViewById(R.id.points_tv);


            // Only counts above one are pluralised, so 0 and 1 both read "FRIEND", for example "0
            // FRIEND".
            if (friends_joined > 1)
                friends_textview.setText(friends_joined + " FRIENDS");
            else
                friends_textview.setText(friends_joined + " FRIEND");

            // Every showing starts on the friends step, with the friends panel visible and the
            // points panel hidden.
            image_view.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.friends_joined_background));
            friends_joined_layout.setVisibility(View.VISIBLE);
            points_earned_layout.setVisibility(View.GONE);

            // With points, "next" replaces "invite more", so the user first moves on to the points
            // step. Without points, the points text is never set.
            if (has_points) {
                invite_more.setVisibility(View.GONE);
                next.setVisibility(View.VISIBLE);

                // The "#" pattern prints no decimals and DecimalFormat rounds half-even by
                // default, so 12.6 shows as "13 POINTS" and 12.5 as "12 POINTS".
                DecimalFormat formatValue = new DecimalFormat("#");
                points_textview.setText( formatValue.format(points_earned)  + " POINTS");
            } else {
                invite_more.setVisibility(View.VISIBLE);
                next.setVisibility(View.GONE);
            }

            invite_more.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Log Analytics Event
                    Bundle analyticsEventParams = new Bundle();
                    analytics.logEvent("invite_more_clicked", analyticsEventParams);

                    // The dialog is dismissed before the host is notified.
                    dismiss();
                    if (listener != null)
                        listener.onFriendsJoinedInviteMore();
                }
            });

            next.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // This switches to the points step: it swaps the background, shows the points
                    // panel and trades "next" for "invite more", so the second step offers invite
                    // and ok.
                    image_view.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.income_from_friends_background));
                    friends_joined_layout.setVisibility(View.GONE);
                    points_earned_layout.setVisibility(View.VISIBLE);
                    next.setVisibility(View.GONE);

                    invite_more.setVisibility(View.VISIBLE);
                }
            });

            ok.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Unlike "invite more", this notifies the host first and dismisses afterwards.
                    if (listener != null)
                        listener.onFriendsJoinedOk();
                    dismiss();
                }
            });

        } else {
            // Without arguments there is nothing to show, so the dialog closes at once.
            dismiss();
        }
    }


}
