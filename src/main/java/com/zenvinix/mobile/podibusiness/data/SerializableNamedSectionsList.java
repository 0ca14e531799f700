/*
 * Serializable pairing of a name with an ArrayList of Loan entries, each set once in the
 * constructor and exposed by reference through getters.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Loan;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedSectionsList implements Serializable {
	private ArrayList<Loan> items;

	private String name;

	public SerializableNamedSectionsList(String name, ArrayList<Loan> items) {
		this.name = name;
		this.items = items;
	}

	public ArrayList<Loan> getItems() {
		return items;
	}

	public String getName() {
		return name;
	}
}
