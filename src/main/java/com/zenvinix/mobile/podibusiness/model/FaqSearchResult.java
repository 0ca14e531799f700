/*
 * Gives FaqCategoryContent's category and content list question-and-answer names, returning
 * exactly what the parent getters return.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.util.ArrayList;

/**
 * A FAQ search result: one category with its questions, parsed as FaqCategoryContent parses it
 * ("faqCategory" and "contentList"). The category is the row's text.
 */
public class FaqSearchResult extends FaqCategoryContent {

    public FaqCategory getQuestion() {
        return getFaqCategory();
    }

    public ArrayList<FaqContent> getFaqList() {
        return getContentList();
    }
}
