/*
 * Holds one shop item's details, set field by field, and defines value equality over all eight
 * fields so two separately built copies with the same data compare equal and hash alike.
 */
package com.lanlano.liquifyzm.models;

import java.util.Date;
import java.util.Objects;

/**
 * A stock item of the shop. pPrice is the previous price, 0 when there is none.
 * imageId names the picture res/images/stock/{imageId}.jpg on the server.
 */
public class StockItem {
    private int id;
    private String name;
    private String type;
    /**
     * Compared through Double.compare in equals, so 0.0 and -0.0 count as different prices and NaN
     * equals NaN.
     */
    private double pPrice;
    private double price;
    private int quantity;
    private String imageId;
    /**
     * Compared with Objects.equals, so two null dates match; two Date values match when they hold
     * the same millisecond time.
     */
    private Date dateAdded;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getPPrice() {
        return pPrice;
    }

    public void setPPrice(double pPrice) {
        this.pPrice = pPrice;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * Two stock items are equal when every field is equal, so an unchanged item is found by
     * List.contains.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain StockItem.
        if (o == null || getClass() != o.getClass()) return false;

        StockItem that = (StockItem) o;
        return id == that.id
                && Double.compare(that.pPrice, pPrice) == 0
                && Double.compare(that.price, price) == 0
                && quantity == that.quantity
                && Objects.equals(name, that.name)
                && Objects.equals(type, that.type)
                && Objects.equals(imageId, that.imageId)
                && Objects.equals(dateAdded, that.dateAdded);
    }

    /**
     * Built from the same eight fields as equals, so equal items hash alike in hash-based sets;
     * changing any field through a setter also changes the hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, type, pPrice, price, quantity, imageId, dateAdded);
    }
}
