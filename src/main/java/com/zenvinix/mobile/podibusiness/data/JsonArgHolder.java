package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONObject;

public class JsonArgHolder {
        /**
         * No fields are kept, so instances carry no data from these arguments.
         */
        public JsonArgHolder(JSONObject jsonObject, String oldResume) {
        }
}
