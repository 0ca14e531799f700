/*
 * Labels a list of HistoryItem entries with a name. The stored list is the caller's own, so later
 * changes to it show through getList.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.HistoryItem;

import java.util.List;

public class NamedList {
    String name;
    List<HistoryItem> list;

        public NamedList(String name, List<HistoryItem> list) {

            this.name = name;
            this.list = list;
        }

    public List<HistoryItem> getList() {
            return list;
        }

    public String getName() {
            return name;
        }


}
