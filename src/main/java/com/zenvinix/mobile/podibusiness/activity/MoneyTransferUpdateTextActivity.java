/*
 * Edits a single value, chosen by the caller through a REQUEST_CODE extra, and returns it to the
 * caller through setResult. onCreate reads the code and prefills inputs from the VALUE-style
 * extras. It then configures the title, hint, input type, filters, separators and keyboard
 * chaining for that code, and keeps requestCode and selectedType in fields for the later checks.
 * Each input's text watcher calls updateButtonState, which enables the update button only when
 * that code's completeness rule holds. The button and the last field's keyboard action lead to
 * submitForm, which either finishes with RESULT_OK or shows a warning dialog and leaves the screen
 * open.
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
import android.util.Log;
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
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import formatter.text.watcher.SeparatorTextWatcher;

/**
 * Implements DrawerMenuListener so the drawer menu fragment placed in onCreate can report menu,
 * back and notification events back to this screen.
 */
public class MoneyTransferUpdateTextActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment menuFragment;

    private EditText mainInput;
    private CustomFontButton updateButton;
    /**
     * Stays 0 when the launching intent has no extras; no setup branch handles 0, so the screen
     * then needs only a non-empty main input.
     */
    private int requestCode = 0;
    /**
     * Read from the TYPE extra only for request code 36; it stays -1 for every other code, and
     * updateButtonState and submitForm consult it only under code 36.
     */
    private int selectedType = -1;
    private CustomFontTextView titleView;

    /**
     * The address block is made visible only for code 3 and the last-name row only for codes 38
     * and 39; for the other codes they stay at their layout visibility but keep their text
     * watchers.
     */
    private LinearLayout addressLayout, lastNameLayout;
    private CustomFontEditText addressLineTwoInput, streetInput, cityInput, postalCodeInput;
    private CustomFontTextView addressLineTwoLabel, streetLabel, cityLabel, postalCodeLabel;
    private EditText lastNameInput;
    private CustomFontTextView lastNameLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer_update_name);

        lastNameLayout = findViewById(R.id.llLastName);
        lastNameInput = findViewById(R.id.etLastName);
        lastNameLabel = findViewById(R.id.tvLastName);

        addressLayout = findViewById(R.id.llAddress);
        addressLineTwoInput = findViewById(R.id.etAddressLineTwo);
        streetInput = findViewById(R.id.etAddressStreet);
        cityInput = findViewById(R.id.etAddressCity);
        postalCodeInput = findViewById(R.id.etPostalCode);
        postalCodeInput = findViewById(R.id.etPostalCode);

        addressLineTwoLabel = findViewById(R.id.tvAddressLineTwo);
        streetLabel = findViewById(R.id.tvStreet);
        cityLabel = findViewById(R.id.tvCity);
        postalCodeLabel = findViewById(R.id.tvPostalCode);
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mainInput = (EditText) findViewById(R.id.nameEt);
        updateButton = (CustomFontButton) findViewById(R.id.updateName);
        titleView = (CustomFontTextView) findViewById(R.id.tvTitle);

        // Without extras, every branch below is skipped and no keyboard-action listener is
        // attached to the main input.
        if (getIntent().getExtras() != null) {
            requestCode = getIntent().getExtras().getInt("REQUEST_CODE");
            // Code 3 edits a five-part address, and each part is prefilled only if its own VALUE1
            // to VALUE5 extra is present, so a caller may send any subset.
            if (requestCode == 3) {
                if (getIntent() != null && getIntent().hasExtra("VALUE1")) {
                    String value1 = getIntent().getExtras().getString("VALUE1");
                    mainInput.setText(value1);
                }
                if (getIntent() != null && getIntent().hasExtra("VALUE2")) {
                    String value2 = getIntent().getExtras().getString("VALUE2");
                    addressLineTwoInput.setText(value2);
                }
                if (getIntent() != null && getIntent().hasExtra("VALUE3")) {
                    String value3 = getIntent().getExtras().getString("VALUE3");
                    streetInput.setText(value3);
                }
                if (getIntent() != null && getIntent().hasExtra("VALUE4")) {
                    String value4 = getIntent().getExtras().getString("VALUE4");
                    cityInput.setText(value4);
                }
                if (getIntent() != null && getIntent().hasExtra("VALUE5")) {
                    String value5 = getIntent().getExtras().getString("VALUE5");
                    postalCodeInput.setText(value5);
                }
                // Keyboard action on address line one moves focus to line two only when line one
                // has text; the action is consumed either way, so an empty field just keeps focus.
                mainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Any action id with a bit inside IME_MASK_ACTION counts as an action; an
                        // id of 0, as reported for a plain hardware Enter, returns false and
                        // leaves the default handling in place.
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (mainInput.getText().length() > 0) {
                                addressLineTwoInput.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // Address line two is optional, which is why this step advances to the street
                // field without checking for text.
                addressLineTwoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            streetInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
                streetInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (streetInput.getText().length() > 0) {
                                cityInput.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                cityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (cityInput.getText().length() > 0) {
                                postalCodeInput.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // The postal code is the last field in the chain, so its keyboard action submits,
                // but only once it holds text.
                postalCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (postalCodeInput.getText().length() > 0) {
                                submitForm();
                            }
                            return true;
                        }
                        return false;
                    }
                });

            } else if (requestCode != 19) {
                // For every code other than 3 and 19 the VALUE extra must be present. Each
                // occurrence of the lkr string followed by a space is removed, so a value the
                // caller displayed with that prefix is edited without it.
                mainInput.setText(getIntent().getExtras().getString("VALUE").replace(getResources().getString(R.string.lkr) + " ", ""));
            } else {
                // For code 19 a stored value of "0", matched case-insensitively, is shown as an
                // empty field so the hint appears instead of a zero.
                if (!getIntent().getExtras().getString("VALUE").equalsIgnoreCase("0")) {
                    mainInput.setText(getIntent().getExtras().getString("VALUE"));
                } else {
                    mainInput.setText("");
                }
            }

            // For single-value codes the keyboard action submits at once. Codes 38 and 39 later
            // replace this listener, because a TextView keeps only the last OnEditorActionListener
            // set on it.
            if (requestCode != 3)
                mainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            submitForm();
                            return true;
                        }
                        return false;
                    }
                });
        }

        // Each branch sets the title, hint, input type and any filters for one code; setFilters
        // replaces the whole filter array, so each branch's filters are the only ones on that
        // field.
        if (requestCode == 1) {
            titleView.setText(getResources().getString(R.string.first_name));
            mainInput.setHint(getResources().getString(R.string.first_name));
            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // Rejects the whole inserted chunk, not single characters, when any of it falls
            // outside letters and spaces. Typing "A" passes, while pasting "Ann2" inserts nothing;
            // empty source text from a deletion is passed through.
            mainInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) {
                        return src;
                    }
                    if (src.toString().matches("[a-zA-Z ]+")) {
                        return src;
                    }
                    return "";
                }
            }});
        } else if (requestCode == 38 || requestCode == 39) {
            titleView.setText(getResources().getString(R.string.first_name));
            mainInput.setHint(getResources().getString(R.string.first_name));
            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // Overwrites the text set earlier with the raw VALUE, and fills the last name from
            // VALUE2, so the lkr stripping does not apply to these codes.
            mainInput.setText(getIntent().getExtras().getString("VALUE"));
            lastNameInput.setText(getIntent().getExtras().getString("VALUE2"));
            // Handles a hardware Enter press: on ACTION_DOWN it moves to the last name once the
            // first name has text and consumes the key, while ACTION_UP and other keys return
            // false.
            mainInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                            (i == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press
                        if (mainInput.getText().length() > 0) {
                            lastNameInput.requestFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });
            lastNameLayout.setVisibility(View.VISIBLE);
            lastNameLabel.setText(getResources().getString(R.string.last_name));
            lastNameInput.setHint(getResources().getString(R.string.last_name));
            lastNameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            mainInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) {
                        return src;
                    }
                    if (src.toString().matches("[a-zA-Z ]+")) {
                        return src;
                    }
                    return "";
                }
            }});
            lastNameInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) {
                        return src;
                    }
                    if (src.toString().matches("[a-zA-Z ]+")) {
                        return src;
                    }
                    return "";
                }
            }});
            // Replaces the submitting listener set earlier, so the keyboard action on the first
            // name advances to the last name instead of submitting.
            mainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                        if (mainInput.getText().length() > 0) {
                            lastNameInput.requestFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // The last name ends this two-field chain, so its keyboard action submits the form.
            lastNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                        submitForm();
                        return true;
                    }
                    return false;
                }
            });
        } else if (requestCode == 18) {
            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            titleView.setText(getResources().getString(R.string.occupation));
            mainInput.setHint(getResources().getString(R.string.occupation));
            mainInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) {
                        return src;
                    }
                    if (src.toString().matches("[a-zA-Z ]+")) {
                        return src;
                    }
                    return "";
                }
            }});
        } else if (requestCode == 2) {
            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            titleView.setText("NIC");
            mainInput.setHint("xxxxxxxxxV");
            mainInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) {
                        return src;
                    }
                    // Allows only digits and the letters v and x in either case while typing; the
                    // full format check happens in submitForm through ValidationUtils.isValidNic.
                    if (src.toString().matches("[0-9vVxX]+")) {
                        return src;
                    }
                    return "";
                }
            }});
        } else if (requestCode == 3) {
            // The asterisks mark the same fields that updateButtonState and submitForm require:
            // line one, street, city and postal code. Line two carries no asterisk and is never
            // checked.
            titleView.setText(getResources().getString(R.string.address_line_one) + "*");
            addressLineTwoLabel.setText(getResources().getString(R.string.address_line_two));
            streetLabel.setText(getResources().getString(R.string.address_street) + "*");
            cityLabel.setText(getResources().getString(R.string.address_city) + "*");
            postalCodeLabel.setText(getResources().getString(R.string.postal_code) + "*");
            mainInput.setHint(getResources().getString(R.string.address_line_one));

            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            addressLineTwoInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            streetInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            cityInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // The postal code uses a numeric input class, while the other address parts request
            // capital letters.
            postalCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            addressLayout.setVisibility(View.VISIBLE);
            // Mirrors, for a hardware Enter key, the keyboard-action chaining from line one to
            // line two that was set up when the extras were read.
            mainInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                            (i == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press
                        if (mainInput.getText().length() > 0) {
                            addressLineTwoInput.requestFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else if (requestCode == 4) {
            titleView.setText(getResources().getString(R.string.bank_account_name));
            mainInput.setHint(getResources().getString(R.string.bank_account_name));
            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            mainInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) {
                        return src;
                    }
                    if (src.toString().matches("[a-zA-Z ]+")) {
                        return src;
                    }
                    return "";
                }
            }});
        } else if (requestCode == 5) {
            titleView.setText(getResources().getString(R.string.loan_bank_account_number));
            mainInput.setHint("XXXXXXXXX");
            mainInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        } else if (requestCode == 6 || requestCode == 7) {
            // Codes 6 and 7 share one layout and differ only in which string fills the title and
            // the hint.
            titleView.setText(getResources().getString(requestCode == 6 ? R.string.loan_bank : R.string.bank_branch));
            mainInput.setHint(getResources().getString(requestCode == 6 ? R.string.loan_bank : R.string.bank_branch));
            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        } else if (requestCode == 19 || requestCode == 20) {
            // Code 20 takes letters and spaces under the same whole-chunk filter as the name
            // codes, while code 19 takes numbers and relies on the earlier "0" to empty
            // conversion.
            if (requestCode == 20) {
                mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                titleView.setText(getResources().getString(R.string.initials));
                mainInput.setHint(getResources().getString(R.string.initials));
                mainInput.setFilters(new InputFilter[]{new InputFilter() {
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {
                        if (src.equals("")) {
                            return src;
                        }
                        if (src.toString().matches("[a-zA-Z ]+")) {
                            return src;
                        }
                        return "";
                    }
                }});
            } else {
                mainInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                titleView.setText(getResources().getString(R.string.amount));
                mainInput.setHint(getResources().getString(R.string.amount));
            }
        } else if (requestCode == 21) {
            mainInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            titleView.setText(getResources().getString(R.string.registration_number));
            mainInput.setHint("WP-XX-0000");
        } else if (requestCode == 22) {
            mainInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Code 22 accepts at most four numeric characters and has no content filter besides
            // that length cap.
            mainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            titleView.setText(getResources().getString(R.string.yom));
            mainInput.setHint(getResources().getString(R.string.yom));
        } else if (requestCode == 32) {
            mainInput.setInputType(InputType.TYPE_CLASS_PHONE);
            titleView.setText(getResources().getString(R.string.card_number));
            mainInput.setHint("xxxx - xxxx - xxxx - xxxx");
            // A limit of 19 fits 16 digits plus three one-character separators inserted by
            // SeparatorTextWatcher at the positions 4, 8 and 12 passed to it.
            mainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
            mainInput.addTextChangedListener(new SeparatorTextWatcher(mainInput, "-", 4, 8, 12));
            // Hides the keyboard as soon as the field reaches 19 characters, which is the full
            // grouped length allowed by the filter above.
            mainInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mainInput.getText() != null && mainInput.getText().toString().length() == 19) {
                        hideKeyboard(MoneyTransferUpdateTextActivity.this, mainInput);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


        } else if (requestCode == 33) {

            mainInput.setInputType(InputType.TYPE_CLASS_PHONE);
            titleView.setText(getResources().getString(R.string.expiry_date));
            mainInput.setHint("MM/YY");
            // Five characters fit two digits, the "/" separator placed at position 2, and two more
            // digits, so the keyboard is hidden once the field is full.
            mainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
            mainInput.addTextChangedListener(new SeparatorTextWatcher(mainInput, "/", 2));
            mainInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mainInput.getText() != null && mainInput.getText().toString().length() == 5) {
                        hideKeyboard(MoneyTransferUpdateTextActivity.this, mainInput);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        } else if (requestCode == 34) {

            mainInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            titleView.setText(getResources().getString(R.string.cvv));
            mainInput.setHint(getResources().getString(R.string.cvv));
            // The field accepts up to four digits and hides the keyboard at four, while
            // updateButtonState already enables submission at three.
            mainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            mainInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mainInput.getText() != null && mainInput.getText().toString().length() == 4) {
                        hideKeyboard(MoneyTransferUpdateTextActivity.this, mainInput);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        } else if (requestCode == 36) {
            mainInput.setInputType(InputType.TYPE_CLASS_PHONE);
            titleView.setText(getResources().getString(R.string.money_transfer_account_number));
            // Bundle.getInt returns 0 when TYPE is missing; no case below matches 0, so the field
            // gets no hint or length cap, yet updateButtonState still requires exactly 10
            // characters after removing dashes.
            selectedType = getIntent().getExtras().getInt("TYPE");
            Log.d(TAG, "selectedType: "+selectedType);
            Log.d(TAG, "selectedType: "+getIntent().getExtras().getInt("TYPE"));

            switch (selectedType) {
                // Type 1 takes a grouped 16-digit number with the same separator, length and
                // keyboard-hiding setup as code 32.
                case 1:
                    mainInput.setHint("xxxx - xxxx - xxxx - xxxx");
                    mainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
                    mainInput.addTextChangedListener(new SeparatorTextWatcher(mainInput, "-", 4, 8, 12));
                    mainInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (mainInput.getText() != null && mainInput.getText().toString().length() == 19) {
                                hideKeyboard(MoneyTransferUpdateTextActivity.this, mainInput);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    break;
                case 2:
                    // Types 2 and 3 take a 10-character number without separators; submitForm then
                    // checks the network that ValidationUtils reports for it.
                    mainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    mainInput.setHint("07xxxxxxxx");
                    break;
                case 3:
                    mainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    mainInput.setHint("07xxxxxxxx");
                    break;
            }
        } else if (requestCode == 37) {
            mainInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            titleView.setText(getResources().getString(R.string.amount));
            mainInput.setHint(getResources().getString(R.string.amount));
        }

        // The button and each field's final keyboard action go through the same submitForm, so
        // validation is identical on both paths.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        // The prefills above ran before these watchers were added and so did not trigger them;
        // from here on each edit in any input recomputes the button state.
        mainInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Watchers are also attached to the hidden last-name and address fields; updateButtonState
        // reads those fields only for codes 38, 39 and 3.
        lastNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addressLineTwoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        streetInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        postalCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Places the drawer menu fragment into the container; replaceFragment swallows and prints
        // any exception, so a failed transaction leaves the screen without its menu.
        menuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(menuFragment, R.id.container_view, false, "drawer_menu_fragment");

        // Computes the initial button state from the prefilled text, since none of the setText
        // calls above reached a watcher.
        updateButtonState();

        //focus and show keyboard on edit text
        mainInput.requestFocus();
        // Focuses the main input and opens the keyboard, so the user can type at once whatever
        // code was chosen.
        showKeyboard(MoneyTransferUpdateTextActivity.this, mainInput);
    }

    /**
     * Only delegates to the superclass; there is no screen-specific start or stop work.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Refreshes the drawer's notification item with an unread count taken from the stored
     * in_app_notifications string.
     */
    @Override
    public void onNotificationReceived() {
        String inAppNotificationDatesString = prefs.getString("in_app_notifications", "");
        int unreadNoficationCount = 0;
        // An empty stored string means zero unread. Otherwise the count is the number of pieces
        // split on "\n \n", so "a\n \nb" gives 2.
        if (inAppNotificationDatesString.length() > 0) {
            unreadNoficationCount = (inAppNotificationDatesString.split("\n \n")).length;
        }

        // The drawer view may not be bound yet, so the refresh is skipped if it is null.
        if (null != drawerView) {
            // Removes and re-adds the item at the same position so the new count shows; the added
            // item receives this activity twice along with the count.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this, 8, this, unreadNoficationCount));
        }
    }

    /**
     * Sets whether the update button is active, using one rule per code, and is called from every
     * text watcher and once at the end of onCreate.
     */
    private void updateButtonState() {
        boolean status;
        // Rules: 38/39 need both names; 3 needs line one, street, city and postal code; 36 needs
        // 16 characters without dashes for type 1, else 10; 32 needs 16; 34 needs at least 3; 33
        // needs exactly 5; any other code needs any text. Example: "1234-5678-9012-3456" strips to
        // 16, so code 32 enables.
        status = ((requestCode == 38 || requestCode == 39) ? (mainInput.getText().length() > 0 && lastNameInput.getText().length() > 0) : requestCode == 3 ? (mainInput.getText().length() > 0 && streetInput.getText().length() > 0 && cityInput.getText().length() > 0 && postalCodeInput.getText().length() > 0) :
                requestCode == 36 ? (selectedType == 1 ? mainInput.getText().toString().replace("-", "").length() == 16 : mainInput.getText().toString().replace("-", "").length() == 10) :
                        (requestCode == 32 ? mainInput.getText().toString().replace("-", "").length() == 16 :
                                (requestCode == 34 ? mainInput.getText().toString().length() >= 3 : (requestCode == 33 ? mainInput.getText().toString().length() == 5 : mainInput.getText().length() > 0))));

        // The background drawable is swapped together with the enabled flag, so the active look
        // always matches whether a tap will submit.
        if (status) {
            updateButton.setEnabled(true);
            updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            updateButton.setEnabled(false);
            updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Both branches add the transaction to the back stack; addToBackStack only decides whether the
     * entry is named by the tag or left unnamed.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);
            else
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard first, then validates by code. Each failure shows a warning dialog and
     * returns, keeping the screen open; only a passing input sets RESULT_OK and finishes.
     */
    private void submitForm() {
        hideKeyboardFor(this);
        // An empty main input fails for every code, including code 3, whose address line one is
        // this same field.
        if (mainInput.getText().length() > 0) {
            if (requestCode == 2) {
                if (!ValidationUtils.isValidNic(mainInput.getText().toString())) {
                    showWarningDialog(this, "", getResources().getString(R.string.invalid_nic), getResources().getString(R.string.ok), "", true, null);
                    return;
                }
            } else if (requestCode == 32) {
                // Counts characters only after removing every dash, so "1234-5678-9012-3456"
                // passes, while 15 digits fail whatever grouping they have.
                if (!(mainInput.getText().toString().replaceAll("-", "").length() == 16)) {
                    showWarningDialog(this, "", getResources().getString(R.string.invalid_nic), getResources().getString(R.string.ok), "", true, null);
                    return;
                }
            } else if (requestCode == 36) {
                if (selectedType == 1) {
                    if (!(mainInput.getText().toString().replace("-", "").length() == 16)) {
                        showWarningDialog(MoneyTransferUpdateTextActivity.this, "", getResources().getString(R.string.invalid_account_number), getResources().getString(R.string.ok), "", true, null);
                        return;
                    }
                } else {
                    // Types other than 1 are accepted only when ValidationUtils reports one of the
                    // two network names listed here, compared case-insensitively; any other result
                    // shows the invalid-account warning.
                    String mobileNetwork = ValidationUtils.getMobileNetwork(mainInput.getText().toString());
                    boolean isMobitel = mobileNetwork.equalsIgnoreCase("Dialog") || mobileNetwork.equalsIgnoreCase("Mobitel");
                    if (!(isMobitel)) {
                        showWarningDialog(MoneyTransferUpdateTextActivity.this, "", getResources().getString(R.string.invalid_account_number), getResources().getString(R.string.ok), "", true, null);
                        return;
                    }
                }
            } else if (requestCode == 3) {
                // The street, city and postal code are each required, and all three use the same
                // empty-field dialog, so the message does not name which field is missing.
                if (streetInput.getText().length() == 0) {
                    showWarningDialog(MoneyTransferUpdateTextActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.field_cannot_be_empty), getResources().getString(R.string.ok), "", true, null);
                    return;
                }
                if (cityInput.getText().length() == 0) {
                    showWarningDialog(MoneyTransferUpdateTextActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.field_cannot_be_empty), getResources().getString(R.string.ok), "", true, null);
                    return;
                }
                if (postalCodeInput.getText().length() == 0) {
                    showWarningDialog(MoneyTransferUpdateTextActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.field_cannot_be_empty), getResources().getString(R.string.ok), "", true, null);
                    return;
                }
                // Address results come back under VALUE1 to VALUE5, the same keys used for
                // prefilling, so the caller can read and resend them symmetrically; line two may
                // be an empty string.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("VALUE1", mainInput.getText().toString());
                returnIntent.putExtra("VALUE2", addressLineTwoInput.getText().toString());
                returnIntent.putExtra("VALUE3", streetInput.getText().toString());
                returnIntent.putExtra("VALUE4", cityInput.getText().toString());
                returnIntent.putExtra("VALUE5", postalCodeInput.getText().toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                // Returns here so the generic VALUE and VALUE2 result below is never sent for an
                // address.
                return;
            }
            // Every other code returns VALUE, the text as typed, including any "-" or "/"
            // separators, along with VALUE2 taken from the last-name field. For codes other than
            // 38 and 39, VALUE2 holds whatever that hidden field contains.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("VALUE", mainInput.getText().toString());
            returnIntent.putExtra("VALUE2", lastNameInput.getText().toString());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            showWarningDialog(MoneyTransferUpdateTextActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.field_cannot_be_empty), getResources().getString(R.string.ok), "", true, null);
        }
    }

    @Override
    public void onMenuClicked() {
        hideKeyboardFor(this);
        mainInput.clearFocus();
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFor(this);
        finish();
    }

    @Override
    public void onBackClicked() {
        hideKeyboardFor(this);
        finish();
    }
}
