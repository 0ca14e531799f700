/*
 * Groups one FAQ category with its list of entries, both filled from JSON by parseJson, which
 * returns the same instance for chaining.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqCategoryContent implements Serializable {

    private FaqCategory faqCategory;

    /**
     * Created empty in the constructor and never replaced, so getContentList returns this live
     * list rather than null, and changes a caller makes to it show up here.
     */
    private ArrayList<FaqContent> contentList;

    public FaqCategoryContent()
    {
        this.contentList= new ArrayList<>();
    }

    public ArrayList<FaqContent> getContentList()
    {
        return this.contentList;
    }

    public FaqCategory getFaqCategory()
    {
        return this.faqCategory;
    }

    public FaqCategoryContent parseJson(JSONObject object)
    {
        JSONObject jsonObject;
        JSONArray jsonArray;
        try {
            // faqCategory stays null when this key is missing or JSON null.
            if(object.has("faqCategory")&&!object.isNull("faqCategory"))
            {
                jsonObject=object.getJSONObject("faqCategory");
                FaqCategory faqCategory= new FaqCategory();
                faqCategory.parseJson(jsonObject);
                this.faqCategory=faqCategory;
            }
            // Entries are appended, so parsing twice into one object lists each entry twice. An
            // error partway through the array keeps what was already added: with three entries
            // where the second is not an object, the list ends with one entry.
            if(object.has("contentList")&&!object.isNull("contentList"))
            {
                jsonArray=object.getJSONArray("contentList");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    jsonObject=jsonArray.getJSONObject(i);
                    FaqContent faqContent= new FaqContent();
                    faqContent.parseJson(jsonObject);
                    this.contentList.add(faqContent);
                }
            }
        }catch(Exception e)
        {

        }
        return this;
    }

}
