/*
 * Offers camera and gallery choices in a bottom sheet and reports the pick to the host through
 * OnImageSourceSelectedListener. The host context is captured as the listener in onAttach and
 * released in onDetach. onCreate reads the gallery flag from the arguments, and onViewCreated
 * hides the gallery row when that flag is false. Each choice calls the listener and then dismisses
 * the sheet, while cancel only dismisses it.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenvinix.mobile.podibusiness.R;

public class ImageSourceBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_PARAM1 = "param1";

    /**
     * Callback contract the host context must implement; exactly one method is called for each
     * choice.
     */
    public interface OnImageSourceSelectedListener {
        void onCameraSelected();
        void onGallerySelected();
    }

    private OnImageSourceSelectedListener listener;
    private boolean showGallery = true; // Whether the gallery option is offered

    public ImageSourceBottomSheet() {
    }

    public static ImageSourceBottomSheet newInstance(boolean showCamera, boolean showGallery) {
        ImageSourceBottomSheet fragment = new ImageSourceBottomSheet();
        Bundle args = new Bundle();
        args.putBoolean("param1",showGallery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a context that is not a listener throws at once, so the sheet can only be
        // used from hosts that implement the interface.
        if (context instanceof OnImageSourceSelectedListener) {
            listener = (OnImageSourceSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key reads as false, which hides the gallery; with no arguments at all, the
            // default of true is kept.
            showGallery = getArguments().getBoolean(ARG_PARAM1);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_show_image_capture_method, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the sheet holds no reference to the detached host; the click handlers check
        // for null for this reason.
        listener = null;

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide gallery option if needed
        if (!showGallery) {
            view.findViewById(R.id.galleryTv).setVisibility(View.GONE);
        }

        view.findViewById(R.id.cameraTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before dismiss() is called.
                if (listener != null) listener.onCameraSelected();
                dismiss();
            }
        });

        view.findViewById(R.id.galleryTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onGallerySelected();
                dismiss();
            }
        });


        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without calling either listener method, so the host gets no callback
                // on cancel.
                dismiss();
            }
        });

    }
}
