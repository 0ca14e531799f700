/*
 * Builds the long-press context menu for one favourite row. It keeps the adapter and the row
 * position from bind time, so a later removal targets that stored position. It adds a single
 * remove entry whose click is handed to FavouriteRemoveClickListener.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.zenvinix.mobile.podibusiness.R;

class FavouriteContextMenuListener implements View.OnCreateContextMenuListener {
    final FavouriteNumberAdapter adapter;
    final int position;

    FavouriteContextMenuListener(FavouriteNumberAdapter adapter,
                                 int position) {
        this.adapter = adapter;
        this.position = position;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MenuItem item = menu.add(adapter.context.getString(R.string.remove));
        item.setOnMenuItemClickListener(new FavouriteRemoveClickListener(this));
    }
}
