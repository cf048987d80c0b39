/*
 * Shows the images of one album folder in a grid and lets the user pick up to nine images across
 * all folders. The image list and title arrive as Intent extras from SelectPictureBucketActivity.
 * The selection itself lives in that class's static selectBitmapMap, keyed by image path, so it
 * survives moving between folders. Tapping a cell toggles ImageItem.isSelected in the adapter,
 * which reports each add or remove through OnItemChangedListener; the activity then decodes the
 * bitmap, updates the shared map and the thumbnail strip, and refreshes the OK button. Pressing OK
 * copies the shared map into Bimp.selectedMap and calls BlogActivityUtil.closeActivity.
 */
package com.zalmevel.eoffice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevel.eoffice.util.AlbumHelper;
import com.zalmevel.eoffice.util.Bimp;
import com.zalmevel.eoffice.util.BitmapCache;
import com.zalmevel.eoffice.util.BlogActivityUtil;
import com.zalmevel.eoffice.util.DensityUtil;
import com.zalmevel.eoffice.util.ImageItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectPictureActivity extends Activity implements View.OnClickListener {

    private GridView gridView;
    private ImageGridAdapter adapter;
    private List<ImageItem> dataList;
    private AlbumHelper helper;
    private LinearLayout llSelectedLayout;
    /**
     * Maps each path to its thumbnail view in the strip, so a deselect can find and remove the
     * right view; insertion order matches the order of the strip.
     */
    private LinkedHashMap<String, ImageView> selectedImageViewMap = new LinkedHashMap<>();
    private TextView tvTitle, tvOk;
    private TextView tvBack;
    private String titleName;
    // 已经选择的图片数量
    private int selectTotal = 0;
    /**
     * Runs on the thread that created the activity. Message 0 is sent by the adapter when an
     * unselected image is tapped at the limit, and it shows a toast with 9 formatted into the
     * limit string.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(SelectPictureActivity.this,
                            String.format(getResources().getString(R.string.most_select_how_much_pic), 9), Toast.LENGTH_LONG).show();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with BlogActivityUtil, whose closeActivity is what the OK button calls.
        BlogActivityUtil.getInstance().addActivity(this);
        setContentView(R.layout.blog_image_grid);
        findViewById(R.id.blog_main_rl_top).setBackgroundColor(getResources().getColor(R.color.colorAccent));
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());

        titleName = this.getIntent().getStringExtra("Title");
        // Unchecked cast of the serialized list that the bucket screen puts in the Intent;
        // getCount treats a null list as empty.
        dataList = (List<ImageItem>) getIntent().getSerializableExtra(
                SelectPictureBucketActivity.EXTRA_IMAGE_LIST);
        // Order matters: initView must find the views before initParams and initHasSelectedImage
        // use tvTitle, llSelectedLayout and tvOk. The isSelected flags and selectTotal must also
        // be set before the adapter is created and can receive taps.
        initView();
        initParams();
        initHasSelectedImage();
        initGridView();
        registerListener();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initParams() {
        // String concatenation turns a missing Title extra into the text null instead of throwing.
        tvTitle.setText("" + titleName);
        // Marks each list item whose path is already in the shared selection. For example, if the
        // map holds /a.jpg and this folder lists /a.jpg, that item starts checked; paths picked in
        // other folders match nothing here.
        Iterator<Map.Entry<String, Bitmap>> itr = SelectPictureBucketActivity.selectBitmapMap
                .entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Bitmap> entry = itr.next();
            String key = entry.getKey();
            for (ImageItem imageItem : dataList) {
                if (imageItem.imagePath.equals(key)) {
                    imageItem.isSelected = true;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the strip from the shared map in insertion order. selectTotal is then seeded from
     * the strip's child count, so the nine-image limit also counts picks made in other folders.
     */
    private void initHasSelectedImage() {

        selectedImageViewMap.clear();
        llSelectedLayout.removeAllViews();
        Iterator<Map.Entry<String, Bitmap>> itr = SelectPictureBucketActivity.selectBitmapMap
                .entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Bitmap> entry = itr.next();
            String key = entry.getKey();
            Bitmap bitmap = entry.getValue();
            ImageView imageView = createImageView(bitmap);
            llSelectedLayout.addView(imageView);
            selectedImageViewMap.put(key, imageView);
        }
        int count = llSelectedLayout.getChildCount();
        setOkBtn(count);
        selectTotal = count;
    }

    /**
     * The tag string is the flag that onClick checks. For example, a count of 3 shows the sure
     * text followed by (3) and sets the tag to true, while 0 sets it to false so OK does nothing.
     */
    private void setOkBtn(int count) {
        if (count > 0) {
            tvOk.setText(getResources().getString(R.string.sure) + "("
                    + count + ")");
            tvOk.setBackgroundResource(R.drawable.blog_photo_has_selected_bg);
            tvOk.setTag("true");
        } else {
            tvOk.setText(getResources().getString(R.string.sure));
            tvOk.setBackgroundResource(R.drawable.blog_photo_no_selected_bg);
            tvOk.setTag("false");
        }
    }

    private void initView() {
        tvBack = findViewById(R.id.back);
        tvTitle = findViewById(R.id.blog_main_tv_title);
        gridView = findViewById(R.id.blog_image_grid_gridview);
        llSelectedLayout = findViewById(R.id.blog_image_grid_ll_selectedLayout);
        tvOk = findViewById(R.id.blog_image_grid_tv_ok);
    }

    private void initGridView() {
        // The transparent selector hides the grid's default press highlight.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ImageGridAdapter(SelectPictureActivity.this, dataList, mHandler);
        gridView.setAdapter(adapter);
        adapter.setItemChangedListener(new OnItemChangedListener() {
            @Override
            public void onItemChanged(int type, String path) {
                // Type 1 decodes a bitmap for the path through Bimp.revitionImageSize and adds it
                // to the shared map, the path-to-view map and the strip; type 2 removes those same
                // entries. Either way, the button is then refreshed from the strip's child count.
                if (type == 1) {
                    Bitmap bm = createBitmap(path);
                    ImageView imageView = createImageView(bm);
                    SelectPictureBucketActivity.selectBitmapMap.put(path, bm);
                    selectedImageViewMap.put(path, imageView);
                    llSelectedLayout.addView(imageView);
                } else if (type == 2) {
                    llSelectedLayout.removeView(selectedImageViewMap.get(path));
                    SelectPictureBucketActivity.selectBitmapMap.remove(path);
                    selectedImageViewMap.remove(path);
                }
                setOkBtn(llSelectedLayout.getChildCount());
            }
        });
    }

    private Bitmap createBitmap(String path) {
        Bitmap bm = null;
        try {
            // If decoding throws IOException, the stack trace is printed and null is returned;
            // callers store and display that null as is.
            bm = Bimp.revitionImageSize(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    private ImageView createImageView(Bitmap bm) {
        // Builds a 40dp square thumbnail with 5dp side margins; FIT_XY stretches the bitmap to
        // fill the square whatever its aspect ratio.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                DensityUtil.dip2px(SelectPictureActivity.this, 40),
                DensityUtil.dip2px(SelectPictureActivity.this, 40));
        params.leftMargin = DensityUtil
                .dip2px(SelectPictureActivity.this, 5);
        params.rightMargin = DensityUtil.dip2px(SelectPictureActivity.this,
                5);
        ImageView imageView = new ImageView(SelectPictureActivity.this);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bm);
        return imageView;
    }

    private void registerListener() {
        tvBack.setOnClickListener(this);
        // Item clicks only redraw the grid; selection is handled by the click listener that each
        // cell's ImageView receives in getView.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                    adapter.notifyDataSetChanged();
            }
        });
        tvOk.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back:
                onBackPressed();
                break;
            case R.id.blog_image_grid_tv_ok:
                // setOkBtn sets this tag to true only when at least one image is in the strip.
                if (tvOk.getTag().equals("true")) {
                    //如果点击ok了
                    Bimp.clearDatas();
                    // Bimp.clearDatas runs first, then the shared selection is copied into
                    // Bimp.selectedMap before closeActivity is called.
                    Bimp.selectedMap.putAll(SelectPictureBucketActivity.selectBitmapMap);
                    BlogActivityUtil.getInstance().closeActivity();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only the strip views are dropped; the shared map keeps the selection, and the bucket
        // screen rebuilds its own strip in onResume.
        llSelectedLayout.removeAllViews();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds ImageItems to grid cells, loads thumbnails through BitmapCache and enforces the
     * nine-image limit through the activity's selectTotal.
     */
    class ImageGridAdapter extends BaseAdapter {
        private Activity act;
        private List<ImageItem> dataList;
        private BitmapCache cache;
        /**
         * Each cell's image view is tagged with its image path before loading. A result is applied
         * only while its first extra argument still equals that tag, so a recycled cell now
         * showing another item ignores a late bitmap.
         */
        BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {

            @Override
            public void imageLoad(ImageView imageView, Bitmap bitmap,
                                  Object... params) {
                if (imageView != null && bitmap != null) {
                    String url = (String) params[0];
                    if (url != null && url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }

                }
            }
        };
        private OnItemChangedListener itemChangedListener;
        private Handler mHandler;
        /**
         * Records paths selected through this adapter; a path is added on select and removed on
         * deselect.
         */
        private Map<String, String> map = new HashMap<String, String>();

        public void setItemChangedListener(
                OnItemChangedListener itemChangedListener) {
            this.itemChangedListener = itemChangedListener;
        }

        public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
            this.act = act;
            this.dataList = list;
            cache = new BitmapCache();
            this.mHandler = mHandler;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (dataList != null) {
                count = dataList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the Holder stored in the convertView tag, so findViewById runs only when a cell
         * is first inflated.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(act, R.layout.blog_image_grid_item, null);
                holder.iv = convertView.findViewById(R.id.image);
                holder.selected = convertView.findViewById(R.id.isselected);
                holder.text = convertView.findViewById(R.id.item_image_grid_text);
                convertView.setTag(holder);
            } else {

                holder = (Holder) convertView.getTag();
            }

            final ImageItem item = dataList.get(position);
            holder.iv.setTag(item.imagePath);
            cache.displayBmp(holder.iv, item.thumbnailPath, item.imagePath,
                    callback);
            // The check mark and highlight are redrawn from isSelected on every bind, because a
            // recycled cell may still show the previous item's state.
            if (item.isSelected) {
                holder.selected.setImageResource(R.drawable.icon_data_select);
                holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
            } else {
                holder.selected.setImageResource(-1);
                holder.text.setBackgroundColor(Color.TRANSPARENT);
            }
            final Holder clickHolder = holder;
            // A new listener is set on each bind and captures this bind's item and holder, so a
            // tap always acts on the item the cell currently shows.
            holder.iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final String path = dataList.get(position).imagePath;

                    // Below nine, a tap toggles the item and moves selectTotal by one. At nine or
                    // more, only deselection is allowed, and tapping an unselected item sends
                    // message 0 for the limit toast. For example, with 9 selected, tapping a
                    // checked image drops the count to 8 and reports type 2; tapping an unchecked
                    // one changes nothing and only shows the toast.
                    if (selectTotal < 9) {
                        item.isSelected = !item.isSelected;
                        if (item.isSelected) {
                            clickHolder.selected
                                    .setImageResource(R.drawable.icon_data_select);
                            clickHolder.text
                                    .setBackgroundResource(R.drawable.bgd_relatly_line);
                            selectTotal++;
                            if (itemChangedListener != null) {
                                itemChangedListener.onItemChanged(1, path);
                            }
                            map.put(path, path);
                        } else if (!item.isSelected) {
                            clickHolder.selected.setImageResource(-1);
                            clickHolder.text
                                    .setBackgroundColor(Color.TRANSPARENT);
                            selectTotal--;
                            if (itemChangedListener != null) {
                                itemChangedListener.onItemChanged(2, path);
                            }
                            map.remove(path);
                        }

                    } else if (selectTotal >= 9) {
                        if (item.isSelected) {
                            item.isSelected = !item.isSelected;
                            clickHolder.selected.setImageResource(-1);
                            clickHolder.text
                                    .setBackgroundColor(Color.TRANSPARENT);
                            selectTotal--;
                            if (itemChangedListener != null) {
                                itemChangedListener.onItemChanged(2, path);
                            }
                            map.remove(path);
                        } else {
                            Message message = Message.obtain(mHandler, 0);
                            message.sendToTarget();
                        }
                    }
                }
            });
            return convertView;
        }

        public void changeState(int pos) {
            notifyDataSetChanged();
        }

        class Holder {
            private ImageView iv;
            private ImageView selected;
            private TextView text;
        }

    }

    /**
     * Type 1 means the path was selected and type 2 that it was deselected; the adapter sends no
     * other values.
     */
    public interface OnItemChangedListener {
        void onItemChanged(int type, String path);
    }
}
