package com.lanlano.liquifyzm.models;

import java.util.Date;

/**
 * A promo, voucher or referral code. value is an amount, a percentage or the delivery fee,
 * after discountType. numAvailable is -1 when there is no count to show.
 */
public class DiscountCode {
    /**
     * Values of codeType, as the server sends them in "code_type".
     */
    public static final int TYPE_PROMO = 1;
    public static final int TYPE_VOUCHER = 2;
    public static final int TYPE_REFERRAL = 3;

    /**
     * Values of discountType, as the server sends them in "discount_type".
     */
    public static final int DISCOUNT_AMOUNT = 1;
    public static final int DISCOUNT_PERCENTAGE = 2;
    public static final int DISCOUNT_FREE_DELIVERY = 3;

    private int id;
    private int codeType;
    private int discountType;
    private String code;
    private String name;
    private String description;
    private double value;
    private Date dateAdded;
    private int numAvailable;
    private Date expiryDateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getDiscountType() {
        return discountType;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getNumAvailable() {
        return numAvailable;
    }

    public void setNumAvailable(int numAvailable) {
        this.numAvailable = numAvailable;
    }

    public Date getExpiryDateTime() {
        return expiryDateTime;
    }

    public void setExpiryDateTime(Date expiryDateTime) {
        this.expiryDateTime = expiryDateTime;
    }
}
