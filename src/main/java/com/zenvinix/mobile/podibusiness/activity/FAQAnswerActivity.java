/*
 * Shows one FAQ question and its answers, passed in as a FaqContent DATA extra. onCreate sets up
 * the drawer and an empty answer adapter, then picks the question text that matches the stored
 * language and hands the answers to the adapter. Unlike the list screens, it registers no
 * broadcast receiver and no EventBus subscriber.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.FaqAnswerAdapter;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.model.FaqContent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class FAQAnswerActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    private static String TAG = FAQAnswerActivity.class.getSimpleName();
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView titleView;
    private RecyclerView answersRecyclerView;
    private CustomFontTextView questionView;
    private FaqAnswerAdapter answersAdapter;

    private void addFragment(Fragment fragment, int containerId, boolean addToBackstack, String fregnmentTag) {
        try {
            FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
            fragmentTransaction1.replace(containerId, fragment);
            if (addToBackstack)
                fragmentTransaction1.addToBackStack(fregnmentTag);
            else
                fragmentTransaction1.addToBackStack(null);
            fragmentTransaction1.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The drawer fragment and adapter are set up before the extra is read, so the screen still
     * works with an empty list when DATA is missing or unreadable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_answer);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        titleView = findViewById(R.id.title_tv);
        answersRecyclerView = findViewById(R.id.rvAnswers);
        questionView = findViewById(R.id.tvQuestion);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        addFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        int language = prefs.getInt("SELECTED_LANGUAGE", 15);
        answersRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        answersAdapter = new FaqAnswerAdapter(this, new ArrayList<>(), language);
        answersRecyclerView.setAdapter(answersAdapter);
        setupDrawer(drawerView, drawerLayout);

        // BaseActivity's close requests close the right-hand drawer, with or without animation as
        // asked.
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        // Language 16 selects getQuestionSi, 17 selects getQuestionTa, and any other value,
        // including the default 15, selects getQuestionEn.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("DATA") != null) {
            try {
                // A DATA extra of another type, or a null question, throws here and is caught: the
                // question text is cleared, and the answers stay empty because setAnswers is never
                // reached.
                FaqContent content = (FaqContent) getIntent().getExtras().getSerializable("DATA");
                int selectedLang = prefs.getInt("SELECTED_LANGUAGE", 15);
                if (selectedLang == 16)
                    questionView.setText(content.getQuestion().getQuestionSi());
                else if (selectedLang == 17)
                    questionView.setText(content.getQuestion().getQuestionTa());
                else
                    questionView.setText(content.getQuestion().getQuestionEn());

                answersAdapter.setAnswers(content.getAnswers());
                answersAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                questionView.setText("");
            }
        }
    }

    /**
     * onStart and onStop only call through, because this screen subscribes to nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {
        // The count is the number of blocks separated by newline, space, newline in the stored
        // notifications, and 0 when nothing is stored.
        int non = 0;
        String nonstopData = prefs.getString("in_app_notifications", "");
        if (nonstopData.length() > 0) {
            String[] data = nonstopData.split("\n \n");
            non = data.length;
        }
        if (drawerView != null) {

            // the notification item's position shifts when the loan items are hidden
            if (prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false)) {
                drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
                drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, non));
            } else {
                drawerView.removeView((PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 3));
                drawerView.addView((PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 3), new DrawerNotificationItem(this, 8, this, non));
            }

        }
    }
}
