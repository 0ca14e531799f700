/*
 * Mutable holder for a person's title, first and last name, phone, email, address and nic, set and
 * read through plain accessors.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class PersonalInfo implements Serializable {
    /**
     * Only title starts as an empty string; the other fields read null until they are set.
     */
    private String title="";

    private String lastName;
    private String firstName;

    private String phone;
    private String email;
    /**
     * address is a single string here, separate from the structured Address class.
     */
    private String address;
    private String nic;

    public String getFirstName()
    {
        return firstName;
    }
    public String getLastName()
    {
        return lastName;
    }

    public String getTitle() {
        return title;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getNic() {
        return nic;
    }

    public void setPrefix(String prefix) {
    }

    public void setSuffix(String suffix) {
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMiddleName(String middleName) {
    }

    public void setGender(String gender) {
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setNic(String nic) {
        this.nic = nic;
    }
}
