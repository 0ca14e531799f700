/*
 * Pairs a name and an amount with a list of FriendInfo and has no setters; the constructor keeps
 * the caller's list reference, and getList hands back that same instance.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.FriendInfo;

import java.util.List;

public class AmountList {
     private String name;
     private List<FriendInfo> list;
     private double amount;

        public AmountList(String name, List<FriendInfo> list, double amount) {

            this.name = name;
            this.list = list;
            this.amount = amount;
        }

    public List<FriendInfo> getList() {
            return list;
        }

    public double getAmount() {
            return amount;
        }


    public String getName() {
            return name;
        }


}
