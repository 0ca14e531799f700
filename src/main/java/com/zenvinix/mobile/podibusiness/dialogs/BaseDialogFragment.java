/*
 * Base for the app's dialog fragments: it creates a non-cancelable spinner ProgressDialog each
 * time a view is created, and it offers helpers for snackbars and for dismissing that spinner.
 * Subclasses must call super.onViewCreated so the spinner exists, and until then
 * dismissProgressDialog does nothing.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenvinix.mobile.podibusiness.R;

public class BaseDialogFragment extends DialogFragment {



    /**
     * One dialog per fragment instance; each view creation of this fragment replaces it.
     */
    private ProgressDialog progressDialog;


    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle onSaveInstanceState) {
        return super.onCreateDialog(onSaveInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initProgressDialog();
    }

    protected void initProgressDialog() {
        // Uses the host activity as context, so the fragment must be attached;
        // setCancelable(false) keeps back presses from closing the spinner.
        progressDialog = new ProgressDialog(this.getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    protected void showSnackbar(View view, String msg) {
        // The view is only used to find a parent to attach the snackbar to.
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                .show();
    }



    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
