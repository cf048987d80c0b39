package com.zalmevel.eoffice.util;

import com.zalmevel.eoffice.bean.ItemPicture;

/**
 * One picture of the phone's album, as AlbumHelper reads it from MediaStore. Serializable, so a
 * bucket's list travels to SelectPictureActivity as an intent extra.
 */
public class ImageItem extends ItemPicture {
    /** MediaStore's thumbnail of the picture; null when it has none. */
    public String thumbnailPath;

    public ImageItem(String imagePath, String thumbnailPath) {
        super(imagePath, false);
        this.thumbnailPath = thumbnailPath;
    }
}
