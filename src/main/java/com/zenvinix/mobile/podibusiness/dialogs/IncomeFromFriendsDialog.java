/*
 * Shows a full-screen transparent dialog with the points earned from invited friends, plus "invite
 * more" and "ok" buttons that report back to the host activity. withPointsEarned stores the amount
 * in the arguments. onAttach requires the host to implement InviteDialogListener and keeps it
 * until onDetach. onViewCreated logs a Firebase Analytics view event, formats the points and wires
 * both buttons, each of which calls the listener and then dismisses. onActivityCreated applies the
 * dialog animation style to the window.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.text.DecimalFormat;

public class IncomeFromFriendsDialog extends DialogFragment {
    private static final String TAG = IncomeFromFriendsDialog.class.getSimpleName();
    /**
     * This is the host activity, set in onAttach. It is null before attach and after detach, which
     * is why both click handlers check it.
     */
    public InviteDialogListener listener;
    /**
     * This is set in onViewCreated. The invite-more handler depends on it, since it can only be
     * tapped after that point.
     */
    private FirebaseAnalytics analytics;

    // Required empty public constructor
    public IncomeFromFriendsDialog() {
    }

    /**
     * Only a value above 0 leads to any content. Zero or less sends onViewCreated straight to dismiss.
     */
    public static IncomeFromFriendsDialog withPointsEarned(double pointsEarned) {
        IncomeFromFriendsDialog f = new IncomeFromFriendsDialog();
        Bundle args = new Bundle();
        args.putDouble(PaymasterConstants.POINTS_EARNED, pointsEarned);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        // The dialog exists by onActivityCreated, because onCreateDialog has already run. Its
        // window can therefore take the animation style here.
        window.getAttributes().windowAnimations = R.style.DialogAnimation;    //style id
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement InviteDialogListener fails at attach time with a
        // RuntimeException, before any view is created.
        if (context instanceof InviteDialogListener) {
            listener = (InviteDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_income_from_friends_dialog, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, so a click handled after onDetach skips the callback through the null checks
        // below.
        listener = null;
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        Window window = getDialog().getWindow();
        window.getDecorView().getBackground().setAlpha(0); // set transparent

        Bundle parameters = new Bundle();
        // The view event is logged before the points check. It is therefore recorded even when the
        // dialog dismisses itself straight after.
        analytics.logEvent("income_from_friends_viewed", parameters);

        // let the dialog fill the screen
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // getDouble returns 0.0 for a missing key. An absent amount therefore takes the dismiss
        // branch, just as zero or a negative value does.
        if ((getArguments() != null) && (getArguments().getDouble(PaymasterConstants.POINTS_EARNED) > 0)) {
            double pointsEarned = getArguments().getDouble(PaymasterConstants.POINTS_EARNED);

            Button inviteMore = (Button) view.findViewById(R.id.invite_more_btn);

            // The "#" pattern drops the fraction using half-even rounding, with no grouping. For
            // example, 12.5 gives "12 POINTS", 13.5 gives "14 POINTS" and 1234 gives "1234
            // POINTS".
            DecimalFormat format = new DecimalFormat("#");
            String points = format.format(pointsEarned);

            TextView pointsTv = (TextView) view.findViewById(R.id.points_tv);
            pointsTv.setText(points+" POINTS");

            inviteMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle parameters = new Bundle();
                    analytics.logEvent("invite_more_clicked", parameters);

                    // The listener runs before dismiss, so the host acts on the tap while the
                    // dialog is still attached.
                    if (listener != null) {
                        listener.onInviteMore();
                    }
                    IncomeFromFriendsDialog.this.dismiss();
                }
            });
            Button ok = (Button) view.findViewById(R.id.ok_btn);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOk();
                    }
                    IncomeFromFriendsDialog.this.dismiss();
                }
            });
        } else {
            IncomeFromFriendsDialog.this.dismiss();
        }
    }

    public interface InviteDialogListener {
        void onInviteMore();
        void onOk();
    }
}
