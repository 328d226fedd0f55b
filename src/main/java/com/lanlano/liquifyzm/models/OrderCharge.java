package com.lanlano.liquifyzm.models;

/**
 * An extra charge on an order, such as a withdraw charge.
 */
public class OrderCharge {
    private String name;
    private double amount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
