/*
 * Shows a list of rejection reasons in a full-width dialog and reports the picked one to the host
 * activity. The reasons arrive as a Serializable list in the arguments, are read in onCreate and
 * are handed to RejectReasonAdapter in onViewCreated. The adapter's selection callback goes
 * through onReasonChosen to RejectReasonListener, which the host must implement. The fragment also
 * registers with the default EventBus from onStart until onDestroy.
 */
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

public class RejectReasonsFragment extends BaseDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = RejectReasonsFragment.class.getSimpleName();

    /**
     * The reasons travel in the arguments Bundle so they survive recreation, and an ArrayList is
     * Serializable, so putSerializable accepts it.
     */
    public static RejectReasonsFragment newInstance(String param1, ArrayList<ApiResponse> reasons) {
        RejectReasonsFragment fragment = new RejectReasonsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putSerializable(ARG_PARAM2, reasons);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<ApiResponse> reasons;
    private RecyclerView reasonsRv;
    private RejectReasonAdapter reasonsAdapter;

    /**
     * Forwards the chosen reason id and closes the dialog only when a host listener is attached,
     * and with none it reports nothing.
     */
    public void onReasonChosen(int selectedChoice) {
        if(reasonListener!= null){
            reasonListener.onRejectReasonSelected(selectedChoice);
            dismiss();
        }
    }

    public RejectReasonsFragment() {
        // Required empty public constructor
    }


    private RejectReasonListener reasonListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host cannot receive the selection, so a host that does
        // not implement the listener fails immediately rather than on a click.
        if(context instanceof RejectReasonListener){
            reasonListener = (RejectReasonListener)context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            // Read here, before any view exists, so onViewCreated can pass the list to the
            // adapter, and it stays null when there are no arguments.
            reasons = (ArrayList<ApiResponse>) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loan_reject_reaosns_dialog, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onStart, so the default EventBus stops holding the
        // fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onReasonChosen stops reporting once the host is gone.
        reasonListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Any failure from register is swallowed so the dialog still starts. onStart can run more
        // than once while the fragment lives, and EventBus rejects a second registration of the
        // same object.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t){

        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fix transparency //
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        // Stretches the dialog to the screen width while its height follows the list content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        PayMasterApplication.getInstance().getJobQueue();


        final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(
                PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        reasonsRv = (RecyclerView) view.findViewById(R.id.rejecReasonsRV);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        reasonsRv.setLayoutManager(mLayoutManager);

        reasonsAdapter = new RejectReasonAdapter(getContext());
        reasonsAdapter.setListener(new RejectReasonAdapter.OnReasonSelectedListener() {
            @Override
            public void onReasonSelected(ApiResponse reasons) {
                // Reports the reason's id from getId(). It then dismisses again so the dialog
                // closes even when no listener is attached and onReasonChosen skipped its own
                // dismiss.
                onReasonChosen(reasons.getId());
                dismiss();
            }
        });

        reasonsRv.setAdapter(reasonsAdapter);
        // Binds the list read in onCreate, and the notifyDataSetChanged call below redraws the
        // rows from it.
        reasonsAdapter.setReasons(reasons);

        reasonsAdapter.notifyDataSetChanged();
    }


    /**
     * Receives the id of the picked reason, as passed from onReasonChosen.
     */
    public interface RejectReasonListener {
        void onRejectReasonSelected(int position);
    }
}
