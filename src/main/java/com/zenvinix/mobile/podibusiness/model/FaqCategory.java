/*
 * Reads an FAQ category title in three language variants from title_en, title_si and title_ta.
 * FaqQuestion and FaqQuestionItem build one from a nested faqCategory object.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqCategory implements Serializable {

    /**
     * Empty-string defaults keep the getters non-null when a title is missing.
     */
    private String titleEn = "";

    private String titleSi = "";

    private String titleTa = "";


    public String getTitleEn() {
        return titleEn;
    }

    public String getTitleSi() {
        return titleSi;
    }

    public String getTitleTa() {
        return titleTa;
    }


    /**
     * Keys that are absent or JSON null are skipped. The titles are read first, so a later failure
     * on id, priority, recordStatus or type, for example a value getInt can't coerce, is caught
     * after the titles are already set. Returns this for chaining.
     */
    public FaqCategory parseJson(JSONObject obj) {
        try {
            if (obj.has("title_en") && !obj.isNull("title_en")) {
                titleEn = obj.getString("title_en");
            }


            if (obj.has("title_si") && !obj.isNull("title_si")) {
                titleSi = obj.getString("title_si");
            }
            if (obj.has("title_ta") && !obj.isNull("title_ta")) {
                titleTa = obj.getString("title_ta");
            }

            if (obj.has("id") && !obj.isNull("id")) {
                int id = obj.getInt("id");
            }

            if (obj.has("priority") && !obj.isNull("priority")) {
                int priority = obj.getInt("priority");
            }

            if (obj.has("recordStatus") && !obj.isNull("recordStatus")) {
                int recordStatus = obj.getInt("recordStatus");
            }

            if (obj.has("type") && !obj.isNull("type")) {
                int type = obj.getInt("type");
            }


        } catch (Exception ex) {
            //skip
        }

        return this;
    }
}
