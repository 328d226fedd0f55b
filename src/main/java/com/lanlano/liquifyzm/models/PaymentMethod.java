/*
 * Holds one payment option for a choice list: an id, a drawable image, a type text and two flags,
 * where only the selected flag can change after construction.
 */
package com.lanlano.liquifyzm.models;

/**
 * A way to pay for an order. imageId is a drawable resource id.
 */
public class PaymentMethod {
    private int id;
    private int imageId;
    private String type;
    /**
     * Changed through setSelected so a list can move the selection; nothing in this class keeps
     * only one method selected at a time.
     */
    private boolean selected;
    private boolean available;

    public PaymentMethod(int id, int imageId, String type, boolean selected, boolean available) {
        this.id = id;
        this.imageId = imageId;
        this.type = type;
        this.selected = selected;
        this.available = available;
    }

    public int getId() {
        return id;
    }

    public int getImageId() {
        return imageId;
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAvailable() {
        return available;
    }
}
