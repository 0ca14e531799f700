/*
 * Groups a list of TopupHistoryItem entries under a name. The list reference is stored as passed,
 * so the caller and getList share one instance.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.TopupHistoryItem;

import java.util.List;

public class NamedItems {
    String name;
    List<TopupHistoryItem> list;

        public NamedItems(String name, List<TopupHistoryItem> list) {

            this.name = name;
            this.list = list;
        }

    public List<TopupHistoryItem> getList() {
            return list;
        }

    public String getName() {
            return name;
        }


}
