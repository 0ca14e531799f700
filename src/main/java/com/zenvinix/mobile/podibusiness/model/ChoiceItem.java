/*
 * Holds a choice's name, read from JSON by parseJson, which returns the same instance so creation
 * and parsing can be chained.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ChoiceItem implements Serializable {

    private String name;

    public ChoiceItem()
    {
        this.name="";
    }

    public String getName()
    {
        return this.name;
    }

    public ChoiceItem parseJson(JSONObject object)
    {

        try{

            // Keys are read in order and id comes first. An id that getInt cannot convert throws,
            // the catch swallows it, and name keeps its earlier value, "" on a fresh item. Only
            // name is stored.
            if(object.has("id")&&!object.isNull("id"))
            {
                int id= object.getInt("id");
            }
            if(object.has("name")&&!object.isNull("name"))
            {
                this.name= object.getString("name");
            }
            if(object.has("recordStatus")&&!object.isNull("recordStatus"))
            {
                int recordStatus= object.getInt("recordStatus");
            }
            if(object.has("priority")&&!object.isNull("priority"))
            {
                int priority= object.getInt("priority");
            }


        }catch (Exception e)
        {

        }
        return this;
    }


}
