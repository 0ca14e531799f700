/*
 * Groups a PersonalInfo header with a list of Hospital items. addItem appends to the list passed
 * to the constructor, so that list must not be null, and the caller sees the additions.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Section implements Serializable {
    private PersonalInfo header;
    private ArrayList<Hospital> items;
    public Section(PersonalInfo header, ArrayList<Hospital> items) { this.header = header; this.items = items; }
    public void addItem(Hospital item){ this.items.add(item); }
    public ArrayList<Hospital> getItems () { return  this.items; }
    public PersonalInfo getHeader() { return header; }

}
