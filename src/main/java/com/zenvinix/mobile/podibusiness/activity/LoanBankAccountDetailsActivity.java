/*
 * Collects the bank account for a loan payout: an account name, an account number, a bank and a
 * branch. The name and number are edited in InsuranceUpdateTextActivity, launched for a result
 * with request codes 4 and 5, and onActivityResult writes the returned text back. The bank list is
 * requested as a background BanksFetcher job, and its SubItemList reply arrives through EventBus
 * only while the activity is registered between onStart and onStop. The reply fills the bank
 * spinner, and each bank selection fills the branch spinner. Next validates the four values and
 * passes them on to LoanTermsAndConditionsActivity, while back returns them to the caller as the
 * result.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.BanksFetcher;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.SubItemList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.BankBranches;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoanBankAccountDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;

    private LinearLayout fullNameLayout;
    private RelativeLayout fullNameRow;

    private CustomFontButton nextButton;
    private CustomFontTextView accountNameText;
    private CustomFontTextView accountNumberText;

    private RelativeLayout accountNameRow;
    private Spinner bankSpinner;
    private Spinner branchSpinner;
    /**
     * Holds the banks in the same order as the bank spinner's entries, so a spinner position
     * indexes straight into this list. Each bank reply replaces it with a new list.
     */
    private ArrayList<BankBranches> banks = new ArrayList<>();

    /**
     * Enables Next only when both texts are non-empty and the branch spinner holds a non-empty
     * string. The bank is not checked separately, because branches only appear after a bank is
     * chosen. It is called at the end of onCreate, after every editor result and on every branch
     * selection.
     */
    private void updateNextButtonState(){
        // the branch spinner has no selection until the banks have been loaded
        if (accountNameText.length() > 0 && accountNumberText.length() > 0 && branchSpinner.getSelectedItem() != null
                && ((String) branchSpinner.getSelectedItem()).length() > 0
                && ((String) branchSpinner.getSelectedItem()).length() > 0){
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));

        } else{
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * With no network, it shows a snackbar anchored on the name layout and leaves both spinners
     * empty, and nothing here retries the fetch. Otherwise the progress indicator stays up until
     * onGetBanksWebJobCompletedEvent dismisses it.
     */
    private void fetchBanks() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new BanksFetcher());
        } else {
            showSnackbar(fullNameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Both branches push the transaction onto the back stack; the flag only decides whether it is
     * saved under the given name. Any exception during the transaction is printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int container, boolean isAddingToBackStack, String backStackStateName) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);
            if (isAddingToBackStack) {
                ft.addToBackStack(backStackStateName);
            } else {
                ft.addToBackStack(null);
            }

            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onBackClicked() {
        // The toolbar back action behaves the same as the hardware back key: it hands the current
        // values to the caller and finishes.
        returnResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 4 and 5 match the ones sent to InsuranceUpdateTextActivity for the name and the number.
        // A cancelled or unknown result leaves both texts as they were, but the button state is
        // still refreshed below.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            // The editor returns the edited text under the "VALUE" extra, the same key used to
            // send it the starting text.
            this.accountNameText.setText(data.getStringExtra("VALUE"));
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            this.accountNumberText.setText(data.getStringExtra("VALUE"));
        }

        updateNextButtonState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_bank_account_details);

        nextButton = findViewById(R.id.btnNext);
        accountNameText = findViewById(R.id.etName);

        accountNumberText = findViewById(R.id.etAccountNumber);


        bankSpinner = findViewById(R.id.bankSpinner);
            bankSpinner = findViewById(R.id.bankSpinner);
        branchSpinner = findViewById(R.id.branchesSpinner);
        fullNameLayout = findViewById(R.id.llFullName);
        fullNameRow = findViewById(R.id.rlFullName);

        accountNameRow = findViewById(R.id.rlAccountName);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        //Drawer Menu of application
        drawerFragment = DrawerMenuFragment.newInstance(false, false);
        // The flag is false here, so the drawer fragment goes on the back stack under a null name.
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);

        // Only the account name can be prefilled from the caller's extras; the number, bank and
        // branch always start empty.
        if(getIntent().getExtras() != null){
            Bundle b = getIntent().getExtras();

            if(b.getString("LOAN_BANK_ACCOUNT_NAME") != null){
                accountNameText.setText(b.getString("LOAN_BANK_ACCOUNT_NAME"));
            }
        }

        // The name layout and the name row both open the editor with the current name. The code 4
        // is sent as an extra and also used as the request code that onActivityResult matches.
        fullNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoanBankAccountDetailsActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", LoanBankAccountDetailsActivity.this.accountNameText.getText().toString());
                intent.putExtra("REQUEST_CODE", 4);
                startActivityForResult(intent, 4);
            }
        });

        fullNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoanBankAccountDetailsActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", LoanBankAccountDetailsActivity.this.accountNameText.getText().toString());
                intent.putExtra("REQUEST_CODE", 4);
                startActivityForResult(intent, 4);
            }
        });

        // Tapping the number text or accountNameRow opens the editor with the current account
        // number under request code 5.
        accountNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoanBankAccountDetailsActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", LoanBankAccountDetailsActivity.this.accountNumberText.getText().toString());
                intent.putExtra("REQUEST_CODE", 5);
                startActivityForResult(intent, 5);
            }
        });

        accountNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoanBankAccountDetailsActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", LoanBankAccountDetailsActivity.this.accountNumberText.getText().toString());
                intent.putExtra("REQUEST_CODE", 5);
                startActivityForResult(intent, 5);
            }
        });

        hideKeyboardFor(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: name, then number, then bank, then branch, and only the
                // first failure is reported. The name check fires only for an empty name, since an
                // empty text cannot contain a space. For example, the number "1234" has length 4,
                // which is under 5, so it shows the bank-account-number warning.
                if(accountNameText.length() == 0 && !accountNameText.getText().toString().contains(" ")) {
                    showWarningDialog(LoanBankAccountDetailsActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.invalid_name), getResources().getString(R.string.ok), "", true, null);
                }else if(accountNumberText.length() < 5){
                    showWarningDialog(LoanBankAccountDetailsActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.invalid_bank_account_number), getResources().getString(R.string.ok), "", true, null);
                }else if(((String) bankSpinner.getSelectedItem()).length() < 3){
                    showWarningDialog(LoanBankAccountDetailsActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.invalid_bank_name), getResources().getString(R.string.ok), "", true, null);
                }else if(((String) branchSpinner.getSelectedItem()).length() < 3){
                    showWarningDialog(LoanBankAccountDetailsActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.invalid_bank_branch_name), getResources().getString(R.string.ok), "", true, null);
                }else {
                    // All of the caller's extras are copied first and the four keys are written
                    // after them. The new values therefore replace any same-named incoming extras,
                    // such as a prefilled LOAN_BANK_ACCOUNT_NAME.
                    Intent intent = new Intent(LoanBankAccountDetailsActivity.this, LoanTermsAndConditionsActivity.class);

                    if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());

                    intent.putExtra("LOAN_BANK_ACCOUNT_NAME", accountNameText.getText().toString());
                    intent.putExtra("LOAN_BANK_ACCOUNT_NUMBER", accountNumberText.getText().toString());
                    intent.putExtra("LOAN_BANK_NAME", (String) bankSpinner.getSelectedItem());
                    intent.putExtra("LOAN_BANK_BRANCH", (String) branchSpinner.getSelectedItem());


                    startActivity(intent);
                }
            }
        });



        // The fetch returns at once; the call after it disables Next, because the branch spinner
        // has no adapter yet.
        fetchBanks();
        updateNextButtonState();
    }

    @Subscribe
    public void onGetBanksWebJobCompletedEvent(final SubItemList subItemList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                banks = new ArrayList<>();
                // The spinners are filled only when the title equals SUCCESS, ignoring case, and
                // the list is non-empty. For any other reply the progress is dismissed and no
                // adapters are set.
                if (subItemList.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS) && subItemList.getSubItems().size() > 0) {
                    banks.addAll(subItemList.getSubItems());
                    List<String> bankNames = new ArrayList<>();
                    for (BankBranches bank: banks) {
                        bankNames.add(bank.getBankName());
                    }
                    // The names are added in the same order as banks, which keeps spinner
                    // positions and list indexes aligned.
                    ArrayAdapter<String> bankSpinnerAdapter = new ArrayAdapter<String>(LoanBankAccountDetailsActivity.this, R.layout.item_custom_spinner_layout, bankNames);

                    bankSpinnerAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
                    bankSpinner.setAdapter(bankSpinnerAdapter);
                    // Setting a new adapter makes a Spinner select its first entry and report that
                    // selection. This fills the branches for the first bank without any tap and,
                    // through the branch listener, refreshes the Next button.
                    bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            BankBranches branches = banks.get(position);
                            List<String> branchNames = new ArrayList<>();
                            // The branch names are trimmed before they are shown, so the branch
                            // value sent on carries no surrounding whitespace.
                            for (String str : branches.getBranches()) branchNames.add(str.trim());

                            ArrayAdapter<String> branchesSpinnerAdapter = new ArrayAdapter<String>(LoanBankAccountDetailsActivity.this, R.layout.item_custom_spinner_layout, branchNames);
                            branchesSpinnerAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
                            branchSpinner.setAdapter(branchesSpinnerAdapter);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // This is the only listener that refreshes the button after a branch change,
                    // including the automatic first-item selection after each branch adapter swap.
                    branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            updateNextButtonState();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // Any error thrown during registration is ignored, and the activity simply receives no
            // events.
            EventBus.getDefault().register(this);
        }catch(Throwable t){}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once unregistered, a bank reply that arrives while the activity is stopped is not
        // delivered to this activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        // The stored notifications are separated by "\n \n"; for example, "a\n \nb" counts as 2.
        // The length check keeps an empty string at 0, since splitting it would otherwise yield
        // one element.
        String notifications = prefs.getString("in_app_notifications", "");
        int notifCount = 0;
        if(notifications.length() > 0) notifCount=notifications.split("\n \n").length;

        if (drawerView != null) {
            // The notification entry at its fixed drawer position is removed and added again, so
            // the drawer shows the new count.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION, new DrawerNotificationItem(this, 8, this, notifCount));

        }
    }

    /**
     * The four values are returned with RESULT_OK whether or not they are complete. Before the
     * banks load, both spinner selections are null, so the bank and branch extras are null.
     */
    private void returnResult(){
        Intent data = new Intent();
        data.putExtra("LOAN_BANK_ACCOUNT_NAME", accountNameText.getText().toString());
        data.putExtra("LOAN_BANK_ACCOUNT_NUMBER", accountNumberText.getText().toString());
        data.putExtra("LOAN_BANK_NAME", (String) bankSpinner.getSelectedItem());
        data.putExtra("LOAN_BANK_BRANCH", (String) branchSpinner.getSelectedItem());

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }
}
