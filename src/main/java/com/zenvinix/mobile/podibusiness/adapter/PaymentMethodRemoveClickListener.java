/*
 * Handles the remove menu entry by calling removeCard on the stored adapter with the stored row
 * position, and returns true so the menu click counts as consumed.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.view.MenuItem;

class PaymentMethodRemoveClickListener implements MenuItem.OnMenuItemClickListener {
    final PaymentMethodContextMenuListener contextMenuListener;

    PaymentMethodRemoveClickListener(PaymentMethodContextMenuListener contextMenuListener) {
        this.contextMenuListener = contextMenuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        this.contextMenuListener.adapter.removeCard(this.contextMenuListener.position);
        return true;
    }
}
