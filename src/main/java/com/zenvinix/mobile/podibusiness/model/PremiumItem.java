/*
 * Holds a premium quote's total premium and service fee. Both start at 0 and are read from JSON by
 * parseJson, which returns the same instance.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PremiumItem implements Serializable {

    private double totalPremium;
    private double serviceFee;

    public PremiumItem()
    {
        this.totalPremium=0;
        this.serviceFee=0;

    }

    public double getServiceFee()
    {
        return this.serviceFee;
    }

    public double getTotalPremium()
    {
        return this.totalPremium;
    }

    public PremiumItem parseJson(JSONObject object)
    {

        try{
            JSONObject jsonObject;
            // Keys are read in order, so an id, nested sub-line or record status that cannot be
            // converted throws into the silent catch, and totals assigned before that point stay.
            // For example, totalPremium 1500.0 and serviceFee 50.0 followed by a sub-line that is
            // not an object still leave 1500.0 and 50.0. A bad id instead leaves both at their
            // earlier values, 0 on a fresh item.
            if(object.has("id")&&!object.isNull("id"))
            {
                int id= object.getInt("id");
            }
            if(object.has("totalPremium")&&!object.isNull("totalPremium"))
            {
                this.totalPremium=object.getDouble("totalPremium");
            }

            if(object.has("serviceFee")&&!object.isNull("serviceFee"))
            {
                this.serviceFee=object.getDouble("serviceFee");
            }

            if(object.has("insuranceVehicleSubLine")&&!object.isNull("insuranceVehicleSubLine"))
            {
                jsonObject=object.getJSONObject("insuranceVehicleSubLine");
                new RecordInfo().fromJson(jsonObject);
            }
            if(object.has("recordStatus")&&!object.isNull("recordStatus"))
            {
                int recordStatus= object.getInt("recordStatus");
            }

        }catch (Exception e)
        {

        }
        return this;
    }
}
