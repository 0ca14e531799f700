package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.RejectReasonAdapter;
import com.zenvinix.mobile.podibusiness.model.ApiResponse;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog listing reject reasons. The id of the chosen reason is passed to the host's
 * RejectReasonListener.
 */
public class RejectReasonsFragment extends BaseDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = RejectReasonsFragment.class.getSimpleName();

    public static RejectReasonsFragment newInstance(String param1, ArrayList<ApiResponse> reasons) {
        RejectReasonsFragment fragment = new RejectReasonsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putSerializable(ARG_PARAM2, reasons);
        fragment.b2(args);
        return fragment;
    }

    private ArrayList<ApiResponse> reasons;
    private RecyclerView reasonsRv;
    private RejectReasonAdapter reasonsAdapter;

    /**
     * The value passed on is the reason's id, as supplied by the adapter callback, whatever the
     * listener's parameter is called.
     */
    public void onReasonChosen(int selectedChoice) {
        // With no listener attached nothing is reported and the dialog stays open here.
        if(reasonListener!= null){
            reasonListener.onRejectReasonSelected(selectedChoice);
            l2();
        }
    }

    public RejectReasonsFragment() {
        // Required empty public constructor
    }


    private RejectReasonListener reasonListener;

    @Override
    public void R0(Context context) {
        super.R0(context);
        // The host must implement RejectReasonListener, or attaching fails with a
        // RuntimeException.
        if(context instanceof RejectReasonListener){
            reasonListener = (RejectReasonListener)context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);
        if (V() != null) {
            V().getString(ARG_PARAM1);
            reasons = (ArrayList<ApiResponse>) V().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View Y0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loan_reject_reaosns_dialog, container, false);
        return view;
    }

    @Override
    public void Z0() {
        super.Z0();
        EventBus.c().t(this);
    }

    @Override
    public void c1() {
        super.c1();
        // Cleared so a late tap does not reach a detached host.
        reasonListener = null;
    }

    @Override
    public void p1() {
        super.p1();
    }
    @Override
    public void r1() {
        super.r1();
        try {
            EventBus.c().q(this);
        } catch (Throwable t){

        };
    }

    @Override
    public void t1(View view, Bundle savedInstanceState) {
        super.t1(view, savedInstanceState);

        // fix transparency //
        n2().getWindow().getDecorView().getBackground().setAlpha(0);
        // Full screen width, with a height that fits the content.
        n2().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        InputMethodManager imm = (InputMethodManager) N().getSystemService(Context.INPUT_METHOD_SERVICE);

        PayMasterApplication.getInstance().getJobQueue();


        final SharedPreferences prefs = N().getApplicationContext().getSharedPreferences(
                PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        reasonsRv = (RecyclerView) view.findViewById(R.id.rejecReasonsRV);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(Z());
        reasonsRv.setLayoutManager(mLayoutManager);

        reasonsAdapter = new RejectReasonAdapter(Z());
        reasonsAdapter.setListener(new RejectReasonAdapter.OnReasonSelectedListener() {
            @Override
            public void onReasonSelected(ApiResponse reasons) {
                onReasonChosen(reasons.getId());
                // Dismisses even when no listener was set, which onReasonChosen alone does not do.
                l2();
            }
        });

        reasonsRv.setAdapter(reasonsAdapter);
        // reasons is null when the fragment was created without arguments.
        reasonsAdapter.setReasons(reasons);

        reasonsAdapter.i();
    }


    public interface RejectReasonListener {
        void onRejectReasonSelected(int position);
    }
}
