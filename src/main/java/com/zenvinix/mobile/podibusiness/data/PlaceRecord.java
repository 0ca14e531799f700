package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Address2;

public class PlaceRecord {
      String name;
      Address2 address;


        /**
         * A new Address2 is built once from the three lines. getAddress always returns that same
         * instance.
         */
        public PlaceRecord(String name, String line1, String line2, String line3) {
            this.name = name;
            address = new Address2(line1,line2, line3);
        }


        public Address2 getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }


}
