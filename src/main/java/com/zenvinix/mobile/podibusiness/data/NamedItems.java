package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.MenuItem2;

import java.util.List;

public class NamedItems {
    String name;
    List<MenuItem2> list;

        /**
         * The list is stored by reference, not copied, so the caller's edits show in getList.
         */
        public NamedItems(String name, List<MenuItem2> list) {

            this.name = name;
            this.list = list;
        }

    public List<MenuItem2> getList() {
            return list;
        }

    public String getName() {
            return name;
        }


}
