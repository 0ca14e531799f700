/*
 * Holds a banner's image URL, external URL, and title and description texts in en, si and ta
 * variants. There are no setters, so fromJson is the only way values get in, and each field stays
 * null until it is parsed.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Banner implements Serializable {
    private String titleEn;
    private String externalUrl;
    private String imageUrl;
    private String descriptionEn;
    private String descriptionTa;
    private String descriptionSi;
    private String titleTa;
    private String titleSi;

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public String getDescriptionSi() {
        return descriptionSi;
    }

    public String getDescriptionTa() {
        return descriptionTa;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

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
     * Maps snake_case keys such as title_en onto camelCase fields and returns this. A key is read
     * only when it is present and not JSON null, so {"title_en":"Hi"} sets titleEn and leaves
     * every other field null.
     */
    public Banner fromJson(JSONObject jsonObject) {
        try {

            // The id is read but not stored. It must still convert to an int, because a failed
            // getInt jumps to the empty catch and skips every later key.
            if (jsonObject.has("id") && jsonObject.isNull("id") == false)
                jsonObject.getInt("id");

            if (jsonObject.has("externalUrl") && jsonObject.isNull("externalUrl") == false)
                externalUrl = jsonObject.getString("externalUrl");

            if (jsonObject.has("title_en") && jsonObject.isNull("title_en") == false)
                titleEn = jsonObject.getString("title_en");

            if (jsonObject.has("title_si") && jsonObject.isNull("title_si") == false)
                titleSi = jsonObject.getString("title_si");

            if (jsonObject.has("title_ta") && jsonObject.isNull("title_ta") == false)
                titleTa = jsonObject.getString("title_ta");

            if (jsonObject.has("description_en") && jsonObject.isNull("description_en") == false)
                descriptionEn = jsonObject.getString("description_en");

            if (jsonObject.has("description_si") && jsonObject.isNull("description_si") == false)
                descriptionSi = jsonObject.getString("description_si");

            if (jsonObject.has("description_ta") && jsonObject.isNull("description_ta") == false)
                descriptionTa = jsonObject.getString("description_ta");

            if (jsonObject.has("imageUrl") && jsonObject.isNull("imageUrl") == false)
                imageUrl = jsonObject.getString("imageUrl");


        } catch (Exception e) {
        }

        return this;
    }

}
