package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONObject;

public class JsonArgHolder {
        private String status;

        /**
         * Only the status is kept; the JSON object is not.
         */
        public JsonArgHolder(JSONObject jsonObject, String oldResume) {
                this.status = oldResume;
        }

        public String getStatus() {
                return status;
        }
}
