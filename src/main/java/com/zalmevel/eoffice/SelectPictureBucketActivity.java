/*
 * Lists the device's image folders, obtained from AlbumHelper, as a grid and opens
 * SelectPictureActivity for the folder that is tapped. The static selectBitmapMap is the selection
 * shared with that screen. initData seeds it from Bimp.selectedMap when this screen is created,
 * SelectPictureActivity adds and removes entries, and onResume rebuilds the thumbnail strip from
 * it on every return. The OK button copies the map back into Bimp.selectedMap and calls
 * BlogActivityUtil.closeActivity.
 */
package com.zalmevel.eoffice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.TransactionTooLargeException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevel.eoffice.util.AlbumHelper;
import com.zalmevel.eoffice.util.Bimp;
import com.zalmevel.eoffice.util.BlogActivityUtil;
import com.zalmevel.eoffice.util.DensityUtil;
import com.zalmevel.eoffice.util.ImageBucket;
import com.zalmevel.eoffice.util.ImageBucketAdapter;
import com.zalmevel.eoffice.util.ImageItem;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectPictureBucketActivity extends Activity implements
		View.OnClickListener {
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	public static Bitmap bimap;
	public static LinkedHashMap<String, ImageView> selectedImageViewMap = new LinkedHashMap<String, ImageView>();
	/**
	 * Path-to-bitmap selection kept in insertion order and read and changed by
	 * SelectPictureActivity; being static, it outlives each activity instance.
	 */
	public static LinkedHashMap<String, Bitmap> selectBitmapMap = new LinkedHashMap<String, Bitmap>();
	
	private GridView gridView;
	private ImageBucketAdapter adapter;
	private List<ImageBucket> dataList;
	private AlbumHelper helper;
	private LinearLayout llSelectedLayout;
	
	private TextView tvBack;
	private TextView tvSure;
	private TextView tvOk;
	private TextView tvTitle;
	private boolean isFromScanActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Asks the media scanner to scan the external storage root so that newly added images
			// can appear; any failure is printed and ignored.
			MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BlogActivityUtil.getInstance().addActivity(this);
		setContentView(R.layout.blog_image_bucket);
		findViewById(R.id.blog_main_rl_top).setBackgroundColor(getResources().getColor(R.color.colorAccent));

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		// initData must run before initGridView, which hands dataList to the adapter, and initView
		// must run before registerListener, which uses the views.
		initData();
		initView();
		initGridView();
		registerListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again after returning from the picture screen, so the strip and
		// button reflect the shared map as it is now.
		initHasSelectedImage();
	}
	
	private void initHasSelectedImage() {
		llSelectedLayout.removeAllViews();
		Iterator<Map.Entry<String, Bitmap>> itr = selectBitmapMap.entrySet()
				.iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Bitmap> entry = itr.next();
			Bitmap bitmap = entry.getValue();
			llSelectedLayout.addView(createImageView(bitmap));
		}
		int count = llSelectedLayout.getChildCount();
		setOkBtn(count);
	}

	private ImageView createImageView(Bitmap bm) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				DensityUtil.dip2px(SelectPictureBucketActivity.this, 40),
				DensityUtil.dip2px(SelectPictureBucketActivity.this, 40));
		params.leftMargin = DensityUtil
				.dip2px(SelectPictureBucketActivity.this, 5);
		params.rightMargin = DensityUtil.dip2px(SelectPictureBucketActivity.this,
				5);
		ImageView imageView = new ImageView(SelectPictureBucketActivity.this);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(bm);
		return imageView;
	}
	/**
	 * 初始化展示文件夹的GridView
	 */
	private void initGridView() {
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageBucketAdapter(SelectPictureBucketActivity.this, dataList);
		gridView.setAdapter(adapter);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		dataList = helper.getImagesBucketList();
		// Clearing before putAll makes the shared map an exact copy of Bimp.selectedMap, dropping
		// picks left over from an earlier visit that ended without OK.
		bimap = BitmapFactory.decodeResource(getResources(),
				R.drawable.blog_addpic_unfocused);
		selectBitmapMap.clear();
		selectBitmapMap.putAll(Bimp.selectedMap);
	}
	/**
	 * 初始化view视图
	 */
	private void initView() {
		tvBack = findViewById(R.id.back);
		gridView = findViewById(R.id.blog_image_bucket_gridview);
		llSelectedLayout = findViewById(R.id.blog_image_grid_ll_selectedLayout);
		tvOk = findViewById(R.id.blog_image_grid_tv_ok);
	}

	/**
	 * Same rule as in SelectPictureActivity: the tag is true and the text gets a count suffix only
	 * when the count is above zero.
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
	private void registerListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent intent = new Intent(SelectPictureBucketActivity.this,
							SelectPictureActivity.class);
					List<ImageItem> imageList = dataList.get(position).imageList;
					// Keeps only the first 600 images to limit the size of the serialized extra.
					// Clearing the subList removes the rest from the bucket's own list, so 750
					// images leave 600 and the other 150 stay dropped for the life of this screen.
					if(imageList.size()>600){
						imageList.subList(600, imageList.size()).clear();
					}
					intent.putExtra(
							SelectPictureBucketActivity.EXTRA_IMAGE_LIST,
							(Serializable) imageList);
					intent.putExtra("Title", dataList.get(position).bucketName);
					startActivity(intent);
					// The strip is emptied here and rebuilt by onResume when the user returns.
					llSelectedLayout.removeAllViews();
				} catch (Exception e) {
					e.printStackTrace();
					// The exception is printed; for TransactionTooLargeException the same launch
					// steps run once more.
					if (e instanceof TransactionTooLargeException){
						Intent intent = new Intent(SelectPictureBucketActivity.this,
								SelectPictureActivity.class);
						List<ImageItem> imageList = dataList.get(position).imageList;
						if(imageList.size()>600){
							imageList.subList(600, imageList.size()).clear();
						}
						intent.putExtra(
								SelectPictureBucketActivity.EXTRA_IMAGE_LIST,
								(Serializable) imageList);
						intent.putExtra("Title", dataList.get(position).bucketName);
						startActivity(intent);
						llSelectedLayout.removeAllViews();
					}
				}
			}
		});
		
		tvBack.setOnClickListener(this);
		tvOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.back:
			onBackPressed();
			break;
		case R.id.blog_image_grid_tv_ok:
			// Acts only when setOkBtn has tagged the button true, that is, when at least one image
			// is selected.
			if (tvOk.getTag().equals("true")) {
				//如果点击ok了
				Bimp.clearDatas();
				Bimp.selectedMap.putAll(selectBitmapMap);
				BlogActivityUtil.getInstance().closeActivity();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
