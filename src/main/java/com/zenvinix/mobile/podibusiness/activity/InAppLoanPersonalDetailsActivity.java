/*
 * Each picture button records its slot in selectedImageSlot and starts the ImagePicker with
 * request code 101. onActivityResult uses that slot to store the returned path in the matching
 * field. submit reads the three text fields and checks them and the three paths in a fixed order.
 * Only when all checks pass does it start InAppLoanTermsAndConditionsActivity, with every value
 * and the earlier step's amount and term as extras.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

/**
 * Second step of an in-app credit application: name, NIC, email and photos of the NIC front, NIC
 * back and a selfie. Next hands them, with the chosen amount and term, to the agreement screen.
 */
public class InAppLoanPersonalDetailsActivity extends BaseActivity {

    private EditText nameText, nicText, emailText;
    /**
     * Each stays null until a pick for its slot succeeds, and a later pick for the same slot
     * overwrites it.
     */
    private String frontImagePath, backImagePath, selfieImagePath;
    /**
     * Set on the tap and read when the result comes back, because all three picks share request
     * code 101 and the result alone does not say which button started it.
     */
    private int selectedImageSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_loan_personal_details);
        nameText = findViewById(R.id.etName);
        nicText = findViewById(R.id.etNIC);
        emailText = findViewById(R.id.etEmail);
        // These slot numbers must match the ones onActivityResult checks.
        pickImageOnClick(R.id.btnFrontImage, 1);
        pickImageOnClick(R.id.btnBackImage, 2);
        pickImageOnClick(R.id.btnSelfie, 3);
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    /**
     * Slot 1 is the NIC front, 2 the back and 3 the selfie, which is taken with the camera only.
     */
    private void pickImageOnClick(int viewId, final int slot) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedImageSlot = slot;
                if (slot == 3) {
                    // Both calls compress and cap the result at 1080 by 1080. The selfie call
                    // differs only by cameraOnly.
                    ImagePicker.Companion.with(InAppLoanPersonalDetailsActivity.this).compress(1024).maxResultSize(1080, 1080).cameraOnly().start(101);
                } else {
                    ImagePicker.Companion.with(InAppLoanPersonalDetailsActivity.this).compress(1024).maxResultSize(1080, 1080).start(101);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request code, leaves all three paths
        // unchanged.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // Only the path part of the returned Uri is kept, and it is later passed on as a
            // string.
            String path = data.getData().getPath();
            if (selectedImageSlot == 1) {
                frontImagePath = path;
            } else if (selectedImageSlot == 2) {
                backImagePath = path;
            } else if (selectedImageSlot == 3) {
                selfieImagePath = path;
            }
        }
    }

    private void submit() {
        String name = nameText.getText().toString().trim();
        String nic = nicText.getText().toString().trim();
        String email = emailText.getText().toString().trim();
        // Only the first failing check is reported, so fixing one field can reveal the next
        // message. A name needs just one non-space character after trimming.
        if (name.length() == 0) {
            showSnackbar(nameText, getString(R.string.invalid_name));
        } else if (!ValidationUtils.isValidNic(nic)) {
            showSnackbar(nicText, getString(R.string.invalid_nic));
        } else if (!ValidationUtils.isValidEmail(email)) {
            showSnackbar(emailText, getString(R.string.enter_valid_email));
        } else if (frontImagePath == null) {
            // The photo messages are anchored to the name field because they have no field of
            // their own.
            showSnackbar(nameText, getString(R.string.require_front_nic_image));
        } else if (backImagePath == null) {
            showSnackbar(nameText, getString(R.string.require_back_nic_image));
        } else if (selfieImagePath == null) {
            showSnackbar(nameText, getString(R.string.require_selfie_image));
        } else {
            Intent intent = new Intent(this, InAppLoanTermsAndConditionsActivity.class);
            // AMOUNT and TENURE come from the starting intent and fall back to 0 when absent. They
            // are renamed amount and term for the next screen.
            intent.putExtra("amount", getIntent().getDoubleExtra("AMOUNT", 0));
            intent.putExtra("term", getIntent().getIntExtra("TENURE", 0));
            intent.putExtra("etName", name);
            intent.putExtra("etNIC", nic);
            intent.putExtra("etEmail", email);
            intent.putExtra("selectedFrontNICImage", frontImagePath);
            intent.putExtra("selectedBackNICImage", backImagePath);
            intent.putExtra("selectedSelfieImage", selfieImagePath);
            startActivity(intent);
        }
    }
}
