/*
 * Feeds album buckets to a grid, one cell per bucket, each showing its first picture as a cover
 * and its name with its picture count. Cells are recycled, so each cover is tagged with the path
 * it should show, cleared, and handed to a BitmapCache that decodes off the main thread and calls
 * back. The callback drops any result whose path no longer matches the cell's tag.
 */
package com.zalmevel.eoffice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevel.eoffice.R;

import java.util.List;

/**
 * The album's buckets for a grid: each shows its first picture, its name and its count.
 */
public class ImageBucketAdapter extends BaseAdapter {

    private final Context context;
    private final List<ImageBucket> dataList;
    /**
     * One cache per adapter, so decoded covers are kept while the adapter lives and memory allows.
     */
    private final BitmapCache cache = new BitmapCache();
    private final BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
        @Override
        public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
            // A reused cell may show another bucket by now.
            if (bitmap != null && params[0].equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };

    public ImageBucketAdapter(Context context, List<ImageBucket> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.blog_image_bucket_item, null);
        }
        ImageBucket bucket = dataList.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName + "(" + bucket.imageList.size() + ")");
        ImageView cover = convertView.findViewById(R.id.image);
        // Buckets from AlbumHelper always hold at least one picture, since one is made only to add
        // a picture; an empty list here would throw.
        ImageItem first = bucket.imageList.get(0);
        // Tagged before the load is requested, so the callback can compare against it.
        cover.setTag(first.imagePath);
        // Cleared so a recycled cell does not show the previous bucket's cover while loading.
        cover.setImageBitmap(null);
        cache.displayBmp(cover, first.thumbnailPath, first.imagePath, callback);
        return convertView;
    }
}
