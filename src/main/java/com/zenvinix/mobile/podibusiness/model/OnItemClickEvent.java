/*
 * Bundles a RecyclerView adapter with an item, its position, a view id, an amount string and an
 * int tag, all filled through setters and read through getters.
 */
package com.zenvinix.mobile.podibusiness.model;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;

public class OnItemClickEvent implements Serializable {

    /**
     * The adapter has a setter but no getter, so it shows up only in toString.
     */
    private RecyclerView.Adapter adapter;
    private Object item;
    private int position;
    private int viewId;
    private String amount;
    private int tag;

    public String getAmount() {
        return amount;
    }

    public Object getItem() {
        return item;
    }

    public int getPosition() {
        return position;
    }

    public int getTag() {
        return tag;
    }

    public int getViewId() {
        return viewId;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public String toString() {
        // The printed labels differ from the field names: item prints as object and viewId as
        // view, and amount is quoted.
        return "AdapterOnItemClickListenerEvent{" +
                "adapter=" + adapter +
                ", object=" + item +
                ", position=" + position +
                ", view=" + viewId +
                ", amount='" + amount + '\'' +
                ", tag=" + tag +
                '}';
    }
}
