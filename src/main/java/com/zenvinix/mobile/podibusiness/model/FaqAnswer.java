/*
 * Reads one FAQ answer from JSON into three text fields keyed answer_en, answer_si and answer_ta.
 * FaqContent builds one of these for each element of its answersList, and a nested
 * faqCategoryContent object is handed to FaqQuestion.parseJson along the way.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqAnswer implements Serializable {

    /**
     * The three answers default to empty strings, so the getters return "" rather than null when a
     * key is missing or JSON null.
     */
    private String answerEn = "";

    private String answerSi = "";

    private String answerTa = "";


    public String getAnswerEn() {
        return answerEn;
    }

    public String getAnswerSi() {
        return answerSi;
    }

    public String getAnswerTa() {
        return answerTa;
    }



    /**
     * Each key is read only when present and not JSON null. The reads run in order inside one try
     * block: if faqCategoryContent is present but not an object, getJSONObject throws before any
     * answer is read, and all three stay empty. Returns this so it can be chained after new.
     */
    public FaqAnswer parseJson(JSONObject obj) {
        try {

            if (obj.has("id") && !obj.isNull("id")) {
                int id = obj.getInt("id");
            }


            if (obj.has("faqCategoryContent") && !obj.isNull("faqCategoryContent")) {
                FaqQuestion faqQuestion = new FaqQuestion().parseJson(obj.getJSONObject("faqCategoryContent"));
            }

            if (obj.has("answer_en") && !obj.isNull("answer_en")) {
                answerEn = obj.getString("answer_en");
            }

            if (obj.has("answer_si") && !obj.isNull("answer_si")) {
                answerSi = obj.getString("answer_si");
            }
            if (obj.has("answer_ta") && !obj.isNull("answer_ta")) {
                answerTa = obj.getString("answer_ta");
            }

            if (obj.has("priority") && !obj.isNull("priority")) {
                int priority = obj.getInt("priority");
            }

            if (obj.has("recordStatus") && !obj.isNull("recordStatus")) {
                int recordStatus = obj.getInt("recordStatus");
            }


        } catch (Exception ex) {
            //skip
        }

        return this;
    }
}
