/*
 * Opens the FAQ after a merchant logs in, then walks from a category to a question's answer. It
 * also filters the categories with the search field and checks that an answer appears in Sinhala
 * once the stored language changes.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.FAQActivity;
import com.zenvinix.mobile.podibusiness.activity.FAQAnswerActivity;
import com.zenvinix.mobile.podibusiness.activity.FAQCategoryActivity;

import org.junit.Test;

/** The FAQ's categories, questions and answers, and its search. */
public class FaqTest extends AccountTestBase {

    /**
     * Waits until the categories have loaded, shown by the Account category, so each test starts
     * from a filled list.
     */
    private FAQActivity openFaq() {
        openDashboard(newMerchant());
        FAQActivity faq = openScreen(FAQActivity.class);
        waitFor("the categories", () -> shows(faq, "Account"));
        return faq;
    }

    @Test
    public void theMerchantReadsAnAnswer() {
        FAQActivity faq = openFaq();
        assertTrue(shows(faq, "Payments"));
        tapText(faq, "Account");
        FAQCategoryActivity category = follow(FAQCategoryActivity.class);
        assertTrue(shows(category, "How do I reset my account password?"));
        tapText(category, "How do I add a cashier?");
        FAQAnswerActivity answer = follow(FAQAnswerActivity.class);
        assertTrue(shows(answer, "How do I add a cashier?"));
        assertTrue(shows(answer, "Open Merchant user management and tap Add user."));
    }

    @Test
    public void theSearchKeepsTheMatchingCategories() {
        FAQActivity faq = openFaq();
        typeInto(faq, R.id.search, "convenience fee");
        // The list is filtered after the text is typed, so the check waits for Account to
        // disappear before asserting that Payments is kept.
        waitFor("the search", () -> !shows(faq, "Account"));
        assertTrue(shows(faq, "Payments"));
    }

    @Test
    public void anAnswerReadsInTheChosenLanguage() {
        FAQActivity faq = openFaq();
        // The value is written after the FAQ screen is open but before the category and answer
        // screens are, so only those later screens read 16. Their texts then carry the (SI)
        // suffix, and none carries (TA).
        prefs().edit().putInt("SELECTED_LANGUAGE", 16).commit();
        tapText(faq, "Account");
        FAQCategoryActivity category = follow(FAQCategoryActivity.class);
        tapText(category, "How do I add a cashier?");
        FAQAnswerActivity answer = follow(FAQAnswerActivity.class);
        assertTrue(shows(answer, "How do I add a cashier? (SI)"));
        assertTrue(shows(answer, "Open Merchant user management and tap Add user. (SI)"));
        assertFalse(shows(answer, "(TA)"));
    }
}
