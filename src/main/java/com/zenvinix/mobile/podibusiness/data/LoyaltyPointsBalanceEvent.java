/*
 * Carries a balance result: a name plus three text lines, which the constructor wraps in one
 * BalanceDetails before subscribers such as HomeFragment receive it.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.BalanceDetails;

public class LoyaltyPointsBalanceEvent {
      /**
       * Both fields have package access, so classes in this package can read or replace them
       * directly.
       */
      String name;
      BalanceDetails balanceDetails;


        /**
         * A new BalanceDetails is built once from the three lines. getBalanceDetails always returns that same
         * instance.
         */
        public LoyaltyPointsBalanceEvent(String name, String line1, String line2, String line3) {
            this.name = name;
            balanceDetails = new BalanceDetails(line1,line2, line3);
        }


        public BalanceDetails getBalanceDetails() {
            return balanceDetails;
        }

        public String getName() {
            return name;
        }


}
