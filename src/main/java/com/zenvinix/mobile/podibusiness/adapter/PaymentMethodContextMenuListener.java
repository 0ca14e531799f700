/*
 * Builds the context menu for one payment row, keeping the adapter and the row position from bind
 * time. It adds one remove entry whose click goes to PaymentMethodRemoveClickListener, which calls
 * removeCard with that position.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.zenvinix.mobile.podibusiness.R;

class PaymentMethodContextMenuListener implements View.OnCreateContextMenuListener {
    final PaymentMethodAdapter adapter;
    final int position;

    PaymentMethodContextMenuListener(PaymentMethodAdapter adapter,
                                     int position) {
        this.adapter = adapter;
        this.position = position;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MenuItem item = menu.add(adapter.context.getString(R.string.remove));
        item.setOnMenuItemClickListener(new PaymentMethodRemoveClickListener(this));
    }
}
