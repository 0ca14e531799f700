/*
 * Pairs one FAQ question with its list of answers. parseJson builds a FaqQuestionItem from
 * faqContent and a FaqAnswer for each element of answersList, then logs the answer count.
 */
package com.zenvinix.mobile.podibusiness.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqContent implements Serializable {

    /**
     * Starts empty and parseJson appends to it, so parsing twice duplicates the answers.
     */
    private ArrayList<FaqAnswer> answers = new ArrayList<>();

    /**
     * Stays null when faqContent is missing or JSON null.
     */
    private FaqQuestionItem question;


    public ArrayList<FaqAnswer> getAnswers() {
        return answers;
    }

    public FaqQuestionItem getQuestion() {
        return question;
    }



    public FaqContent parseJson(JSONObject obj) {
        try {


            if (obj.has("faqContent") && !obj.isNull("faqContent")) {
                this.question = new FaqQuestionItem().parseJson(obj.getJSONObject("faqContent"));

            }


            if (obj.has("answersList") && !obj.isNull("answersList")) {

                JSONArray arr1 = obj.getJSONArray("answersList");

                for (int i = 0; i < arr1.length(); i++) {
                    // If an element is not an object, the cast fails and the exception is caught.
                    // The remaining elements are skipped and the debug log line is not reached.
                    this.answers.add(new FaqAnswer().parseJson((JSONObject) arr1.get(i)));
                }

            }

            Log.d("answersList", "answersListCheck1: " + answers.size());


        } catch (Exception ex) {
            //skip
        }

        return this;
    }


}
