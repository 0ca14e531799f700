/*
 * Mutable doctor record filled through setters, several of which are aliases for the same field.
 * setName and setFullName both write the name, setSpecialization and setSpecialtyName both write
 * the specialisation, and setDoctorNo writes the id that getId returns. A later alias call
 * overwrites whatever an earlier one set.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

/**
 * A doctor as the channelling screens list it. The display name is set either directly or as the
 * full name; the doctor number is the id.
 */
public class Doctor implements Serializable {

    private String id;
    private String name;
    private String title;
    private String firstName;
    /**
     * Has a getter but no setter in this class.
     */
    private String middleName;
    private String lastName;
    private String specialisation;
    /**
     * Starts as an empty string, unlike the other fields, which stay null until their setter runs.
     */
    private String hospitalName = "";
    /**
     * Can be set through setDescription but has no getter in this class.
     */
    private String description;

    public String getId() {
        return id;
    }

    public void setDoctorNo(String doctorNo) {
        this.id = doctorNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFullName(String fullName) {
        this.name = fullName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSpecialisation() {
        return specialisation;
    }

    public void setSpecialization(String specialisation) {
        this.specialisation = specialisation;
    }

    public void setSpecialtyName(String specialtyName) {
        this.specialisation = specialtyName;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospital(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
