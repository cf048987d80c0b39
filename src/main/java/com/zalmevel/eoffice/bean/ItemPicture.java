/*
 * Pairs an image path string with a selection flag; both fields are public and mutable, and
 * instances are Serializable.
 */
package com.zalmevel.eoffice.bean;

import java.io.Serializable;

public class ItemPicture implements Serializable {
    public String imagePath;
    public boolean isSelected;
    public ItemPicture(String imagePath, boolean isSelected) {
        this.imagePath = imagePath;
        this.isSelected = isSelected;
    }
}
