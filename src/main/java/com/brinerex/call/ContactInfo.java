/*
 * Plain mutable holder for a contact's name, company, email, phone, address, country, website and
 * a verified flag. It does no validation or formatting, so every getter returns exactly the value
 * last set.
 */
package com.brinerex.call;

public class ContactInfo {

    /**
     * There is no constructor that takes values, so each text field starts as null until its
     * setter is called.
     */
    private String firstName;
    private String lastName;
    private String company;
    private String email;
    private String phone;
    private String address;
    private String country;
    private String website;
    /**
     * Starts as false until setVerified is called; the text fields start as null instead.
     */
    private boolean verified;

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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
