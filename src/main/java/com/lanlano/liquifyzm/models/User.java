/*
 * Holds the signed-in user's profile as plain string, int and boolean fields with a getter and
 * setter for each, so a database row or the server's user object can be copied into it field by
 * field. Dates and saved locations stay raw strings and are neither parsed nor checked here.
 */
package com.lanlano.liquifyzm.models;

/**
 * A signed-in user, as kept in the user table and read from the server's "user" object.
 * deliveryAddress is "" or "-" when there is none; deliveryAddressCoords is "lat,lng".
 */
public class User {
    /**
     * The same id is saved under the user_id preference and used in the server path of the profile
     * image by Liquify.
     */
    private int id;
    private String firstName;
    private String lastName;
    /**
     * Date of birth kept as text exactly as received; no format is enforced.
     */
    private String dob;
    private String email;
    private String mobileNumber;
    private String deliveryAddress;
    private String deliveryAddressCoords;
    /**
     * One opaque string; this class does not split it into separate locations.
     */
    private String savedLocations;
    /**
     * A boolean here although the server sends an int, which storeUserDetailsAndFinish turns into
     * true only for exactly 1.
     */
    private boolean accountActivated;
    private String dateJoined;
    private String referralCode;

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

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDeliveryAddressCoords() {
        return deliveryAddressCoords;
    }

    public void setDeliveryAddressCoords(String deliveryAddressCoords) {
        this.deliveryAddressCoords = deliveryAddressCoords;
    }

    public String getSavedLocations() {
        return savedLocations;
    }

    public void setSavedLocations(String savedLocations) {
        this.savedLocations = savedLocations;
    }

    public boolean isAccountActivated() {
        return accountActivated;
    }

    public void setAccountActivated(boolean accountActivated) {
        this.accountActivated = accountActivated;
    }

    public String getDateJoined() {
        return dateJoined;
    }

    public void setDateJoined(String dateJoined) {
        this.dateJoined = dateJoined;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
