/*
 * Edits one text value picked by the caller, or a four-part address when the request code is 3,
 * and hands it back as the activity result. onCreate reads REQUEST_CODE from the launching intent,
 * fills the fields from the VALUE or VALUE1 to VALUE4 extras, and then sets the title, hint, input
 * type and character filters for that code. Text watchers call updateSubmitButton on every change,
 * so the button is enabled only while the required fields hold text. submitResult checks the rules
 * again and shows a warning dialog when one fails; otherwise it sets RESULT_OK with the matching
 * extras and finishes. The screen also hosts a drawer menu fragment and a side drawer, whose back,
 * menu and notification callbacks end up here.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontEditText;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

/**
 * Implements the drawer menu listener so the fragment placed in container_view can send its back
 * and menu taps to this activity.
 */
public class InsuranceUpdateTextActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    /**
     * Holds the drawer rows; onNotificationReceived replaces the notification row in it at a fixed
     * position.
     */
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;

    private CustomFontTextView titleText;

    private EditText inputField;
    private CustomFontButton submitButton;

    /**
     * Picks which value is being edited and drives every branch in onCreate, updateSubmitButton,
     * submitResult and the city watcher. It stays 0 when the intent has no extras, and getInt also
     * returns 0 when the key is absent; then no setup branch matches and the layout's own title
     * and hint remain.
     */
    private int requestCode = 0;

    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Shown only for request code 3; only that mode reads or checks the three extra address
     * fields, although their watchers are attached in every mode.
     */
    private LinearLayout addressLayout;
    private CustomFontEditText addressLineTwoField, addressStreetField, addressCityField;
    private CustomFontTextView addressLineTwoLabel, addressStreetLabel, addressCityLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_update_name);

        addressLayout = (LinearLayout) findViewById(R.id.llAddress);
        addressLineTwoField = (CustomFontEditText) findViewById(R.id.etAddressLineTwo);
        addressStreetField = (CustomFontEditText) findViewById(R.id.etAddressStreet);
        addressCityField = (CustomFontEditText) findViewById(R.id.etAddressCity);
        addressLineTwoLabel = (CustomFontTextView) findViewById(R.id.tvAddressLineTwo);
        addressStreetLabel = (CustomFontTextView) findViewById(R.id.tvStreet);
        addressCityLabel = (CustomFontTextView) findViewById(R.id.tvCity);

        placeHolderView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        inputField = (EditText) findViewById(R.id.nameEt);
        submitButton = (CustomFontButton) findViewById(R.id.updateName);

        titleText = (CustomFontTextView) findViewById(R.id.tvTitle);

        showKeyboard(this, inputField);
        inputField.requestFocus();

        // The extras decide both the prefilled text and which editor-action handlers are
        // installed; without extras, no editor-action listener is set on any field.
        if (getIntent().getExtras() != null) {
            requestCode = getIntent().getExtras().getInt("REQUEST_CODE");

            // Address mode fills each of the four fields from VALUE1 to VALUE4 only when that key
            // is present, so a missing key leaves its field untouched.
            if (requestCode == 3) {
                if (getIntent() != null && getIntent().hasExtra("VALUE1")) {
                    String InitVal = getIntent().getExtras().getString("VALUE1");
                    inputField.setText(InitVal);
                }

                if (getIntent() != null && getIntent().hasExtra("VALUE2")) {
                    String InitVal = getIntent().getExtras().getString("VALUE2");
                    addressLineTwoField.setText(InitVal);
                }

                if (getIntent() != null && getIntent().hasExtra("VALUE3")) {
                    String InitVal = getIntent().getExtras().getString("VALUE3");
                    addressStreetField.setText(InitVal);
                }

                if (getIntent() != null && getIntent().hasExtra("VALUE4")) {
                    String InitVal = getIntent().getExtras().getString("VALUE4");
                    addressCityField.setText(InitVal);
                }

                // These handlers form a chain from line one to line two, street and city. Line one
                // and street move on only when they hold text, line two moves on even when empty
                // because it is optional, and city submits only when it holds text. Returning true
                // consumes the action, so the keyboard's default action does not also run.
                inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Any IME action counts as finishing the field: IME_ACTION_NEXT (5) masked
                        // with IME_MASK_ACTION (0xff) gives 5, which is nonzero, while
                        // IME_ACTION_UNSPECIFIED (0) gives 0 and the handler returns false.
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            // the user is done typing

                            if (inputField.getText().length() > 0)
                                addressLineTwoField.requestFocus();

                            return true;
                        }
                        return false;
                    }
                });

                // Line two is optional, so focus goes on to street even when this field is empty.
                addressLineTwoField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            // the user is done typing

                            addressStreetField.requestFocus();

                            return true;
                        }
                        return false;
                    }
                });

                addressStreetField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            // the user is done typing

                            if (addressStreetField.getText().length() > 0)
                                addressCityField.requestFocus();

                            return true;
                        }
                        return false;
                    }
                });

                // The last field submits directly; submitResult still checks line one, street and
                // city before returning anything.
                addressCityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            // the user is done typing

                            if (addressCityField.getText().length() > 0)
                                submitResult();

                            return true;
                        }
                        return false;
                    }
                });
            } else {
                // an amount of "0" is shown as an empty field
                if (getIntent().getExtras() != null && !(requestCode==19 && getIntent().getExtras().getString("VALUE").equalsIgnoreCase("0")))
                    inputField.setText(getIntent().getExtras().getString("VALUE"));
                else
                    inputField.setText("");

                // In single-field mode any IME action submits, even with an empty field;
                // submitResult then shows the empty-field warning instead of finishing.
                inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            // the user is done typing
                            submitResult();

                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // The branches below set only presentation and filters. The prefilled text was set
        // earlier, and filters act on later edits, so a prefilled value is not stripped by them.
        if (requestCode == 1) {

            titleText.setText(getResources().getString(R.string.full_name_default));

            inputField.setHint(getResources().getString(R.string.patient_hint));

            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            // Accepts an insertion only if every inserted character is a letter or a space, and
            // otherwise drops the whole insertion. Typing "J" passes, but pasting "J1" inserts
            // nothing rather than "J". An empty source, as produced by a deletion, passes through
            // so backspace still works.
            InputFilter textFilter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            };

            // setFilters replaces the field's whole filter array, so any length limit set in the
            // layout no longer applies in this mode.
            inputField.setFilters(new InputFilter[]{textFilter});
        }
        else if (requestCode == 18) {

            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            titleText.setText(getResources().getString(R.string.occupation));

            inputField.setHint(getResources().getString(R.string.occupation));

            // Same letters-and-spaces filter as request code 1.
            InputFilter textFilter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            };

            inputField.setFilters(new InputFilter[]{textFilter});
        }
        else if (requestCode == 22) {

            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Caps the field at four digits; this filter array also replaces any set in the
            // layout.
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

            titleText.setText(getResources().getString(R.string.yom));

            inputField.setHint(getResources().getString(R.string.yom));
        }
        else if (requestCode == 43) {

            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The ten-digit cap matches updateSubmitButton and submitResult, which both require
            // exactly 10 characters for this code.
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

            titleText.setText(getResources().getString(R.string.mobile_number));

            inputField.setHint("07xxxxxxxx");
        }
        else if (requestCode == 44) {

            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

            titleText.setText(getResources().getString(R.string.password));

            inputField.setHint(getResources().getString(R.string.password));
        }
        else if (requestCode == 21) {

            // No filter is installed here, so any characters typed are kept.
            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            titleText.setText(getResources().getString(R.string.registration_number));

            inputField.setHint("WP-XX-0000");
        }
        else if (requestCode == 20) {

            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            titleText.setText(getResources().getString(R.string.initials));

            inputField.setHint(getResources().getString(R.string.initials));

            // Same letters-and-spaces rule as above: a mixed insertion is dropped whole.
            InputFilter textFilter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            };

            inputField.setFilters(new InputFilter[]{textFilter});
        }
        else if (requestCode == 19) {

            // Numeric with no length cap; an incoming "0" for this code was already shown as an
            // empty field.
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);

            titleText.setText(getResources().getString(R.string.amount));

            inputField.setHint(getResources().getString(R.string.amount));
        }
        else if (requestCode == 2) {

            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            titleText.setText("NIC");

            inputField.setHint("xxxxxxxxxV");

            // Limits input to digits and v, V, x, X, dropping any insertion that contains another
            // character. The full format is checked later by ValidationUtils.isValidNic in
            // submitResult, so this filter only narrows the allowed characters.
            InputFilter textFilter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    } else if (source.toString().matches("[0-9vVxX]+")) {
                        return source;
                    }
                    return "";
                }
            };
            inputField.setFilters(new InputFilter[]{textFilter});
        }
        else if (requestCode == 3) {

            // The asterisks mark line one, street and city as required, which matches
            // updateSubmitButton; line two has no asterisk and is not checked there.
            titleText.setText(getResources().getString(R.string.address_line_one)+"*");
            addressLineTwoLabel.setText(getResources().getString(R.string.address_line_two));
            addressStreetLabel.setText(getResources().getString(R.string.address_street)+"*");
            addressCityLabel.setText(getResources().getString(R.string.address_city)+"*");

            inputField.setHint("123");
            addressLineTwoField.setHint(getResources().getString(R.string.address_line_2));
            addressStreetField.setHint(getResources().getString(R.string.address_line_street));
            addressCityField.setHint(getResources().getString(R.string.address_line_city));

            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            addressLineTwoField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            addressStreetField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            addressCityField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            // The extra address fields are made visible only in this mode.
            addressLayout.setVisibility(View.VISIBLE);

            // Handles a hardware Enter on line one the same way as the editor-action handler:
            // focus moves to line two only when line one has text. Enter key-down is consumed
            // either way.
            inputField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press
                        if (inputField.getText().length() > 0)
                            addressLineTwoField.requestFocus();

                        return true;
                    }
                    return false;
                }
            });
        }
        else if (requestCode == 4) {

            titleText.setText(getResources().getString(R.string.bank_account_name));

            inputField.setHint(getResources().getString(R.string.bank_account_name));

            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            // Same letters-and-spaces filter, applied to the account name.
            InputFilter textFilter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            };

            inputField.setFilters(new InputFilter[]{textFilter});
        }
        else if (requestCode == 5) {

            titleText.setText(getResources().getString(R.string.loan_bank_account_number));
            inputField.setHint("XXXXXXXXX");

            // Numeric with no length cap, and no check beyond non-empty in submitResult.
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (requestCode == 6) {

            titleText.setText(getResources().getString(R.string.loan_bank));

            inputField.setHint(getResources().getString(R.string.loan_bank));

            // Codes 6 and 7 only capitalise words; they have no filter, so any text is accepted.
            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        else if (requestCode == 7) {

            titleText.setText(getResources().getString(R.string.bank_branch));

            inputField.setHint(getResources().getString(R.string.bank_branch));

            inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }

        // The button goes through the same submitResult as the keyboard action, so both paths
        // apply the same checks.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitResult();
            }
        });

        // Each change to the main field re-evaluates whether the button is enabled.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Line two is not among the required fields, so re-evaluating here does not change the
        // result; the call just keeps every field wired the same way.
        addressLineTwoField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addressStreetField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addressCityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (requestCode == 44) {
                    if (inputField.getText().length() == 4) {
                        hideKeyboardFor(InsuranceUpdateTextActivity.this);
                    }
                }
                else if (requestCode == 43) {
                    if (inputField.getText().length() == 10) {
                        hideKeyboardFor(InsuranceUpdateTextActivity.this);
                    }
                }
                else {
                    // In every mode other than 43 and 44, edits to city re-evaluate the button
                    // like the other watchers.
                    updateSubmitButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The drawer menu fragment is placed into container_view before the drawer itself is set
        // up.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(placeHolderView, drawerLayout);

        // The prefilled text was set before the watchers were attached, so no watcher fired for
        // it. This call makes the button reflect that starting text instead of the layout's state.
        updateSubmitButton();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Enabled only when: code 3 has line one, street and city non-empty; code 43 has exactly 10
     * characters; any other code has a non-empty main field. For example, with code 43 seven
     * digits keep it disabled and the tenth enables it. The background drawable is swapped
     * together with the enabled flag so the button looks the same as its state.
     */
    private void updateSubmitButton() {
        boolean isEnabled = false;

        if (requestCode == 3) {
            if (inputField.getText().length() > 0 && addressStreetField.getText().length() > 0 && addressCityField.getText().length() > 0) isEnabled = true;
        }
        else {
            if (requestCode == 43) {
                isEnabled = inputField.getText().length() == 10;
            } else {
                if (inputField.getText().length() > 0) isEnabled = true;
            }
        }

        if (isEnabled){
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Every call adds a back stack entry: it is named with the tag when addToBackstack is true and
     * left unnamed otherwise, so the flag only controls the name. Exceptions from the transaction
     * are caught and printed, so the activity keeps running.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if(addToBackstack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }

            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationReceived() {
        // The stored string holds entries separated by "\n \n"; an empty string is counted as
        // zero, because splitting it would give one element. For example "a\n \nb" counts 2.
        String notifications = prefs.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notifications.length() > 0) {
            String[] notificationsArray = notifications.split("\n \n");
            notificationCount = notificationsArray.length;
        }

        if (placeHolderView != null) {
            // The old notification row is removed and a new one is added at the same position, so
            // the row shows the fresh count; all of this is skipped when the view is null.
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);

            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    private void submitResult() {
        // The keyboard is hidden first, so it is not left over a warning dialog or after finish.
        hideKeyboardFor(InsuranceUpdateTextActivity.this);

        // An empty main field fails first in every mode and falls through to the generic
        // empty-field warning at the else.
        if (inputField.getText().length() > 0) {

            if (requestCode == 2) {

                // The NIC format check is delegated here; the input filter only restricted which
                // characters could be typed.
                if (!ValidationUtils.isValidNic(inputField.getText().toString())) {
                    showWarningDialog(InsuranceUpdateTextActivity.this, "", getResources().getString(R.string.invalid_nic), getResources().getString(R.string.ok), "", true, null);
                    return;
                }
            } else if (requestCode == 43) {

                // The length is checked again because the keyboard action reaches submitResult
                // even while the button is disabled.
                if (inputField.getText().length() != 10) {
                    showWarningDialog(InsuranceUpdateTextActivity.this, "", getResources().getString(R.string.invalid_mobile_number), getResources().getString(R.string.ok), "", true, null);
                    return;
                }
            } else if (requestCode == 3) {

                // Street is checked first, then city; line two may be empty.
                if (addressStreetField.getText().length() == 0) {
                    showWarningDialog(InsuranceUpdateTextActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.field_cannot_be_empty), getResources().getString(R.string.ok), "", true, null);
                    return;
                } else if (addressCityField.getText().length() == 0) {
                    showWarningDialog(InsuranceUpdateTextActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.field_cannot_be_empty), getResources().getString(R.string.ok), "", true, null);
                    return;
                }

                // The address is returned under the same VALUE1 to VALUE4 keys it was filled from,
                // so the caller reads back what it sent. The return below keeps the single-value
                // path from also running.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("VALUE1", inputField.getText().toString());
                returnIntent.putExtra("VALUE2", addressLineTwoField.getText().toString());
                returnIntent.putExtra("VALUE3", addressStreetField.getText().toString());
                returnIntent.putExtra("VALUE4", addressCityField.getText().toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();

                return;
            }

            // Every other mode returns a single VALUE; codes with no extra check, such as 1, 19 or
            // 21, return any non-empty text.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("VALUE", inputField.getText().toString());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            showWarningDialog(InsuranceUpdateTextActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.field_cannot_be_empty), getResources().getString(R.string.ok), "", true, null);
        }
    }

    /**
     * Finishes without calling setResult, so the caller gets RESULT_CANCELED and no data.
     */
    @Override
    public void onBackClicked() {
        hideKeyboardFor(InsuranceUpdateTextActivity.this);

        finish();
    }

    @Override
    public void onMenuClicked() {
        hideKeyboardFor(InsuranceUpdateTextActivity.this);

        inputField.clearFocus();
        // The drawer opens from the right edge after the keyboard is hidden and the main field
        // loses focus.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * The system back key behaves like the drawer's back button: the keyboard is hidden and the
     * activity finishes with no result set.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFor(InsuranceUpdateTextActivity.this);

        finish();
    }
}
