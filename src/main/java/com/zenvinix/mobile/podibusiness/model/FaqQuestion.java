/*
 * Walks an FAQ question JSON object, including its nested faqCategory, which is parsed through
 * FaqCategory. It reads each key that is present and not JSON null. FaqAnswer passes its
 * faqCategoryContent object here.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqQuestion implements Serializable {


    /**
     * All reads share one try block, so an exception from any getter ends the walk. The exception
     * is caught and this is returned either way.
     */
    public FaqQuestion parseJson(JSONObject obj) {
        try {

            if (obj.has("id") && !obj.isNull("id")) {
                int id = obj.getInt("id");
            }


            // FaqCategory.parseJson catches its own errors, but getJSONObject here throws if
            // faqCategory is not an object. That ends this method's reads before the question
            // text.
            if (obj.has("faqCategory") && !obj.isNull("faqCategory")) {
                FaqCategory category = new FaqCategory().parseJson(obj.getJSONObject("faqCategory"));
            }


            if (obj.has("question_en") && !obj.isNull("question_en")) {
                String questionEn = obj.getString("question_en");
            }

            if (obj.has("question_si") && !obj.isNull("question_si")) {
                String questionSi = obj.getString("question_si");
            }


            if (obj.has("question_ta") && !obj.isNull("question_ta")) {
                String questionTa = obj.getString("question_ta");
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
