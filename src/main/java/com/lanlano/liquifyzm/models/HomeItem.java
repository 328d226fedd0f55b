package com.lanlano.liquifyzm.models;

/**
 * A category tile on the home page. categoryType is the stock type the category shows;
 * imageId is a drawable resource id.
 */
public class HomeItem {
    private int imageId;
    private String name;
    private String categoryType;

    public HomeItem(int imageId, String name, String categoryType) {
        this.imageId = imageId;
        this.name = name;
        this.categoryType = categoryType;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getCategoryType() {
        return categoryType;
    }
}
