/*
 * Holds an FAQ question's text in three language variants read from the keys question_en,
 * question_si and question_ta. FaqContent builds one from its faqContent object, and the nested
 * faqCategory object is parsed through FaqCategory before the text is read.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqQuestionItem implements Serializable {

    /**
     * Empty-string defaults keep the getters non-null when a key is missing or JSON null.
     */
    private String questionEn = "";

    private String questionSi = "";

    private String questionTa = "";


    public String getQuestionEn() {
        return questionEn;
    }

    public String getQuestionSi() {
        return questionSi;
    }

    public String getQuestionTa() {
        return questionTa;
    }


    /**
     * Keys are read in order inside one try block, skipping any that are absent or JSON null. The
     * nested faqCategory is read before the question text, so if it is present but not a JSON
     * object, getJSONObject throws and all three questions keep their empty defaults. Returns this
     * for chaining.
     */
    public FaqQuestionItem parseJson(JSONObject obj) {
        try {

            if (obj.has("id") && !obj.isNull("id")) {
                int id = obj.getInt("id");
            }


            if (obj.has("faqCategory") && !obj.isNull("faqCategory")) {
                FaqCategory category = new FaqCategory().parseJson(obj.getJSONObject("faqCategory"));
            }


            if (obj.has("question_en") && !obj.isNull("question_en")) {
                questionEn = obj.getString("question_en");
            }

            if (obj.has("question_si") && !obj.isNull("question_si")) {
                questionSi = obj.getString("question_si");
            }


            if (obj.has("question_ta") && !obj.isNull("question_ta")) {
                questionTa = obj.getString("question_ta");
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
