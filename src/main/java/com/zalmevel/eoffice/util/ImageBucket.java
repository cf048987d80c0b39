package com.zalmevel.eoffice.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder ("bucket") of the phone's album with its pictures.
 */
public class ImageBucket {
    public String bucketName;
    public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
