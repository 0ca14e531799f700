/*
 * Receives an OnItemClickEvent when a card item is clicked or long-clicked.
 */
package com.zenvinix.mobile.podibusiness.listener;

import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;

public interface CardItemListener {

    void onItemClick(OnItemClickEvent onItemClickEvent);
    void onItemLongClick(OnItemClickEvent onItemClickEvent);

}
