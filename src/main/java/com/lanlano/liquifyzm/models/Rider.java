/*
 * Plain holder for the rider delivering an order, filled field by field through setters; id, names
 * and mobile number can also be read back.
 */
package com.lanlano.liquifyzm.models;

/**
 * The rider who delivers an order.
 */
public class Rider {
    private int id;
    private String firstName;
    private String lastName;
    private String mobileNumber;
    private String email;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * Email can be set but this class offers no getter for it.
     */
    public void setEmail(String email) {
        this.email = email;
    }
}
