/*
 * Handles the remove menu entry by calling removeFavourite on the stored adapter with the stored
 * row position, and returns true to mark the click as consumed.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.view.MenuItem;

class FavouriteRemoveClickListener implements MenuItem.OnMenuItemClickListener {
    final FavouriteContextMenuListener contextMenuListener;

    FavouriteRemoveClickListener(FavouriteContextMenuListener contextMenuListener) {
        this.contextMenuListener = contextMenuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        this.contextMenuListener.adapter.removeFavourite(this.contextMenuListener.position);
        return true;
    }
}
